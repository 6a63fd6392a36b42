/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * The value of one column in a row buffer. It starts as an unassigned null; changed marks the
 * columns assigned during an edit.
 */
public class RowVariant extends Variant {
    public boolean changed;
    /** The data type of the column this value belongs to (0 when not known). */
    final int dataType;

    public RowVariant() {
        this(UNASSIGNED_NULL);
    }

    public RowVariant(int dataType) {
        this.dataType = dataType;
    }
}
