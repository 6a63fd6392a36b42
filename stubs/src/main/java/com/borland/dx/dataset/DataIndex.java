/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * An index over one MatrixData with a sort, a filter and status masks. locate with columns
 * fills the locate fields for the subclass's locate(startRow, options).
 */
public abstract class DataIndex extends Index {
    /** The row id the last findClosest found. */
    protected long internalRow = -1;
    protected Column[] locateColumns;
    protected int locateColumnCount;
    /** Which locate column matches as a prefix (option 0x01), or -1. */
    protected int locatePartialIndex = -1;
    protected boolean locateCaseInsensitive;
    protected SortDescriptor descriptor;
    protected RowFilterListener rowFilterListener;

    private final MatrixData data;
    private final int visibleMask;
    private final int invisibleMask;

    public DataIndex(MatrixData data, int visibleMask, int invisibleMask) {
        this.data = data;
        this.visibleMask = visibleMask;
        this.invisibleMask = invisibleMask;
    }

    public MatrixData getData() {
        return data;
    }

    public int getVisibleMask() {
        return visibleMask;
    }

    public int getInvisibleMask() {
        return invisibleMask;
    }

    public SortDescriptor getSort() {
        return descriptor;
    }

    public RowFilterListener getRowFilterListener() {
        return rowFilterListener;
    }

    public long getInternalRow() {
        return internalRow;
    }

    public int locate(int startRow, Column[] columns, RowVariant[] values, int options) throws DataSetException {
        locateColumns = columns;
        locateColumnCount = columns.length;
        locatePartialIndex = (options & 0x01) != 0 ? columns.length - 1 : -1;
        locateCaseInsensitive = (options & 0x08) != 0;
        loadSearchValues(columns, values);
        return locate(startRow, options);
    }
}
