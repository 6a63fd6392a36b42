package com.borland.datastore.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver of the DataStore. "jdbc:borland:dslocal:<file>" opens the store file in this
 * process (LConnection); "jdbc:borland:dsremote://<host>/<file>" connects to a DataStoreServer
 * (RConnection). Loading the class registers the driver with DriverManager.
 */
public class DataStoreDriver implements Driver {
  static final String LOCAL_URL = "jdbc:borland:dslocal:";
  static final String REMOTE_URL = "jdbc:borland:dsremote:";

  static {
    try {
      DriverManager.registerDriver(new DataStoreDriver());
    } catch (SQLException e) {
    }
  }

  /** Returns null for a URL of another driver, as DriverManager expects. */
  public Connection connect(String url, Properties info) throws SQLException {
    if (isUrl(url, LOCAL_URL)) {
      LConnection connection = new LConnection();
      connection.initialize(url.substring(LOCAL_URL.length()), info);
      return connection;
    }
    if (isUrl(url, REMOTE_URL)) {
      RConnection connection = new RConnection();
      try {
        connection.connect(url.substring(REMOTE_URL.length()), info);
      } catch (SQLException e) {
        // a refused connect leaves the socket open
        if (connection.getStream() != null) {
          connection.getStream().close();
        }
        throw e;
      }
      return connection;
    }
    return null;
  }

  private static boolean isUrl(String url, String prefix) {
    return url != null && url.regionMatches(true, 0, prefix, 0, prefix.length());
  }

  public boolean acceptsURL(String url) {
    return isUrl(url, LOCAL_URL) || isUrl(url, REMOTE_URL);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  /** Same version as BDatabaseMetaData.getDriverVersion ("3.0"). */
  public int getMajorVersion() {
    return 3;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
