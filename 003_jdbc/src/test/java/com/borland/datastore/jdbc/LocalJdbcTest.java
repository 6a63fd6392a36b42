/*
 * Exercises the local connection through DriverManager from end to end: read-only behaviour,
 * refused writes, plain and prepared statements, several connections to one file closed in any
 * order, result sets with nulls and binary columns, and database metadata. Before each test a
 * fresh people store is built and one read-only connection is opened with extra tuning properties,
 * and after each test that connection is closed. The fill helper builds the same table and rows
 * through JDBC calls instead of the query engine.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J93: local JDBC through DriverManager, read-only on a store without a TxManager whose tables
 * the query engine made (DataStoreDriverTest.createPeople).
 */
public class LocalJdbcTest {
  /**
   * Opened in connectReadOnly and closed in close; tests that open more connections close those
   * themselves.
   */
  private Connection connection;
  private String url;
  /**
   * Kept with the URL so that a test can open more connections to the same file with the same
   * settings.
   */
  private Properties props;

  /** Creates people (id, name, photo) with two rows, the second with a null name. */
  static void fill(Connection connection) throws SQLException {
    connection.createStatement().executeUpdate(
        "CREATE TABLE people (id INTEGER, name VARCHAR(40), photo INPUTSTREAM, PRIMARY KEY (id))");
    PreparedStatement insert = connection.prepareStatement("INSERT INTO people VALUES (?, ?, ?)");
    insert.setInt(1, 1);
    insert.setString(2, "Ann");
    insert.setBytes(3, new byte[] {1, 2, 3});
    // executeUpdate returns the number of rows changed, which is one for each single-row insert.
    assertEquals(1, insert.executeUpdate());
    insert.setInt(1, 2);
    // setNull with VARCHAR makes the second row's name null, the same as the row that createPeople
    // writes.
    insert.setNull(2, Types.VARCHAR);
    insert.setBytes(3, new byte[0]);
    assertEquals(1, insert.executeUpdate());
    insert.close();
  }

  @Before
  public void connectReadOnly() throws Exception {
    File file = DataStoreDriverTest.createPeople("local");
    new DataStoreDriver();
    props = DataStoreDriverTest.readOnly();
    // These settings go to the driver with the connection; the test only relies on the connection
    // opening with them.
    props.put("lockWaitTime", "5000");
    props.put("readOnlyTxDelay", "1000");
    props.put("minCacheSize", "64");
    url = "jdbc:borland:dslocal:" + file.getPath();
    connection = DriverManager.getConnection(url, props);
  }

  @After
  public void close() throws Exception {
    connection.close();
    assertTrue(connection.isClosed());
  }

  @Test
  public void readOnlyConnectionWithoutTxManager() throws Exception {
    assertTrue(connection.isReadOnly());
    assertFalse(connection.getAutoCommit());
    assertTrue(connection.getMetaData().isReadOnly());
    // setReadOnly(false) is accepted without error, but the connection stays read-only.
    connection.setReadOnly(false);
    assertTrue(connection.isReadOnly());
  }

  @Test
  public void writesOnTheReadOnlyStoreAreRefused() throws Exception {
    Statement statement = connection.createStatement();
    for (String sql : new String[] {"DELETE FROM people WHERE id = 2", "INSERT INTO people (id) VALUES (3)", "DROP TABLE people"}) {
      try {
        statement.executeUpdate(sql);
        fail(sql);
      } catch (SQLException e) {
        // Each statement fails with the store's read-only message, and the count afterwards shows
        // that both rows are still there.
        assertTrue(e.getMessage(), e.getMessage().contains("DataStore is readOnly"));
      }
    }
    ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM people");
    assertTrue(count.next());
    assertEquals(2, count.getInt(1));
  }

  @Test
  public void statementsAndPreparedStatements() throws Exception {
    Statement statement = connection.createStatement();
    assertTrue(statement.execute("SELECT COUNT(*) FROM people"));
    ResultSet count = statement.getResultSet();
    assertTrue(count.next());
    assertEquals(2, count.getInt(1));
    statement.close();

    PreparedStatement query = connection.prepareStatement("SELECT name FROM people WHERE id = ?");
    query.setInt(1, 1);
    ResultSet rows = query.executeQuery();
    assertTrue(rows.next());
    assertEquals("Ann", rows.getString(1));
    // The same prepared statement is run again with a new value; no row has id 3, so next returns
    // false at once.
    query.setInt(1, 3);
    assertFalse(query.executeQuery().next());
    query.close();
  }

  /**
   * Moves to the first row and returns its first column, leaving the result set open.
   */
  private static String firstName(PreparedStatement query) throws SQLException {
    ResultSet rows = query.executeQuery();
    assertTrue(rows.next());
    return rows.getString(1);
  }

