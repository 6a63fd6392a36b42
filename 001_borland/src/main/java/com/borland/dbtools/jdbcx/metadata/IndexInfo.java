package com.borland.dbtools.jdbcx.metadata;

/**
 * One index of a table and its columns in key order. setTableInfo must come before addColumn,
 * which looks the columns up in the table.
 */
public class IndexInfo implements GetDatabase {

  String name = "";
  boolean unique;
  String filterCondition;
  TableInfo tableInfo;
  IndexedColumn[] indexedColumns = new IndexedColumn[0];

  public String toString() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setUnique(boolean unique) {
    this.unique = unique;
  }

  public boolean getUnique() {
    return unique;
  }

  public void setFilterCondition(String filterCondition) {
    this.filterCondition = filterCondition;
  }

  public void setTableInfo(TableInfo tableInfo) {
    this.tableInfo = tableInfo;
  }

  public TableInfo getTableInfo() {
    return tableInfo;
  }

  public DatabaseInfo getDatabaseInfo() {
    return tableInfo.getDatabaseInfo();
  }

  /**
   * Blocks until the table's fields are loaded. A name the table does not have is skipped, as in
   * ForeignKey; order is one of the IndexedColumn constants.
   */
  public void addColumn(String columnName, int order) {
    ColumnInfo field = tableInfo.findField(columnName);
    if (field != null) {
      IndexedColumn[] newArray = new IndexedColumn[indexedColumns.length + 1];
      for (int i = 0; i < indexedColumns.length; ++i)
        newArray[i] = indexedColumns[i];
      newArray[indexedColumns.length] = new IndexedColumn(field, order);
      indexedColumns = newArray;
    }
  }

  public IndexedColumn[] getIndexedColumns() {
    return indexedColumns;
  }
}
