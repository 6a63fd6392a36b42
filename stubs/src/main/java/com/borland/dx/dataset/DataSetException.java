/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * A data set error with a numeric code. The codes of this library stay below 100; other
 * components keep their own ranges (a storage engine uses 2000 and up and 6000 and up).
 * The static helpers always throw.
 */
public class DataSetException extends Exception {
    public static final int IO_ERROR = 1;
    public static final int NOT_OPEN = 2;
    public static final int INVALID_CLASS = 3;
    public static final int INVALID_COLUMN_TYPE = 4;
    public static final int INVALID_STORE_NAME = 5;
    public static final int CHAINED_EXCEPTION = 6;
    public static final int INVALID_DEFAULT = 7;
    public static final int DUPLICATE_KEY = 8;
    public static final int COLUMN_NOT_FOUND = 9;
    public static final int NO_CURRENT_ROW = 10;
    public static final int CONVERSION_ERROR = 11;
    public static final int VALUE_REQUIRED = 12;
    public static final int DATA_SET_OPEN = 13;
    public static final int DUPLICATE_COLUMN = 14;
    public static final int INVALID_FILE = 15;

    private final int errorCode;

    public DataSetException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public DataSetException(int errorCode, String message, Exception cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    private static String text(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    public static void IOException(java.io.IOException e) throws DataSetException {
        throw new DataSetException(IO_ERROR, text(e), e);
    }

    public static void dataSetNotOpen() throws DataSetException {
        throw new DataSetException(NOT_OPEN, "The data set is not open.");
    }

    public static void invalidClass(Class expected) throws DataSetException {
        throw new DataSetException(INVALID_CLASS, "The value is not of class " + expected.getName() + ".");
    }

    public static void invalidClass(Exception cause, String className) throws DataSetException {
        throw new DataSetException(INVALID_CLASS, "The class " + className + " cannot be used"
            + (cause == null ? "." : ": " + text(cause)), cause);
    }

    public static void invalidColumnType(Column column) throws DataSetException {
        throw new DataSetException(INVALID_COLUMN_TYPE, "The column " + column.getColumnName()
            + " has a data type that is not supported here: " + Variant.typeName(column.getDataType()) + ".");
    }

    public static void invalidStoreName(String storeName) throws DataSetException {
        throw new DataSetException(INVALID_STORE_NAME, "Invalid store name: " + storeName);
    }

    /** Throws a DataSetException as it is; any other exception wrapped in one. */
    public static void throwExceptionChain(Exception e) throws DataSetException {
        if (e instanceof DataSetException) {
            throw (DataSetException) e;
        }
        throw new DataSetException(CHAINED_EXCEPTION, text(e), e);
    }
}
