/*
 * Holds a table and column name pair for grouping results, printed as "table.column" or just
 * "column" when the table is empty.
 */
package com.borland.dbtools.jdbcx.common;

/**
 * Description: Holds the table and column to group results on.
 */
public class GroupByInfo {
    /**
     * Columns must match; table names are compared only when both are non-empty, so ("EMP","ID")
     * equals ("","ID") but not ("DEPT","ID").
     */
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof GroupByInfo) {
            GroupByInfo f = (GroupByInfo) o;
            if (getColumn().equals(f.getColumn())) {
                if (getTable().length() > 0 && f.getTable().length() > 0) {
                    ret = getTable().equals(f.getTable());
                } else
                // they are considered equal if the columns are equal
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * Example: ("EMP","ID") prints "EMP.ID"; ("","ID") prints "ID".
     */
    public String toString() {
        String retString = getColumn();
        if (getTable().length() > 0) {
            StringBuffer sb = new StringBuffer(getTable());
            sb.append(".");
            sb.append(retString);
            retString = sb.toString();
        }
        return retString;
    }

    String table;
    String column;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public GroupByInfo(String table, String column) {
        this.column = column;
        this.table = table;
    }

}
