/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One value of any data set type. Typed getters (getInt, getString...) need the value to have
 * that type; getAsXxx and setAsXxx convert. Reading the wrong type or a failed conversion throws
 * an unchecked IllegalArgumentException (NumberFormatException for bad numbers). Null values
 * read as 0, false or null.
 * DATE, TIME and TIMESTAMP hold java.util.Date milliseconds. Stores keep those milliseconds minus
 * getTimeZoneOffset(), which is minus the default zone's raw offset, fixed for the JVM's life.
 */
public class Variant {
    public static final int UNASSIGNED_NULL = 0;
    public static final int ASSIGNED_NULL = 1;
    public static final int BYTE = 2;
    public static final int SHORT = 3;
    public static final int INT = 4;
    public static final int LONG = 5;
    public static final int FLOAT = 6;
    public static final int DOUBLE = 7;
    public static final int BIGDECIMAL = 10;
    public static final int BOOLEAN = 11;
    public static final int INPUTSTREAM = 12;
    public static final int DATE = 13;
    public static final int TIME = 14;
    public static final int TIMESTAMP = 15;
    public static final int STRING = 16;
    public static final int OBJECT = 17;
    public static final int BYTE_ARRAY = 18;

    private static final String[] NAMES = {"UNASSIGNED_NULL", "ASSIGNED_NULL", "BYTE", "SHORT", "INT",
        "LONG", "FLOAT", "DOUBLE", null, null, "BIGDECIMAL", "BOOLEAN", "INPUTSTREAM", "DATE", "TIME",
        "TIMESTAMP", "STRING", "OBJECT", "BYTE_ARRAY"};

    private static final long ZONE_OFFSET = -TimeZone.getDefault().getRawOffset();

    private int type;
    /** BYTE..LONG, BOOLEAN (0 or 1), DATE and TIME (milliseconds). */
    private long longValue;
    /** FLOAT and DOUBLE. */
    private double doubleValue;
    /** BIGDECIMAL, STRING, TIMESTAMP, INPUTSTREAM, BYTE_ARRAY and OBJECT (live or serialized). */
    private Object object;
    /** Bytes in use of a byte[] value. */
    private int length;
    /** An OBJECT value holds the live object, not its serialized bytes. */
    private boolean asObject;

    public static String typeName(int type) {
        String name = type >= 0 && type < NAMES.length ? NAMES[type] : null;
        return name == null ? "UNKNOWN" : name;
    }

    public static long getTimeZoneOffset() {
        return ZONE_OFFSET;
    }

    public static long currentUTCTimeMillis() {
        return System.currentTimeMillis() - ZONE_OFFSET;
    }

    public int getType() {
        return type;
    }

    /** 18 when the value is held as a byte array, 12 when held as a stream, else the type. */
    public int getStoreType() {
        return type == OBJECT && !asObject ? BYTE_ARRAY : type;
    }

    public boolean isNull() {
        return type <= ASSIGNED_NULL;
    }

    public boolean isAssignedNull() {
        return type == ASSIGNED_NULL;
    }

    public boolean isUnassignedNull() {
        return type == UNASSIGNED_NULL;
    }

    public boolean isSetAsObject() {
        return type == OBJECT && asObject;
    }

    public void setAssignedNull() {
        set(ASSIGNED_NULL);
    }

    public void setUnassignedNull() {
        set(UNASSIGNED_NULL);
    }

    private void set(int newType) {
        type = newType;
        longValue = 0;
        doubleValue = 0;
        object = null;
        length = 0;
        asObject = false;
    }

    private void set(int newType, Object value) {
        if (value == null) {
            set(ASSIGNED_NULL);
        } else {
            set(newType);
            object = value;
        }
    }

    private void check(int wanted) {
        if (type != wanted && type > ASSIGNED_NULL) {
            throw wrongType(wanted);
        }
    }

    private IllegalArgumentException wrongType(int wanted) {
        return new IllegalArgumentException("A value of type " + typeName(type) + " cannot be read as " + typeName(wanted));
    }

    public byte getByte() {
        check(BYTE);
        return (byte) longValue;
    }

    public short getShort() {
        check(SHORT);
        return (short) longValue;
    }

    public int getInt() {
        check(INT);
        return (int) longValue;
    }

    public long getLong() {
        check(LONG);
        return longValue;
    }

    public float getFloat() {
        check(FLOAT);
        return (float) doubleValue;
    }

    public double getDouble() {
        check(DOUBLE);
        return doubleValue;
    }

    public BigDecimal getBigDecimal() {
        check(BIGDECIMAL);
        return (BigDecimal) object;
    }

