/*
 * Pairs one column of an index with its sort direction, one of the three order constants, and
 * takes its label and its database from that column.
 */
package com.borland.dbtools.jdbcx.metadata;

public class IndexedColumn implements GetDatabase { //extends Object

  public static int ASCENDING_ORDER  = 1;
  public static int DESCENDING_ORDER = 2;
  public static int UNKNOWN_ORDER    = 3;

  ColumnInfo field;
  int direction;

  public String toString(){
    return field.getFieldName();
  }

  public ColumnInfo getField(){
    return field;
  }

  /**
   * Gives text only for ascending or descending; UNKNOWN_ORDER or any other value gives an empty
   * string.
   */
  public String getDirectionString(){
    String dirString = "";
    if (direction == ASCENDING_ORDER)
      dirString = Res.bundle.getString(16);
    else if (direction == DESCENDING_ORDER)
      dirString = Res.bundle.getString(17);
    return dirString;
  }

  public int getDirection(){
    return direction;
  }

  public DatabaseInfo getDatabaseInfo(){
    return field.getDatabaseInfo();
  }

  public IndexedColumn(ColumnInfo field, int direction) {
    this.field     = field;
    this.direction = direction;
  }
}
