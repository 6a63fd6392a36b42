/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A row whose values can also be set. A value is converted to its column's data type; a value
 * that does not convert throws a DataSetException.
 */
public abstract class ReadWriteRow extends ReadRow {

    /** Sets the column at that ordinal to value, converted to the column's type. */
    public abstract void setVariant(int ordinal, Variant value) throws DataSetException;

    public void setVariant(String columnName, Variant value) throws DataSetException {
        setVariant(getColumn(columnName).getOrdinal(), value);
    }

    public void setString(String columnName, String value) throws DataSetException {
        Variant v = new Variant();
        v.setString(value);
        setVariant(columnName, v);
    }

    public void setShort(String columnName, short value) throws DataSetException {
        Variant v = new Variant();
        v.setShort(value);
        setVariant(columnName, v);
    }

    public void setInt(String columnName, int value) throws DataSetException {
        Variant v = new Variant();
        v.setInt(value);
        setVariant(columnName, v);
    }

    public void setLong(String columnName, long value) throws DataSetException {
        Variant v = new Variant();
        v.setLong(value);
        setVariant(columnName, v);
    }

    public void setBoolean(String columnName, boolean value) throws DataSetException {
        Variant v = new Variant();
        v.setBoolean(value);
        setVariant(columnName, v);
    }

    /** A null object sets the column to null. */
    public void setObject(String columnName, Object value) throws DataSetException {
        Variant v = new Variant();
        v.setObject(value);
        if (value == null) {
            v.setAssignedNull();
        }
        setVariant(columnName, v);
    }

    public void setInputStream(String columnName, InputStream value) throws DataSetException {
        Variant v = new Variant();
        v.setInputStream(value);
        setVariant(columnName, v);
    }

    /** Puts value into dest as a value of the given data type. */
    static void convert(Variant value, int dataType, Variant dest) throws DataSetException {
        int type = value.getType();
        if (type == dataType || value.isNull() || dataType <= Variant.ASSIGNED_NULL) {
            dest.setVariant(value);
            return;
        }
        try {
            switch (dataType) {
                case Variant.BYTE:
                    dest.setByte((byte) value.getAsLong());
                    break;
                case Variant.SHORT:
                    dest.setShort(value.getAsShort());
                    break;
                case Variant.INT:
                    dest.setInt(value.getAsInt());
                    break;
                case Variant.LONG:
                    dest.setLong(value.getAsLong());
                    break;
                case Variant.FLOAT:
                    dest.setFloat(value.getAsFloat());
                    break;
                case Variant.DOUBLE:
                    dest.setDouble(value.getAsDouble());
                    break;
                case Variant.BIGDECIMAL:
                    dest.setBigDecimal(value.getAsBigDecimal());
                    break;
                case Variant.BOOLEAN:
                    dest.setBoolean(value.getAsBoolean());
                    break;
                case Variant.DATE:
                    dest.setAsDate(value);
                    break;
                case Variant.TIME:
                    dest.setAsTime(value);
                    break;
                case Variant.TIMESTAMP:
                    dest.setAsTimestamp(value);
                    break;
                case Variant.STRING:
                    dest.setString(value.toString());
                    break;
                case Variant.INPUTSTREAM:
                    dest.setInputStream(value.getInputStream());
                    break;
                case Variant.BYTE_ARRAY:
                    byte[] bytes = type == Variant.INPUTSTREAM ? readAll(value.getInputStream()) : value.getByteArray();
                    dest.setByteArray(bytes, type == Variant.INPUTSTREAM ? bytes.length : value.getArrayLength());
                    break;
                case Variant.OBJECT:
                    if (value.getStoreType() == Variant.BYTE_ARRAY) {
                        dest.setObject(value.getByteArray(), value.getArrayLength());
                    } else {
                        dest.setObject(value.getObject());
                    }
                    break;
                default:
                    dest.setVariant(value);
            }
        } catch (RuntimeException e) {
            throw conversionError(value, e);
        }
    }

    static byte[] readAll(InputStream in) throws DataSetException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            DataSetException.IOException(e);
        }
        return out.toByteArray();
    }
}
