/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** A row with the columns of a data set whose values a subclass supplies (getFilterValue). */
public abstract class FilterRow extends ReadRow {
    private final StorageDataSet dataSet;

    protected FilterRow(StorageDataSet dataSet) throws DataSetException {
        this.dataSet = dataSet;
    }

    Column[] columnArray() {
        return dataSet.columnArray();
    }

    protected abstract void getFilterValue(int ordinal, Variant value) throws DataSetException;

    public void getVariant(int ordinal, Variant value) throws DataSetException {
        getFilterValue(ordinal, value);
    }
}
