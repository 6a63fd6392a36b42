/*
 * Labels a node with a resource string and ties it to one table, through which it reaches the
 * DatabaseInfo.
 */
package com.borland.dbtools.jdbcx.metadata;

public class ForeignKeyGroup implements GetDatabase {

  public String toString(){
    return Res.bundle.getString(15);
  }

  public TableInfo getTableInfo(){
    return tableInfo;
  }

  public DatabaseInfo getDatabaseInfo(){
    return tableInfo.getDatabaseInfo();
  }

  TableInfo tableInfo;

  public ForeignKeyGroup(TableInfo tableInfo) {
    this.tableInfo = tableInfo;
  }
}
