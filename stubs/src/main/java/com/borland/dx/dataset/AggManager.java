/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.HashMap;

/**
 * Computes the aggregate columns (calc type 2, Column.getAgg) of a StorageDataSet: for each
 * group of rows with equal group column values, the AggOperator folds the aggregated column's
 * values. Results are computed when first read and again after the rows change.
 */
public class AggManager {
    private final StorageDataSet dataSet;
    /** By column ordinal: group key to result; null until computed. */
    private HashMap[] groups;
    private boolean loading;

    AggManager(StorageDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** Adds a row that was stored; while loading, the results wait for setLoading(false). */
    public void add(DataRow row, long internalRow) throws DataSetException {
        if (groups != null && !loading) {
            fold(row);
        }
    }

    public void close() throws DataSetException {
        groups = null;
    }

    public void reOpen() throws DataSetException {
        groups = null;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        groups = null;
    }

    void reset() {
        groups = null;
    }

    void getValue(long internalRow, int ordinal, Variant value) throws DataSetException {
        if (groups == null) {
            compute();
        }
        InternalRow row = new InternalRow(dataSet, dataSet.openData());
        row.setInternalRow(internalRow);
        Variant result = groups[ordinal] == null ? null
            : (Variant) groups[ordinal].get(key(dataSet.getColumn(ordinal).getAgg(), row));
        if (result == null) {
            value.setUnassignedNull();
        } else {
            value.setVariant(result);
        }
    }

    private void compute() throws DataSetException {
        MatrixData data = dataSet.openData();
        groups = new HashMap[dataSet.getColumnCount()];
        DirectIndex rows = data.createIndex(dataSet, null, null, null, null, 14, 17);
        InternalRow row = new InternalRow(dataSet, data);
        for (int i = 0; i <= rows.lastRow(); i++) {
            row.setInternalRow(rows.internalRow(i));
            fold(row);
        }
    }

    private void fold(ReadRow row) throws DataSetException {
        Column[] columns = dataSet.columnArray();
        for (int i = 0; i < columns.length; i++) {
            AggDescriptor agg = columns[i].getAgg();
            if (columns[i].getCalcType() != 2 || agg == null || agg.getAggOperator() == null) {
                continue;
            }
            if (groups[i] == null) {
                groups[i] = new HashMap();
            }
            String key = key(agg, row);
            Variant result = (Variant) groups[i].get(key);
            if (result == null) {
                result = new Variant();
                groups[i].put(key, result);
            }
            Variant value = new Variant();
            row.getVariant(agg.getAggColumnName(), value);
            agg.getAggOperator().add(value, result);
        }
    }

    private static String key(AggDescriptor agg, ReadRow row) throws DataSetException {
        StringBuilder key = new StringBuilder();
        String[] names = agg == null || agg.getGroupColumnNames() == null ? new String[0] : agg.getGroupColumnNames();
        Variant value = new Variant();
        for (int i = 0; i < names.length; i++) {
            row.getVariant(names[i], value);
            key.append(value.getType()).append(':').append(value).append('\u0000');
        }
        return key.toString();
    }
}