    public boolean getBoolean() {
        check(BOOLEAN);
        return longValue != 0;
    }

    public String getString() {
        check(STRING);
        return (String) object;
    }

    public Date getDate() {
        check(DATE);
        return type == DATE ? new Date(longValue) : null;
    }

    public Time getTime() {
        check(TIME);
        return type == TIME ? new Time(longValue) : null;
    }

    public Timestamp getTimestamp() {
        check(TIMESTAMP);
        return (Timestamp) object;
    }

    /** A byte array value is handed out as a stream over its bytes. */
    public InputStream getInputStream() {
        if (getStoreType() == BYTE_ARRAY) {
            return new ByteArrayInputStream((byte[]) object, 0, length);
        }
        check(INPUTSTREAM);
        return (InputStream) object;
    }

    /** The array may be longer than getArrayLength(). */
    public byte[] getByteArray() {
        if (getStoreType() != BYTE_ARRAY) {
            check(BYTE_ARRAY);
        }
        return (byte[]) object;
    }

    public int getArrayLength() {
        return length;
    }

    /** The object of an OBJECT value (deserialized when it was set as bytes), else the value boxed. */
    public Object getObject() {
        switch (type) {
            case OBJECT:
                return asObject ? object : deserialize();
            case BYTE:
                return Byte.valueOf((byte) longValue);
            case SHORT:
                return Short.valueOf((short) longValue);
            case INT:
                return Integer.valueOf((int) longValue);
            case LONG:
                return Long.valueOf(longValue);
            case FLOAT:
                return Float.valueOf((float) doubleValue);
            case DOUBLE:
                return Double.valueOf(doubleValue);
            case BOOLEAN:
                return Boolean.valueOf(longValue != 0);
            case DATE:
                return getDate();
            case TIME:
                return getTime();
            default:
                return object;
        }
    }

