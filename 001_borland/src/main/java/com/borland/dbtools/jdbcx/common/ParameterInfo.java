package com.borland.dbtools.jdbcx.common;

/**
 * Description: A column of the WHERE clause that is compared with a parameter marker, e.g. the
 * column ID in "ID = :P1". The parameter is the marker's text.
 */
public class ParameterInfo extends SqlColumnInfo {
    String parameter;

    public ParameterInfo(String parameter, String expression, String columnName, SqlTableInfo tableInfo, boolean calculated) {
        super(expression, columnName, tableInfo, calculated);
        this.parameter = parameter;
    }
}
