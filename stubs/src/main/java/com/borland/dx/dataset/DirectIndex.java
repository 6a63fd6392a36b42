/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * One ordered, filtered list of the rows of a MatrixData. Positions run from 0 to lastRow();
 * internalRow(position) gives the row id, findClosest(id) the position. locate options: 0x01
 * the last column matches as a prefix, 0x02 search forward from startRow, 0x04 backward, 0x08
 * strings ignore case, 0x20 first match, 0x40 last match, 0x80 same values as the last call.
 * The bodies here are defaults for indexes that keep nothing of their own.
 */
public abstract class DirectIndex {

    public abstract int lastRow() throws DataSetException;

    public abstract int findClosest(long internalRow) throws DataSetException;

    /** As findClosest(internalRow); position is a hint where to start. */
    public abstract int findClosest(long internalRow, int position) throws DataSetException;

    public abstract long internalRow(int position) throws DataSetException;

    /** Searches for the values of the last loadSearchValues; the position found, or -1. */
    public abstract int locate(int startRow, int options) throws DataSetException;

    /** values holds the search values by column ordinal. */
    public int locate(int startRow, Column[] columns, RowVariant[] values, int options) throws DataSetException {
        loadSearchValues(columns, values);
        return locate(startRow, options);
    }

    public void loadSearchValues(Column[] columns, RowVariant[] values) throws DataSetException {
    }

    public MatrixData getData() {
        return null;
    }

    public SortDescriptor getSort() {
        return null;
    }

    public RowFilterListener getRowFilterListener() {
        return null;
    }

    public boolean hasRowFilterListener(RowFilterListener listener) {
        return getRowFilterListener() == listener;
    }

    public int getVisibleMask() {
        return 14;
    }

    public int getInvisibleMask() {
        return 17;
    }

    /** Whether the storage keeps this index up to date when rows change. */
    public boolean isIndexMaintained() {
        return true;
    }

    public boolean isMaintained() {
        return true;
    }

    /** Whether positions run backwards through the stored order. */
    public boolean isInverted() {
        return false;
    }

    /** The row id the last findClosest found. */
    public long getInternalRow() {
        return -1;
    }

    /** Told about storage events (the code is the storage's). */
    public void note(int event) throws DataSetException {
    }

    public void dropIndex() throws DataSetException {
    }

    public void close() throws DataSetException {
    }

    public void sort() throws DataSetException {
    }

    public void setInsertPos(int position) throws DataSetException {
    }

    /** Moves the row at position by offset places; returns the offset applied. */
    public int moveRow(int position, int offset) throws DataSetException {
        return 0;
    }

    /** Whether the new values (RowVariant.changed) change this index. */
    public boolean markForUpdate(RowVariant[] values) throws DataSetException {
        return true;
    }

    /** Throws ValidationException when a unique index has another row with these keys. */
    public void uniqueCheck(RowVariant[] values, boolean changedOnly) throws DataSetException {
    }

    public void prepareDelete() throws DataSetException {
    }

    public void prepareUpdate() throws DataSetException {
    }

    public void prepareUpdate(long internalRow) throws DataSetException {
    }

    public void prepareInsert() throws DataSetException {
    }

    /** Adds a stored row; false when it is not added (filtered out, or a duplicate in a unique index). */
    public boolean addStore(long internalRow) throws DataSetException {
        return true;
    }

    public void loadStore(long internalRow) throws DataSetException {
        addStore(internalRow);
    }

    public void updateStore(long internalRow) throws DataSetException {
    }

    public void deleteStore(long internalRow) throws DataSetException {
    }

    public void delete(long internalRow) throws DataSetException {
        deleteStore(internalRow);
    }

    /** Sets or clears status bits of the row at position. */
    public void markStatus(int position, int mask, boolean set) throws DataSetException {
        MatrixData data = getData();
        long id = internalRow(position);
        int status = data.getStatus(id);
        data.setStatus(id, set ? status | mask : status & ~mask);
    }

    public void resetPendingDeletes(boolean resolved) throws DataSetException {
    }

    public boolean resetPendingDelete(long internalRow, boolean resolved) throws DataSetException {
        return false;
    }

    public void resetPending(boolean resolved) throws DataSetException {
    }

    public boolean resetPending(long internalRow, boolean resolved) throws DataSetException {
        return false;
    }
}
