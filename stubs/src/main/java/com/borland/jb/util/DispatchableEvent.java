/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.util.EventListener;
import java.util.EventObject;

/**
 * An event that knows how to call its own listener type. The source may be null, which
 * EventObject refuses, so a placeholder stands for it and getSource answers null.
 */
public abstract class DispatchableEvent extends EventObject {
    private static final Object NO_SOURCE = new Object();

    public DispatchableEvent(Object source) {
        super(source == null ? NO_SOURCE : source);
    }

    public Object getSource() {
        return source == NO_SOURCE ? null : source;
    }

    public abstract void dispatch(EventListener listener);
}
