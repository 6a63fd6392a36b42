/*
 * Stand-in for an outside library that can't be had (com.borland.dx.text): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.text;

import com.borland.dx.dataset.Variant;

/**
 * Turns values of one data type into text and back. Dates read as yyyy-mm-dd, times as hh:mm:ss,
 * timestamps as yyyy-mm-dd hh:mm:ss.fffffffff, booleans as true/false. Empty text is a null
 * value for every type but STRING. A parse failure throws an unchecked exception.
 */
public class VariantFormatter {
    private final int dataType;

    public VariantFormatter(int dataType) {
        this.dataType = dataType;
    }

    /** Empty text for a null value. */
    public String format(Variant value) {
        return value == null || value.isNull() ? "" : value.toString();
    }

    public void parse(String text, Variant into) {
        if (text == null || text.trim().length() == 0 && dataType != Variant.STRING) {
            into.setAssignedNull();
            return;
        }
        Variant source = new Variant();
        source.setString(text);
        switch (dataType) {
            case Variant.BYTE:
            case Variant.SHORT:
            case Variant.INT:
                long n = Long.parseLong(text.trim());
                if (n != (dataType == Variant.BYTE ? (byte) n : dataType == Variant.SHORT ? (short) n : (int) n)) {
                    throw new IllegalArgumentException(text + " is out of range for " + Variant.typeName(dataType));
                }
                if (dataType == Variant.BYTE) {
                    into.setByte((byte) n);
                } else if (dataType == Variant.SHORT) {
                    into.setShort((short) n);
                } else {
                    into.setInt((int) n);
                }
                break;
            case Variant.LONG:
                into.setLong(Long.parseLong(text.trim()));
                break;
            case Variant.FLOAT:
                into.setFloat(source.getAsFloat());
                break;
            case Variant.DOUBLE:
                into.setDouble(source.getAsDouble());
                break;
            case Variant.BIGDECIMAL:
                into.setBigDecimal(source.getAsBigDecimal());
                break;
            case Variant.BOOLEAN:
                into.setBoolean(source.getAsBoolean());
                break;
            case Variant.DATE:
                into.setAsDate(source);
                break;
            case Variant.TIME:
                into.setAsTime(source);
                break;
            case Variant.TIMESTAMP:
                into.setAsTimestamp(source);
                break;
            case Variant.INPUTSTREAM:
            case Variant.OBJECT:
            case Variant.BYTE_ARRAY:
                throw new IllegalArgumentException("Values of type " + Variant.typeName(dataType) + " cannot be read from text");
            default:
                into.setString(text);
        }
    }
}
