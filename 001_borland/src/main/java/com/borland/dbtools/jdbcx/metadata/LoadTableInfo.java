package com.borland.dbtools.jdbcx.metadata;

/**
 * Reads a table's columns, then its indexes and keys, which look the columns up, then marks the
 * table loaded.
 */
public class LoadTableInfo extends Thread {
  TableInfo table;

  public void run() {
    JDBCExplorerMetaData meta = table.getDatabaseInfo().getJDBCExplorerMetaData();
    meta.loadColumns(table);
    meta.loadIndexes(table);
    meta.loadPrimaryKey(table);
    meta.loadForeignKeys(table);
    table.setLoaded(true);
  }

  public LoadTableInfo(TableInfo table) {
    this.table = table;
  }
}
