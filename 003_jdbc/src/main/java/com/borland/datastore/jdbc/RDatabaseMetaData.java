package com.borland.datastore.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Metadata of a remote connection. Each answer is a meta request (command 13 and a
 * sub-command) to the server; the catalog queries return a result the server keeps as a state
 * (reply 'H' and its id), read like any other remote result.
 */
public class RDatabaseMetaData extends BDatabaseMetaData {
  private Stream stream;

  RDatabaseMetaData(RConnection connection, Stream stream) {
    super(connection);
    this.stream = stream;
  }

  /** Sends the request built so far and skips the reply code. */
  private void send() throws SQLException {
    stream.checkError();
    stream.readRawByte();
  }

  private void begin(int command) {
    stream.writeByte((byte) 13);
    stream.writeRawByte(command);
  }

  private String getString(int command) throws SQLException {
    synchronized (stream) {
      begin(command);
      send();
      return stream.readString();
    }
  }

  /** A catalog query of the given sub-command with up to two patterns. */
  private ResultSet query(int command, String tableNamePattern, String columnNamePattern) throws SQLException {
    synchronized (stream) {
      begin(command);
      if (command == 13 || command == 15 || command == 16 || command == 17) {
        stream.writeString(tableNamePattern);
      }
      if (command == 15) {
        stream.writeString(columnNamePattern);
      }
      send();
      return new RResult(null, stream, stream.readInt());
    }
  }

  public String getURL() throws SQLException {
    return getString(1);
  }

  public String getUserName() throws SQLException {
    return getString(2);
  }

  public boolean isReadOnly() throws SQLException {
    synchronized (stream) {
      begin(3);
      send();
      return stream.readBoolean();
    }
  }

  public String getDatabaseProductVersion() throws SQLException {
    return getString(4);
  }

  public String getExtraNameCharacters() throws SQLException {
    return getString(6);
  }

  public String getSearchStringEscape() throws SQLException {
    return getString(8);
  }

  /** The store's block size. */
  public int getMaxRowSize() throws SQLException {
    synchronized (stream) {
      begin(12);
      send();
      return stream.readInt();
    }
  }

  /** Only tables are kept, so the types are not used. */
  public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
    return query(13, tableNamePattern, null);
  }

  public ResultSet getTableTypes() throws SQLException {
    return query(14, null, null);
  }

  public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
    return query(15, tableNamePattern, columnNamePattern);
  }

  public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
    return query(16, table, null);
  }

  public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
    return query(17, table, null);
  }

  public ResultSet getTypeInfo() throws SQLException {
    return query(18, null, null);
  }

  public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
    synchronized (stream) {
      begin(19);
      stream.writeString(table);
      stream.writeBoolean(unique);
      send();
      return new RResult(null, stream, stream.readInt());
    }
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
