/*
 * Implements a JDBC connection whose work is done by a remote server over a Stream. connect must
 * run first: it parses the URL, opens the stream to the host and port, sends the login data and
 * reads back the server version. Most later methods write a one-byte request code and its
 * arguments, then check for an error reply; queries also read one leading byte before the value.
 * Requests are written while holding the stream's lock, so calls from different threads do not
 * interleave, and when readOnly is set most setters skip the server.
 */
package com.borland.datastore.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

public class RConnection
    extends BConnection {
  private Stream stream;

  Stream getStream() {
    return stream;
  }

  /**
   * The URL must start with two slashes or backslashes, and whichever separator comes first after
   * index 3 ends the host: for "//localhost/db" it is at 11, giving host "localhost".
   */
  private String parseHost(String url) throws SQLException {
    if (url.length() < 4) {
      SqlState.invalidUrl();
    }
    char first = url.charAt(0);
    char second = url.charAt(1);
    if ((first != '/' && first != '\\') || (second != '/' && second != '\\')) {
      SqlState.invalidUrl();
    }
    int separator = url.indexOf('/', 3);
    int backslash = url.indexOf('\\', 3);
    if (backslash != -1 && (separator == -1 || backslash < separator)) {
      separator = backslash;
    }
    if (separator < 0 || url.length() < 4 + separator - 2) {
      SqlState.invalidUrl();
    }
    return url.substring(2, separator);
  }

  public int getTransactionIsolation() throws SQLException {
    synchronized (stream) {
      stream.writeByte((byte) 24);
      stream.checkError();
      // The leading reply byte is read and discarded before the value.
      stream.readRawByte();
      return stream.readInt();
    }
  }

  public void setTransactionIsolation(int level) throws SQLException {
    synchronized (stream){
      stream.writeByte((byte) 23);
      stream.writeInt(level);
      stream.checkError();
    }
  }

  public boolean isReadOnly() throws SQLException {
    // A connection opened read-only answers without asking the server.
    if (readOnly) {
      return true;
    }
    else {
      synchronized (stream) {
        stream.writeByte((byte) 17);
        stream.checkError();
        stream.readRawByte();
        return stream.readBoolean();
      }
    }
  }

  public void setReadOnly(boolean ro) throws SQLException {
    // On a read-only connection this method, commit, rollback and setAutoCommit send nothing.
    if (!readOnly){
      synchronized (stream){
        stream.writeByte((byte) 16);
        stream.writeBoolean(ro);
        stream.checkError();
      }
    }
  }

  public java.sql.DatabaseMetaData getMetaData() throws SQLException {
    return new RDatabaseMetaData(this, stream);
  }

  public boolean isClosed() {
    return stream.isClosed();
  }

  public void close() throws SQLException {
    if (!isClosed()) {
      synchronized (stream) {
        stream.writeByte((byte) 2);
        // A failure to flush the close request is ignored, so the stream is still closed.
        try {
          stream.flush();
        }
        catch (IOException e) {
        }
        stream.close();
      }
    }
  }

  public void rollback() throws SQLException {
    if (!readOnly){
      synchronized (stream){
        stream.writeByte((byte) 19);
        stream.checkError();
      }
    }
  }

  public void commit() throws SQLException {
    if (!readOnly) {
      synchronized (stream) {
        stream.writeByte((byte) 18);
        stream.checkError();
      }
    }
  }

  public boolean getAutoCommit() throws SQLException {
    // Read-only connections report auto-commit off without a server round trip.
    if (readOnly) {
      return false;
    }
    else
      synchronized (stream) {
        stream.writeByte((byte) 15);
        stream.checkError();
        stream.readRawByte();
        return stream.readBoolean();
      }
  }

  public void setAutoCommit(boolean ac) throws SQLException {
    if (!readOnly) {
      synchronized (stream) {
        stream.writeByte((byte) 14);
        stream.writeBoolean(ac);
        stream.checkError();
      }
    }
  }

  public java.sql.PreparedStatement prepareStatement(String sql) throws
      SQLException {
    RStatement stmt = new RStatement(this, false);
    stmt.prepare(sql);
    return stmt;
  }

  public java.sql.Statement createStatement() throws SQLException {
    if (stream.isClosed()) {
      SqlState.connectionClosed();
    }
    return new RStatement(this, true);
  }

  void connect(String url, Properties info) throws SQLException {
    String host = parseHost(url);
    // Skips "//", the host and one separator: with "//localhost/db" that is 2 + 9 + 1 = 12
    // characters, so dbName is "db".
    String dbName = url.substring(2 + host.length() + 1);
    String userName = info.getProperty("user", "");
    String password = info.getProperty("password", "");
    // Defaults are port 2508 and lockWaitTime 10000; a readOnlyTxDelay of -1 means it is not sent.
    int port = intProperty(
        "port", info, 2508);
    readOnly = booleanProperty(
                  "readonly", info, false);
    int ltimeout = intProperty("lockWaitTime", info, 10000);
    int rtimeout = intProperty("readOnlyTxDelay", info, -1);
    stream = Stream.connect(host, port);
    stream.writeByte((byte) 1);
    stream.writeString(dbName);
    stream.writeString(userName);
    stream.writeString(password);
    stream.writeBoolean(readOnly);
    stream.writeInt(ltimeout);
    // The options string is empty, or for example "500:" when readOnlyTxDelay is 500.
    String options = "";
    if (rtimeout != -1) {
      options += String.valueOf(rtimeout).concat(":");
    }
    stream.writeString(options);
    stream.checkError();
    // Stores the server version that follows the login reply byte.
    stream.readRawByte();
    int version = stream.readInt();
    stream.setServerVersion(version);
  }
}
