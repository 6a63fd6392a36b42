/*
 * Labels a node with a resource string and ties it to one table, through which it reaches the
 * DatabaseInfo.
 */
package com.borland.dbtools.jdbcx.metadata;

public class IndexGroupInfo implements GetDatabase {

  public String toString(){
    return Res.bundle.getString(18);
  }

  public TableInfo getTableInfo(){
    return tableInfo;
  }

  public DatabaseInfo getDatabaseInfo(){
    return tableInfo.getDatabaseInfo();
  }

  TableInfo tableInfo;

  public IndexGroupInfo(TableInfo tableInfo) {
    this.tableInfo = tableInfo;
  }
}
