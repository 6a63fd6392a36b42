package com.borland.dbtools.jdbcx.common;

/**
 * Description:
 * This is an object that handles a SqlColumnInfo.
 * It allows construction of an expression in the SqlColumnInfo, function
 * to be applied to the SqlColumnInfo, and a distinct flag.  If the function
 * field is set to be an empty string, only the expression is used.  This
 * allows a blank function.  The distinct flag is only used when a function
 * is set; the string DISTINCT is then placed between the function field
 * and the expression field.
 */
public class SqlColumnInfo {
    String function;
    String columnExpression;
    String columnName;
    boolean distinct;
    boolean calculated;
    SqlTableInfo tableInfo;

    public String paramString() {
        return("Expression="+getColumnExpression()+
               " ColumnName="+getColumnName()+
               " Function="+getFunction()+
               " isCalculated="+isCalculatedField());
    }

    /**
     * Function and distinct are not compared, so COUNT(ID) equals SUM(ID) over the same column.
     * Both sides need non-null table info.
     */
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof SqlColumnInfo) {
            SqlColumnInfo f = (SqlColumnInfo) o;
            ret = f.getColumnExpression().equals(getColumnExpression()) &&
                  f.getSqlTableInfo().equals(getSqlTableInfo()) &&
                  f.getColumnName().equals(getColumnName()) &&
                  f.isCalculatedField() == isCalculatedField();
        }
        return ret;
    }

    /**
     * With function "COUNT" and expression "ID" this gives "COUNT(ID)", or "COUNT( DISTINCT ID)"
     * when distinct. An empty function gives just "ID".
     */
    public String toString() {
        // return the column part of the SELECT expression
        String retString = null;
        if (function.length() > 0) {
            retString = function + "(";
            if (distinct) {
                retString += " DISTINCT ";
            }
            retString += columnExpression + ")";
        } else {
            retString = getColumnExpression();
        }
        return retString;
    }

    public String getFunction() {
        return function;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public boolean isCalculatedField() {
        return calculated;
    }

    public SqlTableInfo getSqlTableInfo() {
        return tableInfo;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnExpression() {
        return columnExpression;
    }

    /**
     * Marks the column as calculated. Function must be non-null, since toString reads its length.
     */
    public SqlColumnInfo(String function, String expression, boolean distinct, SqlTableInfo tableInfo, String columnName) {
        this.function = function;
        this.columnExpression = expression;
        this.distinct = distinct;
        this.tableInfo = tableInfo;
        this.columnName = columnName;
        this.calculated = true;

    }

    /**
     * Nulls become empty strings and the function is empty, so toString returns the bare
     * expression.
     */
    public SqlColumnInfo(String expression, String columnName, SqlTableInfo tableInfo, boolean calculated) {
        this.columnExpression = (expression == null) ? "" : expression;
        this.columnName = (columnName == null) ? "" : columnName;
        this.tableInfo = tableInfo;
        this.calculated = calculated;
        this.distinct = false;
        this.function = "";
    }
}
