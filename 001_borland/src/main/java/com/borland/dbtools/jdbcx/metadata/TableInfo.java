/*
 * Holds one table's metadata: name, catalog and schema, columns, indexes, primary and foreign
 * keys, and a two-column key/value list, filled in by a LoadTableInfo thread. The constructor
 * registers the table with its DatabaseInfo. startLoading starts the loader while the table is not
 * loaded. The getters block: getFields and findField poll until setFieldsLoaded is called, while
 * getPrimaryKey and getForeignKeys start the load if needed and join the loader. The name helpers
 * build catalog.schema.table strings, with or without identifier quoting.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbtools.jdbcx.common.Preferences;

import java.util.Vector;

public class TableInfo
   implements GetDatabase, LateLoader, RefreshMetaData, StatusMessage {

   /**
    * Current loader thread; setLoaded and waitUntilLoaded clear it, so a later startLoading builds
    * a new one.
    */
   Thread loader;
   DatabaseInfo databaseInfo;

   String tableName = new String();
   String statusMessage;

   public TableInfo(DatabaseInfo dbinfo) {
      this.databaseInfo = dbinfo;
      this.databaseInfo.addTable(this);
   }

   /**
    * Leaves empty arrays instead of null so callers can iterate without checks. fieldsLoaded goes
    * false, so getFields blocks until the next load sets it again; loaded is not reset.
    */
   void resetMetaData() {
      fields = new ColumnInfo[0];
      foreignKeys = new ForeignKey[0];
      primaryKey = null;
      indexes = new IndexInfo[0];

      fieldsLoaded = false;
   }

   public boolean isOKToRefresh() {
      return fieldsLoaded;
   }

   /**
    * Reloads synchronously on a fresh LoadTableInfo thread and waits for it. If the wait is
    * interrupted, the exception is ignored and the method returns while loading may still run.
    */
   public void refresh() {
      resetMetaData();
      loader = new LoadTableInfo(this);
      loader.start();
      try {
         loader.join();
      } catch (Exception ex) {; }
   }

   public ColumnInfo findField(String columnName) {
      waitUntilFieldsLoaded();
      ColumnInfo ci = null;
      for (int i = 0; i < getFields().length; i++) {
         ColumnInfo test = getFields()[i];
         // Matching is exact and case-sensitive. The method returns null when no column matches,
         // and a null columnName throws.
         if (columnName.equals(test.getFieldName())) {
            ci = test;
            break;
         }
      }
      return ci;
   }

   public void startLoading() {
      if (!loaded) {
         if (loader == null) {
            loader = new LoadTableInfo(this);
         }

         // Starting an already started thread throws IllegalThreadStateException; catching it
         // makes repeated calls harmless while the same loader is still set.
         try {
            loader.start();
         } catch (IllegalThreadStateException dup) {
         }
      }
   }

   public Thread getLoader() {
      return loader;
   }

   public void setLoader(Thread loader) {
      this.loader = loader;
   }

   boolean fieldsLoaded;

   public void setFieldsLoaded() {
      fieldsLoaded = true;
   }

   public boolean isFieldsLoaded() {
      return fieldsLoaded;
   }

   boolean loaded;

   public boolean isLoaded() {
      return loaded;
   }

   public void setLoaded(boolean loaded) {
      this.loaded = loaded;
      // Dropping the loader lets a later load build a new thread, since a finished Thread cannot
      // be started again.
      loader = null;
   }

   /**
    * Polls every 200 ms with no timeout, so it returns only after some loader calls
    * setFieldsLoaded; interrupted sleeps are ignored and the loop continues.
    */
   public void waitUntilFieldsLoaded() {
      while (!isFieldsLoaded()) {
         try {
            Thread.sleep(200);
         } catch (Exception ex) {; }
      }
   }

   public void waitUntilLoaded() {
      if (!loaded) {
         startLoading();

         // wait
         try {
            loader.join();
         } catch (Exception ex) {; }

         loader = null;
      }
   }

   public Object getMetaDataElement(int row, int col) {
      // Column 0 gives the key and any other column gives the value. Both come from the parallel
      // lists that addMetaDataRow fills together, so they stay the same length.
      return (col == 0 ? metaDataRows.elementAt(row) : metaDataValues.elementAt(row));
   }

   public int getMetaDataColumnCount() {
      return 2;
   }

   public int getMetaDataRowCount() {
      return metaDataRows.size();
   }

   Vector metaDataRows = new Vector();
   Vector metaDataValues = new Vector();

   public String toString() {
      // A status message, once set, replaces the table name as the displayed text until
      // clearStatusMessage is called.
      return statusMessage != null ? statusMessage : getTableName();
   }

   public void clearStatusMessage() {
      statusMessage = null;
   }

   public void setStatusMessage(String statusMessage) {
      this.statusMessage = statusMessage;
   }

   public void addMetaDataRow(Object key, Object value) {
      metaDataRows.addElement(key);
      metaDataValues.addElement(value);
   }

   ColumnInfo[] fields = new ColumnInfo[0];

   IndexInfo[] indexes = new IndexInfo[0];

   public void addIndex(IndexInfo indexInfo) {
      // Grows the array by one on each add, copying the old entries and appending the new one
      // last; for example, 2 indexes become a 3-element array with the new one at position 2.
      int oldLength = indexes.length;
      IndexInfo[] newIndexInfos = new IndexInfo[oldLength + 1];
      newIndexInfos[oldLength] = indexInfo;
      for (int i = 0; i < oldLength; ++i) {
         newIndexInfos[i] = indexes[i];
      }
      indexes = newIndexInfos;
   }

   public IndexInfo[] getIndexes() {
      return indexes;
   }

   PrimaryKey primaryKey;

   public void setPrimaryKey(PrimaryKey primaryKey) {
      this.primaryKey = primaryKey;
   }

   public PrimaryKey getPrimaryKey() {
      waitUntilLoaded();
      // Stays null if the load set no primary key.
      return primaryKey;
   }

   ForeignKey[] foreignKeys = new ForeignKey[0];

   public void setForeignKeys(ForeignKey[] foreignKeys) {
      this.foreignKeys = foreignKeys;
   }

   public ForeignKey[] getForeignKeys() {
      waitUntilLoaded();
      return foreignKeys;
   }

   String catalog = "";

   public void setCatalog(String catalog) {
      // Null is stored as an empty string so the name builders can test length() instead of
      // testing for null.
      this.catalog = (catalog == null) ? "" : catalog;
   }

   public String getCatalog() {
      return catalog;
   }

   String schema = "";

   public void setSchema(String schema) {
      this.schema = (schema == null) ? "" : schema;
   }

   public String getSchema() {
      return schema;
   }

   /**
    * Use quotes if need be.
    */
   public String quoteIdentifierIfNeedBe(String tableRe) {

      // Empty input is returned unchanged. Otherwise the name is wrapped in the database's quote
      // string when the SQL dialect rejects it as an identifier or when it holds any lowercase
      // letter; for example, with quote " the name orders becomes "orders".
      String aux = tableRe;

      if (aux.length() > 0) {
         DatabaseInfo dinfo = getDatabaseInfo();
         if (!dinfo.getSqlDialect().isValidIdentifier(tableRe) || containsLowerCase(tableRe)) {
            String qchar = dinfo.getIdentifierQuoteString();
            aux = qchar + aux + qchar;
         }
      }
      return aux;
   }

   private boolean containsLowerCase(String aux) {
      // Only 'a' to 'z' count, so non-ASCII lowercase letters do not trigger quoting.
      for (int i = 0; i < aux.length(); i++) {
         char ch = aux.charAt(i);
         if ('a' <= ch && ch <= 'z') return true;
      }
      return false;
   }

   /**
    * Returns the fully qualified catalog.scheme.tablename,
    * when the catalog and scheme were loaded, and with
    * the proper quotes as necessary
    */
   public String getQualifiedCatalogSchemaTableName() {

      // Built from the inside out: first the table, then the schema prefix, then the catalog
      // prefix only when preferences enable catalogs. An empty schema or catalog stays empty after
      // quoting and is skipped. For example, schema APP and table T give APP.T, and with catalog
      // DB enabled the result is DB.APP.T.
      String aux = quoteIdentifierIfNeedBe(getTableName());

      String tmp = quoteIdentifierIfNeedBe(getSchema());
      if (tmp.length() > 0) {
         aux = new StringBuffer(tmp).append(".").append(aux).toString();
      }

      if (Preferences.getGenerateCatalog()) {
         tmp = quoteIdentifierIfNeedBe(getCatalog());
         if (tmp.length() > 0) {
            aux = new StringBuffer(tmp).append(".").append(aux).toString();
         }
      }

      return aux;
   }

   /**
    * Returns the fully qualified catalog.scheme.tablename,
    * when the catalog and scheme were loaded, and without
    * quotes.
    */
   public String getCatalogSchemaTableName() {

      String aux = getTableName(); // in this case we don't use quotes

      if (getSchema().length() > 0) {
         aux = new StringBuffer(getSchema()).append(".").append(aux).toString();
      }

      if (Preferences.getGenerateCatalog() && getCatalog().length() > 0) {
         aux = new StringBuffer(getCatalog()).append(".").append(aux).toString();
      }

      return aux;

   }

   public void setTableName(String tableName) {
      this.tableName = tableName;
   }

   public String getTableName() {
      return tableName;
   }

   /**
    * Same as getQualifiedCatalogSchemaTableName().
    */
   public String getQualifiedTableName() {
      return getQualifiedCatalogSchemaTableName();
   }

   public DatabaseInfo getDatabaseInfo() {
      return databaseInfo;
   }

   public void setFields(ColumnInfo[] fields) {
      this.fields = fields;
   }

   public ColumnInfo[] getFields() {
      waitUntilFieldsLoaded();
      return fields;
   }

}
