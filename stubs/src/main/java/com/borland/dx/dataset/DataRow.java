/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * A row of its own, outside any data set, with copies of some or all columns of a data set
 * (numbered from 0 in the row). Used to search (DataSet.locate) and to build rows to add. Its
 * values start unassigned.
 */
public class DataRow extends ReadWriteRow {
    RowVariant[] values;

    /** A row with all columns of the data set. */
    public DataRow(DataSet dataSet) throws DataSetException {
        this(dataSet, names(dataSet));
    }

    public DataRow(DataSet dataSet, String columnName) throws DataSetException {
        this(dataSet, new String[] {columnName});
    }

    public DataRow(DataSet dataSet, String[] columnNames) throws DataSetException {
        columns = new Column[columnNames.length];
        values = new RowVariant[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            columns[i] = (Column) dataSet.getColumn(columnNames[i]).clone();
            columns[i].setOrdinal(i);
            values[i] = new RowVariant(columns[i].getDataType());
        }
    }

    private static String[] names(DataSet dataSet) {
        Column[] cols = dataSet.getColumns();
        String[] names = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            names[i] = cols[i].getColumnName();
        }
        return names;
    }

    public void getVariant(int ordinal, Variant value) throws DataSetException {
        getColumn(ordinal);
        value.setVariant(values[ordinal]);
    }

    public void setVariant(int ordinal, Variant value) throws DataSetException {
        convert(value, getColumn(ordinal).getDataType(), values[ordinal]);
        values[ordinal].changed = true;
    }
}
