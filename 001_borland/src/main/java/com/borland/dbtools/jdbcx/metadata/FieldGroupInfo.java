/*
 * Holds the column array passed in for one owning table, stored as given, labels itself with a
 * resource string, and reaches the DatabaseInfo through that table.
 */
package com.borland.dbtools.jdbcx.metadata;

public class FieldGroupInfo implements GetDatabase { //extends Object
  public String toString() {
    return Res.bundle.getString(10);
  }

  public ColumnInfo[] getFieldsArray() {
    return fields;
  }

  public DatabaseInfo getDatabaseInfo() {
    return tableInfo.getDatabaseInfo();
  }

  ColumnInfo[] fields;

  public FieldGroupInfo(TableInfo owner, ColumnInfo[] fields) {
    tableInfo = owner;
    this.fields = fields;
  }

  TableInfo tableInfo;
}
