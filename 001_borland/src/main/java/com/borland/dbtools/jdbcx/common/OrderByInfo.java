package com.borland.dbtools.jdbcx.common;

/**
 * Description: Holds the table and column to order results on, and the direction.
 */
public class OrderByInfo {
    /**
     * As GroupByInfo: an empty table on either side matches any table. The direction is not
     * compared, so the entry for a column is found whichever way it sorts.
     */
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof OrderByInfo) {
            OrderByInfo f = (OrderByInfo) o;
            if (getColumn().equals(f.getColumn())) {
                if (getTable().length() > 0 && f.getTable().length() > 0) {
                    ret = getTable().equals(f.getTable());
                } else
                    ret = true;
            }
        }
        return ret;
    }

    /**
     * ("EMP", "ID", true) gives "EMP.ID"; ("", "ID", false) gives "ID DESC".
     */
    public String toString() {
        String retString = getColumn();
        if (getTable().length() > 0) {
            retString = getTable() + "." + retString;
        }
        if (!getAscending()) {
            retString += " DESC";
        }
        return retString;
    }

    String table;
    String column;
    boolean ascending;

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public boolean getAscending() {
        return ascending;
    }

    public OrderByInfo(String table, String column, boolean ascending) {
        this.table = table;
        this.column = column;
        this.ascending = ascending;
    }

}
