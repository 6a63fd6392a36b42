/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** The answer of a RowFilterListener for one row. */
public class RowFilterResponse {
    private boolean add;

    public void add() {
        add = true;
    }

    public void ignore() {
        add = false;
    }

    public boolean canAdd() {
        return add;
    }
}
