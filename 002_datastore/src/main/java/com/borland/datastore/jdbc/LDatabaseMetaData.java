package com.borland.datastore.jdbc;

import com.borland.datastore.DataStoreConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Metadata of a local connection. The catalog queries return MetaCursor rows read from the
 * store's directory; the answers match those the server gives a remote connection.
 */
public class LDatabaseMetaData extends BDatabaseMetaData {
  private DataStoreConnection store;

  LDatabaseMetaData(LConnection connection, DataStoreConnection store) {
    super(connection);
    this.store = store;
  }

  /** tableNamePattern is the table pattern, columnNamePattern the column pattern. */
  private ResultSet meta(int kind, String tableNamePattern, String columnNamePattern, boolean unique) throws SQLException {
    try {
      return new BResult(null, new MetaCursor(this.store, kind, tableNamePattern, columnNamePattern, unique));
    } catch (Exception e) {
      SqlState.dataSetError(e);
      return null;
    }
  }

  /** Only tables are kept, so the types are not used. */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    return meta(MetaCursor.TABLES, tableNamePattern, null, false);
  }

  public ResultSet getTableTypes() throws SQLException {
    return meta(MetaCursor.TABLE_TYPES, null, null, false);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return meta(MetaCursor.COLUMNS, tableNamePattern, columnNamePattern, false);
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    return meta(MetaCursor.PSEUDO_COLUMNS, table, null, false);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return meta(MetaCursor.PRIMARY_KEYS, table, null, false);
  }

  public ResultSet getTypeInfo() throws SQLException {
    return meta(MetaCursor.TYPE_INFO, null, null, false);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    return meta(MetaCursor.INDEXES, table, null, unique);
  }

  /** The store's block size, as the server answers. */
  public int getMaxRowSize() throws SQLException {
    try {
      return this.store.getDataStore().getBlockSize();
    } catch (Exception e) {
      SqlState.dataSetError(e);
      return 0;
    }
  }

  public boolean isReadOnly() throws SQLException {
    try {
      return this.store.getDataStore().isReadOnly();
    } catch (Exception e) {
      SqlState.dataSetError(e);
      return false;
    }
  }

  public String getURL() {
    return this.store.getFileName();
  }

  public String getUserName() {
    return this.store.getUserName();
  }

  public String getDatabaseProductVersion() {
    return DataStoreConnection.getProductVersion();
  }

  public String getExtraNameCharacters() {
    return "";
  }

  public String getSearchStringEscape() {
    return "";
  }

  /** The escape functions ({fn ...}) are not supported, so the function lists are empty. */
  public String getTimeDateFunctions() {
    return "";
  }

  public String getSystemFunctions() {
    return "";
  }

  public String getStringFunctions() {
    return "";
  }

  public String getNumericFunctions() {
    return "";
  }

  public String getSQLKeywords() {
    return "";
  }
}