    private Object deserialize() {
        if (length == 0) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream((byte[]) object, 0, length));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("The serialized object cannot be read: " + e, e);
        }
    }

    public short getAsShort() {
        return (short) getAsLong();
    }

    public int getAsInt() {
        return (int) getAsLong();
    }

    /** DATE, TIME and TIMESTAMP give their milliseconds; fractions are cut off. */
    public long getAsLong() {
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return (long) doubleValue;
            case BIGDECIMAL:
                return ((BigDecimal) object).longValue();
            case TIMESTAMP:
                return ((Timestamp) object).getTime();
            case STRING:
                return new BigDecimal(((String) object).trim()).longValue();
            case INPUTSTREAM:
            case OBJECT:
            case BYTE_ARRAY:
                throw wrongType(LONG);
            default:
                return longValue;
        }
    }

    public float getAsFloat() {
        return (float) getAsDouble();
    }

    public double getAsDouble() {
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return doubleValue;
            case BIGDECIMAL:
                return ((BigDecimal) object).doubleValue();
            case STRING:
                return Double.parseDouble(((String) object).trim());
            default:
                return getAsLong();
        }
    }

    /** Null for a null value. */
    public BigDecimal getAsBigDecimal() {
        switch (type) {
            case UNASSIGNED_NULL:
            case ASSIGNED_NULL:
                return null;
            case FLOAT:
                return new BigDecimal(Float.toString((float) doubleValue));
            case DOUBLE:
                return new BigDecimal(Double.toString(doubleValue));
            case BIGDECIMAL:
                return (BigDecimal) object;
            case STRING:
                return new BigDecimal(((String) object).trim());
            default:
                return BigDecimal.valueOf(getAsLong());
        }
    }

    /** Numbers are true when not zero; strings must read true or false, or be a number. */
    public boolean getAsBoolean() {
        switch (type) {
            case FLOAT:
            case DOUBLE:
                return doubleValue != 0;
            case BIGDECIMAL:
                return ((BigDecimal) object).signum() != 0;
            case STRING:
                String text = ((String) object).trim();
                if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
                    return text.equalsIgnoreCase("true");
                }
                return new BigDecimal(text).signum() != 0;
            default:
                return getAsLong() != 0;
        }
    }

    public void setByte(byte value) {
        set(BYTE);
        longValue = value;
    }

    public void setShort(short value) {
        set(SHORT);
        longValue = value;
    }

    public void setInt(int value) {
        set(INT);
        longValue = value;
    }

    public void setLong(long value) {
        set(LONG);
        longValue = value;
    }

    public void setFloat(float value) {
        set(FLOAT);
        doubleValue = value;
    }

    public void setDouble(double value) {
        set(DOUBLE);
        doubleValue = value;
    }

    public void setBigDecimal(BigDecimal value) {
        set(BIGDECIMAL, value);
    }

    public void setBoolean(boolean value) {
        set(BOOLEAN);
        longValue = value ? 1 : 0;
    }

    public void setString(String value) {
        set(STRING, value);
    }

    public void setDate(long millis) {
        set(DATE);
        longValue = millis;
    }

    public void setDate(Date value) {
        if (value == null) {
            set(ASSIGNED_NULL);
        } else {
            setDate(value.getTime());
        }
    }

    public void setTime(long millis) {
        set(TIME);
        longValue = millis;
    }

    public void setTime(Time value) {
        if (value == null) {
            set(ASSIGNED_NULL);
        } else {
            setTime(value.getTime());
        }
    }

    /**
     * The milliseconds give the time to the millisecond; of nanos only the part below one
     * millisecond is added. So (1500, 250000) and (1500, 500250000) both mean 1.500250 seconds.
     */
    public void setTimestamp(long millis, int nanos) {
        Timestamp value = new Timestamp(millis);
        value.setNanos((int) (Math.floorMod(millis, 1000L) * 1000000L + nanos % 1000000));
        set(TIMESTAMP, value);
    }

    public void setTimestamp(Timestamp value) {
        if (value == null) {
            set(ASSIGNED_NULL);
        } else {
            Timestamp copy = new Timestamp(value.getTime());
            copy.setNanos(value.getNanos());
            set(TIMESTAMP, copy);
        }
    }

    public void setInputStream(InputStream value) {
        set(INPUTSTREAM, value);
    }

    public void setByteArray(byte[] value, int length) {
        set(BYTE_ARRAY, value);
        this.length = value == null ? 0 : length;
    }

    /** An OBJECT value given as its serialized bytes; getObject() reads them back. */
    public void setObject(byte[] serialized, int length) {
        set(OBJECT, serialized);
        this.length = serialized == null ? 0 : length;
    }

    public void setObject(Object value) {
        set(OBJECT, value);
        asObject = value != null;
    }

    /** Converts any date, time, number (milliseconds) or string value to a DATE at local midnight. */
    public void setAsDate(Variant value) {
        if (!value.isNull()) {
            setDate(truncate(value.dateTimeMillis(), true));
        } else {
            set(value.type);
        }
    }

    /** Converts to a TIME on 1 January 1970, local time. */
    public void setAsTime(Variant value) {
        if (!value.isNull()) {
            setTime(truncate(value.dateTimeMillis(), false));
        } else {
            set(value.type);
        }
    }

    public void setAsTimestamp(Variant value) {
        if (value.type == TIMESTAMP) {
            setTimestamp((Timestamp) value.object);
        } else if (value.type == STRING) {
            setTimestamp(parseTimestamp((String) value.object));
        } else if (!value.isNull()) {
            setTimestamp(new Timestamp(value.getAsLong()));
        } else {
            set(value.type);
        }
    }

    private long dateTimeMillis() {
        return type == STRING ? parseTimestamp((String) object).getTime() : getAsLong();
    }

    /** Accepts yyyy-mm-dd, hh:mm:ss and yyyy-mm-dd hh:mm:ss[.f...]. */
    private static Timestamp parseTimestamp(String text) {
        text = text.trim();
        if (text.indexOf(':') < 0) {
            return new Timestamp(Date.valueOf(text).getTime());
        }
        if (text.indexOf('-') < 0) {
            return new Timestamp(Time.valueOf(text).getTime());
        }
        return Timestamp.valueOf(text);
    }

    private static long truncate(long millis, boolean toDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        if (toDate) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
        } else {
            calendar.set(1970, Calendar.JANUARY, 1);
        }
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Copies type and value; the source may be a RowVariant. */
    public void setVariant(Variant value) {
        type = value.type;
        longValue = value.longValue;
        doubleValue = value.doubleValue;
        object = value.object;
        length = value.length;
        asObject = value.asObject;
    }

    private static boolean isNumeric(int type) {
        return type >= BYTE && type <= DOUBLE || type == BIGDECIMAL;
    }

    private static boolean isDateTime(int type) {
        return type >= DATE && type <= TIMESTAMP;
    }

    /**
     * Null sorts before any value. Numbers compare by value across numeric types, date and time
     * values by their milliseconds; other mixed types compare by their text.
     */
    public int compareTo(Variant other) {
        if (isNull() || other.isNull()) {
            return (isNull() ? 0 : 1) - (other.isNull() ? 0 : 1);
        }
        int t = type;
        int u = other.type;
        if (isNumeric(t) && isNumeric(u)) {
            if (t == BIGDECIMAL || u == BIGDECIMAL) {
                return getAsBigDecimal().compareTo(other.getAsBigDecimal());
            }
            if (t == FLOAT || t == DOUBLE || u == FLOAT || u == DOUBLE) {
                double a = getAsDouble();
                double b = other.getAsDouble();
                return a < b ? -1 : a > b ? 1 : a == b ? 0 : Double.compare(a, b);
            }
            return Long.compare(longValue, other.longValue);
        }
        if (t == TIMESTAMP && u == TIMESTAMP) {
            return ((Timestamp) object).compareTo((Timestamp) other.object);
        }
        if (isDateTime(t) && isDateTime(u) || t == BOOLEAN && u == BOOLEAN) {
            return Long.compare(getAsLong(), other.getAsLong());
        }
        if (t == STRING && u == STRING) {
            return ((String) object).compareTo((String) other.object);
        }
        if (getStoreType() == BYTE_ARRAY && other.getStoreType() == BYTE_ARRAY) {
            byte[] a = (byte[]) object;
            byte[] b = (byte[]) other.object;
            for (int i = 0; i < length && i < other.length; i++) {
                if (a[i] != b[i]) {
                    return (a[i] & 0xff) - (b[i] & 0xff);
                }
            }
            return length - other.length;
        }
        return toString().compareTo(other.toString());
    }

    /** Value equality; two nulls are equal, numbers of different types are equal by value. */
    public boolean equals(Variant other) {
        if (other == null) {
            return false;
        }
        if (isNull() || other.isNull()) {
            return isNull() && other.isNull();
        }
        if (type == INPUTSTREAM || isSetAsObject()) {
            return type == other.type && asObject == other.asObject
                && (object == other.object || asObject && object.equals(other.object));
        }
        return (type == other.type || isNumeric(type) && isNumeric(other.type)) && compareTo(other) == 0;
    }

    /**
     * result = this + addend, in the wider numeric type of the two (BIGDECIMAL, then DOUBLE, then
     * FLOAT, then the wider whole type). A whole sum outside that type throws ArithmeticException.
     * Either operand null gives null.
     */
    public void add(Variant addend, Variant result) {
        if (isNull() || addend.isNull()) {
            result.setAssignedNull();
            return;
        }
        int t = type;
        int u = addend.type;
        if (!isNumeric(t) || !isNumeric(u)) {
            throw new IllegalArgumentException("Cannot add " + typeName(t) + " and " + typeName(u));
        }
        if (t == BIGDECIMAL || u == BIGDECIMAL) {
            result.setBigDecimal(getAsBigDecimal().add(addend.getAsBigDecimal()));
        } else if (t == DOUBLE || u == DOUBLE) {
            result.setDouble(getAsDouble() + addend.getAsDouble());
        } else if (t == FLOAT || u == FLOAT) {
            result.setFloat(getAsFloat() + addend.getAsFloat());
        } else {
            long sum = Math.addExact(longValue, addend.longValue);
            int wider = Math.max(t, u);
            if (wider == BYTE && sum == (byte) sum) {
                result.setByte((byte) sum);
            } else if (wider == SHORT && sum == (short) sum) {
                result.setShort((short) sum);
            } else if (wider == INT && sum == (int) sum) {
                result.setInt((int) sum);
            } else if (wider == LONG) {
                result.setLong(sum);
            } else {
                throw new ArithmeticException(typeName(wider) + " overflow");
            }
        }
    }

    /** The value as text; "null" for a null value, hex digits for bytes (also serialized objects). */
    public String toString() {
        switch (getStoreType()) {
            case UNASSIGNED_NULL:
            case ASSIGNED_NULL:
                return "null";
            case FLOAT:
                return Float.toString((float) doubleValue);
            case DOUBLE:
                return Double.toString(doubleValue);
            case BIGDECIMAL:
                return ((BigDecimal) object).toPlainString();
            case BOOLEAN:
                return longValue != 0 ? "true" : "false";
            case DATE:
            case TIME:
                return getObject().toString();
            case BYTE_ARRAY:
                StringBuilder hex = new StringBuilder(length * 2);
                for (int i = 0; i < length; i++) {
                    hex.append(Character.forDigit((((byte[]) object)[i] >> 4) & 15, 16));
                    hex.append(Character.forDigit(((byte[]) object)[i] & 15, 16));
                }
                return hex.toString();
            case TIMESTAMP:
            case STRING:
            case INPUTSTREAM:
            case OBJECT:
                return object.toString();
            default:
                return Long.toString(longValue);
        }
    }
}
