package com.borland.dbtools.jdbcx.common;

/**
 * Description: Holds a table of a SQL statement: its name, schema, catalog and range (the
 * correlation name used for it in the statement). Nulls are kept as empty strings.
 */
public class SqlTableInfo {
    String table;
    String schema;
    String catalog;
    String range;

    /**
     * Equal when table, schema, catalog and range are all equal.
     */
    public boolean equals(Object o) {
        boolean ret = false;
        if (o instanceof SqlTableInfo) {
            SqlTableInfo f = (SqlTableInfo) o;
            ret = getTable().equals(f.getTable()) &&
                  getSchema().equals(f.getSchema()) &&
                  getCatalog().equals(f.getCatalog()) &&
                  getRange().equals(f.getRange());
        }
        return ret;
    }

    public int hashCode() {
        return getTable().hashCode();
    }

    public String getTable() {
        return table;
    }

    public String getSchema() {
        return schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getRange() {
        return range;
    }

    public SqlTableInfo(String table, String schema, String catalog, String range) {
        this.table = (table == null) ? "" : table;
        this.schema = (schema == null) ? "" : schema;
        this.catalog = (catalog == null) ? "" : catalog;
        this.range = (range == null) ? "" : range;
    }
}
