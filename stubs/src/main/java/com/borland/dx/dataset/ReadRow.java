/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * A row of values that can be read by column name or ordinal. Column names match ignoring case.
 * The value getters convert where they can (getString gives any value as text; numbers parse
 * from strings) and read a null as 0, false or null.
 */
public abstract class ReadRow {
    Column[] columns = new Column[0];

    /** The columns in ordinal order, as used by the row's owner (the live array). */
    Column[] columnArray() {
        return columns;
    }

    public Column[] getColumns() {
        return columnArray();
    }

    public int getColumnCount() {
        return columnArray().length;
    }

    public int columnCount() {
        return columnArray().length;
    }

    /** The column of that name, or null. */
    public Column hasColumn(String columnName) {
        Column[] cols = columnArray();
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].getColumnName() != null && cols[i].getColumnName().equalsIgnoreCase(columnName)) {
                return cols[i];
            }
        }
        return null;
    }

    public Column getColumn(String columnName) throws DataSetException {
        Column column = hasColumn(columnName);
        if (column == null) {
            throw new DataSetException(DataSetException.COLUMN_NOT_FOUND, "There is no column " + columnName + ".");
        }
        return column;
    }

    public Column getColumn(int ordinal) throws DataSetException {
        Column[] cols = columnArray();
        if (ordinal < 0 || ordinal >= cols.length) {
            throw new DataSetException(DataSetException.COLUMN_NOT_FOUND, "There is no column " + ordinal + ".");
        }
        return cols[ordinal];
    }

    /** Puts the value of the column at that ordinal into value. */
    public abstract void getVariant(int ordinal, Variant value) throws DataSetException;

    public void getVariant(String columnName, Variant value) throws DataSetException {
        getVariant(getColumn(columnName).getOrdinal(), value);
    }

    private Variant value(int ordinal) throws DataSetException {
        getColumn(ordinal);
        Variant value = new Variant();
        getVariant(ordinal, value);
        return value;
    }

    private Variant value(String columnName) throws DataSetException {
        return value(getColumn(columnName).getOrdinal());
    }

    static DataSetException conversionError(Variant value, RuntimeException e) {
        return new DataSetException(DataSetException.CONVERSION_ERROR, "The value " + value + " cannot be read that way: "
            + e.getMessage(), e);
    }

    private static String string(Variant value) {
        return value.isNull() || value.getType() == Variant.STRING ? value.getString() : value.toString();
    }

    private static long number(Variant value) throws DataSetException {
        try {
            return value.getAsLong();
        } catch (RuntimeException e) {
            throw conversionError(value, e);
        }
    }

    private static boolean bool(Variant value) throws DataSetException {
        try {
            return value.getAsBoolean();
        } catch (RuntimeException e) {
            throw conversionError(value, e);
        }
    }

    public String getString(String columnName) throws DataSetException {
        return string(value(columnName));
    }

    public String getString(int ordinal) throws DataSetException {
        return string(value(ordinal));
    }

    public short getShort(String columnName) throws DataSetException {
        return (short) number(value(columnName));
    }

    public short getShort(int ordinal) throws DataSetException {
        return (short) number(value(ordinal));
    }

    public int getInt(String columnName) throws DataSetException {
        return (int) number(value(columnName));
    }

    public int getInt(int ordinal) throws DataSetException {
        return (int) number(value(ordinal));
    }

    public long getLong(String columnName) throws DataSetException {
        return number(value(columnName));
    }

    public long getLong(int ordinal) throws DataSetException {
        return number(value(ordinal));
    }

    public boolean getBoolean(String columnName) throws DataSetException {
        return bool(value(columnName));
    }

    public boolean getBoolean(int ordinal) throws DataSetException {
        return bool(value(ordinal));
    }

    /** The value as an object: the object of an OBJECT column, else the value boxed (null for null). */
    public Object getObject(String columnName) throws DataSetException {
        return value(columnName).getObject();
    }

    public Object getObject(int ordinal) throws DataSetException {
        return value(ordinal).getObject();
    }

    /** Copies every column of this row to the column of the same name in dest, where dest has one. */
    public void copyTo(ReadWriteRow dest) throws DataSetException {
        Column[] cols = columnArray();
        Variant value = new Variant();
        for (int i = 0; i < cols.length; i++) {
            Column target = dest.hasColumn(cols[i].getColumnName());
            if (target != null) {
                getVariant(i, value);
                dest.setVariant(target.getOrdinal(), value);
            }
        }
    }

    /** Copies column srcNames[i] of src to column destNames[i] of dest. */
    public static void copyTo(String[] srcNames, ReadRow src, String[] destNames, ReadWriteRow dest)
            throws DataSetException {
        Variant value = new Variant();
        for (int i = 0; i < srcNames.length; i++) {
            src.getVariant(srcNames[i], value);
            dest.setVariant(dest.getColumn(destNames[i]).getOrdinal(), value);
        }
    }
}
