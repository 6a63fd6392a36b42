/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * A change in access to a data set or store. Id 2 means closed. Reasons: 0 closed by its user,
 * 1 its store or connection closed, 7 its structure changed.
 */
public class AccessEvent extends DispatchableEvent {
    private final int id;
    private final int reason;

    public AccessEvent(Object source, int id, int reason) {
        super(source);
        this.id = id;
        this.reason = reason;
    }

    public int getID() {
        return id;
    }

    public int getReason() {
        return reason;
    }

    public void dispatch(EventListener listener) {
        ((AccessListener) listener).accessChange(this);
    }
}
