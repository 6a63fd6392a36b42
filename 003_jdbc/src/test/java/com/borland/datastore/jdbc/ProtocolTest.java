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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** J77-J81: the server protocol, through RConnection against an embedded DataStoreServer. */
public class ProtocolTest {
  private DataStoreServer server;
  private File file;

  @Before
  public void setUp() throws Exception {
    server = DataStoreServerTest.startServer();
    file = DataStoreDriverTest.createStore("remote", true);
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
    server.join(5000);
  }

  private RConnection connect(String path) throws SQLException {
    Properties props = DataStoreDriverTest.user();
    props.put("port", "" + server.getPort());
    RConnection connection = new RConnection();
    connection.connect("//localhost/" + path, props);
    return connection;
  }

  private static int count(Connection connection) throws SQLException {
    ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM people");
    rows.next();
    return rows.getInt(1);
  }

  @Test
  public void connectAndDisconnect() throws Exception {
    RConnection connection = connect(file.getPath());
    assertFalse(connection.isClosed());
    connection.close();
    assertTrue(connection.isClosed());
    try {
      connect(file.getPath() + ".missing");
      fail();
    } catch (SQLException e) {
      assertEquals("07001", e.getSQLState());
    }
  }

  @Test
  public void statementLifecycle() throws Exception {
    RConnection connection = connect(file.getPath());
    LocalJdbcTest.fill(connection);
    PreparedStatement update = connection.prepareStatement("UPDATE people SET name = ? WHERE id = ?");
    update.setString(1, "Bob");
    update.setInt(2, 2);
    assertEquals(1, update.executeUpdate());
    update.clearParameters();
    update.close();
    ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM people WHERE id = 2");
    assertTrue(rows.next());
    assertEquals("Bob", rows.getString(1));
    try {
      connection.prepareStatement("SELEKT");
      fail();
    } catch (SQLException e) {
      assertEquals("07000", e.getSQLState());
    }
    connection.close();
  }

  @Test
  public void resultsAndBlobs() throws Exception {
    RConnection connection = connect(file.getPath());
    LocalJdbcTest.fill(connection);
    byte[] big = new byte[50000];
    for (int i = 0; i < big.length; i++) {
      big[i] = (byte) i;
    }
    PreparedStatement insert = connection.prepareStatement("INSERT INTO people VALUES (?, ?, ?)");
    for (int id = 3; id <= 300; id++) {
      insert.setInt(1, id);
      insert.setString(2, "name " + id);
      insert.setBytes(3, id == 300 ? big : new byte[] {(byte) id});
      insert.executeUpdate();
    }
    ResultSet rows = connection.createStatement().executeQuery("SELECT id, name, photo FROM people ORDER BY id");
    ResultSetMetaData meta = rows.getMetaData();
    assertEquals(3, meta.getColumnCount());
    assertTrue(meta.getColumnName(2).equalsIgnoreCase("name"));
    assertEquals(2, rows.findColumn("NAME"));
    int n = 0;
    while (rows.next()) {
      n++;
      assertEquals(n, rows.getInt("id"));
      if (n == 2) {
        assertNull(rows.getString(2));
      }
    }
    assertEquals(300, n);
    rows = connection.createStatement().executeQuery("SELECT photo FROM people WHERE id = 300");
    assertTrue(rows.next());
    InputStream blob = rows.getBinaryStream(1);
    byte[] read = new byte[big.length];
    int done = 0;
    for (int c; done < read.length && (c = blob.read(read, done, read.length - done)) > 0; ) {
      done += c;
    }
    assertArrayEquals(big, read);
    rows.close();
    connection.close();
  }

  @Test
  public void transactionCalls() throws Exception {
    RConnection connection = connect(file.getPath());
    LocalJdbcTest.fill(connection);
    assertTrue(connection.getAutoCommit());
    connection.setAutoCommit(false);
    assertFalse(connection.getAutoCommit());
    connection.createStatement().executeUpdate("DELETE FROM people");
    connection.rollback();
    assertEquals(2, count(connection));
    connection.createStatement().executeUpdate("DELETE FROM people WHERE id = 1");
    connection.commit();
    assertEquals(1, count(connection));
    connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());
    connection.setReadOnly(true);
    assertTrue(connection.isReadOnly());
    connection.close();
  }

  @Test
  public void metaData() throws Exception {
    RConnection connection = connect(file.getPath());
    LocalJdbcTest.fill(connection);
    DatabaseMetaData meta = connection.getMetaData();
    assertTrue(meta.getURL().endsWith(file.getName()));
    assertEquals("test", meta.getUserName());
    assertFalse(meta.isReadOnly());
    assertTrue(meta.getDatabaseProductVersion().length() > 0);
    ResultSet tables = meta.getTables(null, null, "%", null);
    assertTrue(tables.next());
    String table = tables.getString("TABLE_NAME");
    assertFalse(tables.next());
    ResultSet columns = meta.getColumns(null, null, table, "%");
    assertTrue(columns.next());
    assertTrue(columns.getString("COLUMN_NAME").equalsIgnoreCase("id"));
    ResultSet keys = meta.getPrimaryKeys(null, null, table);
    assertTrue(keys.next());
    ResultSet types = meta.getTypeInfo();
    int n = 0;
    while (types.next()) {
      n++;
    }
    assertEquals(13, n);
    assertTrue(meta.getIndexInfo(null, null, table, true, false).next());
    assertTrue(meta.getTableTypes().next());
    assertTrue(meta.getBestRowIdentifier(null, null, table, 0, true).next());
    connection.close();
  }
}
