package com.borland.dbtools.jdbcx.common;

/**
 * Description: Thrown when SQL cannot be parsed or generated. Line and column are zero-based
 * positions in the SQL, or -1 when unknown.
 */
public class SqlParsingException extends Exception {
    String sql;
    int line;
    int column;

    public String getSql() {
        return sql;
    }

    public int getLineNumber() {
        return line;
    }

    public int getColumnNumber() {
        return column;
    }

    public SqlParsingException(String message, String sql, int line, int column) {
        super(message);
        this.sql = sql;
        this.line = line;
        this.column = column;
    }
}
