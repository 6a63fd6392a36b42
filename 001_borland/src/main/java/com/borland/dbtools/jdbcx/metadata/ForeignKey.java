/*
 * Describes one foreign key of a table: the key's own columns, the referenced table with its
 * column names, and the update and delete rules as JDBC DatabaseMetaData constants. Referenced
 * columns are recorded by name first and turned into ColumnInfo objects only on the first
 * getImportTableFields call, by lookup in the import table. So setImportTable and every
 * addImportTableFieldName must come before that call. The owning table supplies the DatabaseInfo.
 */
package com.borland.dbtools.jdbcx.metadata;

import java.sql.DatabaseMetaData;

public class ForeignKey implements GetDatabase {// extends Object

  ColumnInfo[] foreignKeys = new ColumnInfo[0];
  /**
   * The importTableFields and importTableFieldNames arrays are parallel arrays.
   * The names are collected first; the fields are resolved from the import table
   * only once, on the first call of getImportTableFields().
   */
  ColumnInfo[] importTableFields    = new ColumnInfo[0];
  /**
   * Set by the first getImportTableFields call, even when no import table was set; names added or
   * a table set after that call are no longer resolved.
   */
  boolean      fieldsResolved       = false;
  String[]     importTableFieldNames = new String[0];
  String name = "";
  TableInfo importTable = null;
  int updateRule;
  int deleteRule;
  TableInfo tableInfo;

  public String toString() {
    String nameOut = getName();

    return nameOut;
  }

  /**
   * Grows the array by one per call, copying all earlier entries, so columns keep the order in
   * which they were added.
   */
  public void addForeignKeyField(ColumnInfo fk) {
    ColumnInfo[] newArray = new ColumnInfo[foreignKeys.length + 1];
    for (int i = 0; i < newArray.length - 1; ++i)
      newArray[i] = foreignKeys[i];
    newArray[newArray.length - 1] = fk;
    foreignKeys = newArray;
  }

  public void addImportTableFieldName(String fieldName) {
    String[] newArray = new String[importTableFieldNames.length + 1];
    for (int i = 0; i < newArray.length - 1; ++i)
      newArray[i] = importTableFieldNames[i];
    newArray[newArray.length - 1] = fieldName;
    importTableFieldNames = newArray;
  }

  /**
   * addImportTableFieldName is preferred
   */
  void addImportTableField(ColumnInfo fld) {
    ColumnInfo[] newArray = new ColumnInfo[importTableFields.length + 1];
    for (int i = 0; i < newArray.length - 1; ++i)
      newArray[i] = importTableFields[i];
    newArray[newArray.length - 1] = fld;
    importTableFields = newArray;
  }

  public TableInfo getTableInfo() {
    return tableInfo;
  }

  /**
   * Each name is looked up with findField on the import table, and names not found are skipped, so
   * the result can be shorter than importTableFieldNames. With no import table the empty array is
   * returned.
   */
  public ColumnInfo[] getImportTableFields() {
    if (!fieldsResolved) {
      if (null != importTable) {
        for (int i = 0; i < importTableFieldNames.length; ++i) {
          ColumnInfo col;
          if (null != (col = importTable.findField(importTableFieldNames[i]))) {
            addImportTableField(col);
          }
        }
      }
      fieldsResolved = true;
    }
    return importTableFields;
  }

  public void setImportTable(TableInfo table) {
    this.importTable = table;
  }

  public TableInfo getImportTable() {
    return importTable;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Maps a rule value to display text; NoAction and Restrict share one text, and any other value
   * gives an empty string.
   */
  public String getTextForRule(int rule) {
    String ruleText = "";
    switch (rule) {
      case DatabaseMetaData.importedKeySetNull:
        ruleText = Res.bundle.getString(13);
        break;
      case DatabaseMetaData.importedKeySetDefault:
        ruleText = Res.bundle.getString(14);
        break;
      case DatabaseMetaData.importedKeyCascade:
        ruleText = Res.bundle.getString(11);
        break;
      case DatabaseMetaData.importedKeyNoAction:
      case DatabaseMetaData.importedKeyRestrict:
        ruleText = Res.bundle.getString(12);
        break;
    }
    return ruleText;
  }

  public void setDeleteRule(int deleteRule) {
    this.deleteRule = deleteRule;
  }

  public int getDeleteRule() {
    return deleteRule;
  }

  public void setUpdateRule(int updateRule) {
    this.updateRule = updateRule;
  }

  public int getUpdateRule() {
    return updateRule;
  }

  void setForeignKeys(ColumnInfo[] val) {
    foreignKeys = val;
  }

  public ColumnInfo[] getForeignKeys() {
    return foreignKeys;
  }

  public DatabaseInfo getDatabaseInfo() {
    return tableInfo.getDatabaseInfo();
  }

  public ForeignKey(TableInfo tableInfo) {
    this.tableInfo = tableInfo;
  }
}
