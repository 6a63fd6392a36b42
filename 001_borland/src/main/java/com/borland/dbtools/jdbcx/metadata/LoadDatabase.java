package com.borland.dbtools.jdbcx.metadata;

/**
 * Reads the table groups, their tables and the procedures of an open database, then marks it
 * loaded. Columns, keys and indexes are left to each table's own LoadTableInfo.
 */
public class LoadDatabase extends Thread {
  DatabaseInfo databaseInfo;

  public void run() {
    JDBCExplorerMetaData meta = databaseInfo.getJDBCExplorerMetaData();
    TableGroupInfo[] groups = meta.getTableTypes();
    for (int i = 0; i < groups.length; i++)
      meta.loadTables(groups[i]);
    meta.loadProcedures();
    databaseInfo.setLoaded(true);
  }

  public LoadDatabase(DatabaseInfo databaseInfo) {
    this.databaseInfo = databaseInfo;
  }
}