  /**
   * J83: connections of one store close in any order, and the statements of the others read on,
   * whether the one closing opened the file (the first) or joined the table last.
   */
  @Test
  public void connectionsCloseInAnyOrder() throws Exception {
    Connection second = DriverManager.getConnection(url, props);
    Connection third = DriverManager.getConnection(url, props);
    String sql = "SELECT name FROM people WHERE id = 1";
    PreparedStatement first = connection.prepareStatement(sql);
    PreparedStatement other = second.prepareStatement(sql);
    assertEquals("Ann", firstName(first));
    assertEquals("Ann", firstName(other));
    assertEquals("Ann", firstName(third.prepareStatement(sql)));
    // Closing the third connection and then the first must not stop statements on the connections
    // still open, so each close is followed by a read on another connection.
    third.close();
    assertEquals("Ann", firstName(first));
    // This is the fixture connection, and the close in @After runs on it again, so a second close
    // must not throw.
    connection.close();
    assertEquals("Ann", firstName(other));
    second.close();
  }

  @Test
  public void resultSetsByIndexAndNameWithNullsBlobsAndMetaData() throws Exception {
    ResultSet rows = connection.createStatement().executeQuery("SELECT id, name, photo FROM people ORDER BY id");
    ResultSetMetaData meta = rows.getMetaData();
    assertEquals(3, meta.getColumnCount());
    // Column names come back in upper case, and the lookups by name below, such as NAME and photo,
    // do not depend on case.
    assertEquals("NAME", meta.getColumnName(2));
    assertEquals(Types.INTEGER, meta.getColumnType(1));
    assertEquals(Types.VARCHAR, meta.getColumnType(2));
    assertTrue(rows.next());
    assertEquals(1, rows.getInt(1));
    assertEquals("Ann", rows.getString("NAME"));
    assertArrayEquals(new byte[] {1, 2, 3}, rows.getBytes(3));
    // The same binary column can also be read as a stream; its first byte is 1.
    InputStream photo = rows.getBinaryStream("photo");
    assertEquals(1, photo.read());
    assertTrue(rows.next());
    // getString on an INTEGER column converts the value, so id 2 reads as the text 2.
    assertEquals("2", rows.getString("id"));
    assertNull(rows.getString(2));
    // wasNull refers to the last column read, here name, which is null in the second row.
    assertTrue(rows.wasNull());
    assertFalse(rows.next());
    rows.close();
  }

  @Test
  public void databaseMetaData() throws Exception {
    DatabaseMetaData meta = connection.getMetaData();
    ResultSet tables = meta.getTables(null, null, "%", null);
    assertTrue(tables.next());
    assertEquals("PEOPLE", tables.getString("TABLE_NAME"));
    assertFalse(tables.next());
    ResultSet columns = meta.getColumns(null, null, "PEOPLE", "%");
    StringBuilder names = new StringBuilder();
    while (columns.next()) {
      names.append(columns.getString("COLUMN_NAME")).append(':').append(columns.getInt("DATA_TYPE")).append(' ');
    }
    // The numbers are java.sql.Types codes, 4 INTEGER, 12 VARCHAR and -2 BINARY, so the
    // INPUTSTREAM column reports as BINARY.
    assertEquals("ID:4 NAME:12 PHOTO:-2 ", names.toString());
    ResultSet keys = meta.getPrimaryKeys(null, null, "PEOPLE");
    assertTrue(keys.next());
    assertEquals("ID", keys.getString("COLUMN_NAME"));
    ResultSet indexes = meta.getIndexInfo(null, null, "PEOPLE", false, false);
    assertTrue(indexes.next());
    assertEquals("ID", indexes.getString("COLUMN_NAME"));
    ResultSet types = meta.getTypeInfo();
    int count = 0;
    while (types.next()) {
      count++;
    }
    assertEquals(13, count);
    ResultSet tableTypes = meta.getTableTypes();
    assertTrue(tableTypes.next());
    assertEquals("TABLE", tableTypes.getString(1));
  }

  @Test
  public void indexInfoListsEveryIndex() throws Exception {
    ResultSet indexes = connection.getMetaData().getIndexInfo(null, null, "PEOPLE", false, false);
    StringBuilder text = new StringBuilder();
    while (indexes.next()) {
      text.append(indexes.getString("INDEX_NAME")).append(':').append(indexes.getShort("NON_UNIQUE")).append(':')
          .append(indexes.getString("COLUMN_NAME")).append(':').append(indexes.getString("ASC_OR_DESC")).append(' ');
    }
    // The primary key index has no name in the SQL and shows as <UNNAMED>[1], unique (NON_UNIQUE
    // 0) and ascending, while by_name is non-unique and descending, as it was created.
    assertEquals("<UNNAMED>[1]:0:ID:A BY_NAME:1:NAME:D ", text.toString());
  }
}
