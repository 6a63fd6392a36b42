/*
 * Holds the tables of one JDBC table type, such as TABLE or VIEW, within a database, with a
 * localized display name as its string form. refresh empties the list and then passes this group
 * to the database's JDBCExplorerMetaData.loadTables to fill it again, while addTableInfo appends
 * entries.
 */
package com.borland.dbtools.jdbcx.metadata;

import java.util.Vector;

public class TableGroupInfo
   implements GetDatabase, RefreshMetaData {
   /**
    * Group lists can be refreshed at any time, unlike a table whose fields have not yet loaded.
    */
   public boolean isOKToRefresh() {
      return true;
   }

   DatabaseInfo databaseInfo;
   String jdbcTableGroup;
   String displayName;
   /**
    * Elements are TableInfo objects; getTableInfo casts on read, so any other element type fails
    * there.
    */
   Vector tableInfos = new Vector();

   public void refresh() {
      tableInfos.removeAllElements();
      JDBCExplorerMetaData meta = databaseInfo.getJDBCExplorerMetaData();
      meta.loadTables(this);
   }

   public TableInfo getTableInfo(int i) {
      return (TableInfo) tableInfos.elementAt(i);
   }

   public int getTableInfosSize() {
      return tableInfos.size();
   }

   public void addTableInfo(TableInfo tableInfo) {
      tableInfos.addElement(tableInfo);
   }

   public DatabaseInfo getDatabaseInfo() {
      return databaseInfo;
   }

   public String getJdbcTableGroup() {
      return jdbcTableGroup;
   }

   public String toString() {
      return displayName;
   }

   public TableGroupInfo(String jdbcTableGroup, DatabaseInfo databaseInfo) {
      this.databaseInfo = databaseInfo;
      // The seven standard type names map to bundle messages, and any other type is shown under
      // its raw name. The comparison is case-sensitive, so "view" falls through to the raw-name
      // branch, and a null type throws here.
      if (jdbcTableGroup.equals("TABLE")) {
         displayName = Res.bundle.getString(36);
      } else if (jdbcTableGroup.equals("VIEW")) {
         displayName = Res.bundle.getString(37);
      } else if (jdbcTableGroup.equals("SYNONYM")) {
         displayName = Res.bundle.getString(38);
      } else if (jdbcTableGroup.equals("SYSTEM TABLE")) {
         displayName = Res.bundle.getString(39);
      } else if (jdbcTableGroup.equals("GLOBAL TEMPORARY")) {
         displayName = Res.bundle.getString(40);
      } else if (jdbcTableGroup.equals("LOCAL TEMPORARY")) {
         displayName = Res.bundle.getString(41);
      } else if (jdbcTableGroup.equals("ALIAS")) {
         displayName = Res.bundle.getString(42);
      } else {
         displayName = jdbcTableGroup;
      }
      this.jdbcTableGroup = jdbcTableGroup;
   }



}
