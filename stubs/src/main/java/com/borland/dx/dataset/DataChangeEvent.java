/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * A change to the rows of a data set (the source). getRowAffected is the row's position in the
 * data set that receives the event, or -1 when many rows changed.
 */
public class DataChangeEvent extends DispatchableEvent {
    /** One row was added. */
    public static final int ROW_ADDED = 1;
    /** One row was deleted. */
    public static final int ROW_DELETED = 2;
    /** The values of one row changed. */
    public static final int ROW_CHANGED = 3;
    /** Any number of rows changed; read the data set again. */
    public static final int DATA_CHANGED = 4;
    /** A row is about to be posted (postRow). */
    public static final int POST_ROW = 5;

    private final int id;
    private final int rowAffected;

    public DataChangeEvent(Object source, int id, int rowAffected) {
        super(source);
        this.id = id;
        this.rowAffected = rowAffected;
    }

    public int getID() {
        return id;
    }

    public int getRowAffected() {
        return rowAffected;
    }

    public void dispatch(EventListener listener) {
        ((DataChangeListener) listener).dataChanged(this);
    }
}
