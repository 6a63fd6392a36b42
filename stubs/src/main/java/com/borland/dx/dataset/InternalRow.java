/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** Reads any stored row of a MatrixData, chosen by its row id, with the columns of a data set. */
public class InternalRow extends ReadRow {
    final StorageDataSet dataSet;
    private final MatrixData data;
    private long internalRow = -1;

    InternalRow(StorageDataSet dataSet, MatrixData data) {
        this.dataSet = dataSet;
        this.data = data;
    }

    Column[] columnArray() {
        return dataSet.columnArray();
    }

    public void setInternalRow(long internalRow) throws DataSetException {
        this.internalRow = internalRow;
    }

    public void getVariant(int ordinal, Variant value) throws DataSetException {
        data.getVariant(internalRow, ordinal, value);
    }
}
