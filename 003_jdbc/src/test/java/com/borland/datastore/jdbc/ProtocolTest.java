/*
 * Drives the remote protocol directly through RConnection against one embedded server that runs
 * for the whole class. It covers connecting and refusals, the statement lifecycle, batched results
 * and large binary values, conversion of every column kind in both directions, transaction
 * commands sent as raw bytes, and metadata. The store is built once: the people table is extended
 * to 300 rows, one with a 50000-byte photo, and a kinds table holds one row of every value in
 * KINDS plus a row that is null except for i.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.sql.QueryEngine;
import com.borland.datastore.sql.State;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J77-J81: the server protocol, through RConnection against an embedded DataStoreServer. The
 * store has no TxManager, so connections are read-only; its tables are made by the query engine
 * on the store opened standalone.
 */
public class ProtocolTest {
  private static DataStoreServer server;
  private static File file;
  /**
   * Filled in serve with i * 7 cut to a byte, so the bytes vary and a value read back out of order
   * or cut short fails the array comparison.
   */
  static final byte[] BIG = new byte[50000];
  private static final Timestamp STAMP = new Timestamp(1234567890123L);
  /** A row of kinds (i, s, l, d, f, n, b, v, dt, tm, ts), as getObject returns it. */
  private static final Object[] KINDS = {1, (short) -3, -1234567890123L, -2.5, 1.25f, new BigDecimal("-12.34"),
      true, "h\u00e9llo", Date.valueOf("2001-02-03"), Time.valueOf("04:05:06"), STAMP};

  @BeforeClass
  public static void serve() throws Exception {
    for (int i = 0; i < BIG.length; i++) {
      BIG[i] = (byte) (i * 7);
    }
    // Set before the store is built, so the stored value and the value compared later both carry
    // full nanosecond precision, not only the milliseconds from the constructor.
    STAMP.setNanos(123456789);
    file = createStore("remote");
    server = DataStoreServerTest.startServer();
  }

  @AfterClass
  public static void stop() throws Exception {
    server.shutdown();
    server.join(5000);
  }

  /** Each test starts once the server's connection threads of the one before have closed their stores. */
  @After
  public void drain() throws Exception {
    // Sized beyond activeCount because threads may start between the count and enumerate, and
    // enumerate silently drops threads that do not fit.
    Thread[] threads = new Thread[Thread.activeCount() + 8];
    // enumerate returns how many slots it filled, so the loop visits only those, joining each
    // server connection thread for up to 5 seconds.
    for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
      if (threads[i] instanceof ServerConnection) {
        threads[i].join(5000);
      }
    }
  }

  /** people (DataStoreDriverTest.createPeople) with rows 3..300, 300 with a 50000-byte photo, and kinds. */
  static File createStore(String name) throws Exception {
    File file = DataStoreDriverTest.createPeople(name);
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    store.open();
    try {
      QueryEngine engine = new QueryEngine(store);
      State insert = parse(engine, "INSERT INTO people VALUES (?, ?, ?)");
      // Ids continue from the two rows of createPeople, so the table holds ids 1 to 300 without
      // gaps, which resultsAndBlobs counts on.
      for (int id = 3; id <= 300; id++) {
        QueryEngine.setParameter(insert, 1, id);
        QueryEngine.setParameter(insert, 2, "name " + id);
        QueryEngine.setParameter(insert, 3, id == 300 ? BIG : new byte[] {(byte) id});
        engine.execute(insert);
      }
      engine.execute(parse(engine, "CREATE TABLE kinds (i INT, s SMALLINT, l LONG, d DOUBLE, f FLOAT, n NUMERIC(10,2),"
          + " b BOOLEAN, v VARCHAR(20), dt DATE, tm TIME, ts TIMESTAMP)"));
      insert = parse(engine, "INSERT INTO kinds VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
      for (int i = 0; i < KINDS.length; i++) {
        QueryEngine.setParameter(insert, i + 1, KINDS[i]);
      }
      engine.execute(insert);
      // The second kinds row sets only i = 2 and leaves the other ten columns null for the
      // getObject null checks.
      engine.execute(parse(engine, "INSERT INTO kinds (i) VALUES (2)"));
    } finally {
      store.shutdown();
    }
    return file;
  }

  private static State parse(QueryEngine engine, String sql) throws Exception {
    State state = new State();
    state.sql = sql;
    engine.parse(state);
    return state;
  }

  static Properties props(int port) {
    Properties props = DataStoreDriverTest.readOnly();
    props.put("port", "" + port);
    return props;
  }

  private static RConnection connect(String path, Properties props) throws SQLException {
    RConnection connection = new RConnection();
    try {
      // Takes only the //host/path part, without the jdbc: prefix that DriverManager URLs carry.
      connection.connect("//localhost/" + path, props);
    } catch (SQLException e) {
      // A failed connect can leave the stream open, so it is closed here before the error is
      // rethrown.
      if (connection.getStream() != null) {
        connection.getStream().close();
      }
      throw e;
    }
    return connection;
  }

  private static RConnection connect() throws SQLException {
    return connect(file.getPath(), props(server.getPort()));
  }

  private static void assertRefused(String state, String message, String path, Properties props) {
    try {
      connect(path, props).close();
      fail(path);
    } catch (SQLException e) {
      assertEquals(e.getMessage(), state, e.getSQLState());
      // Only the start of the message is fixed, so the check is made on the prefix.
      assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }
  }

  @Test
  public void connectAndDisconnect() throws Exception {
    Properties props = props(server.getPort());
    props.put("lockWaitTime", "5000");
    props.put("readOnlyTxDelay", "1000");
    RConnection connection = connect(file.getPath(), props);
    assertFalse(connection.isClosed());
    assertEquals(1, server.getServerConnections().size());
    assertEquals("test", ((ServerConnection) server.getServerConnections().get(0)).getUserName());
    connection.close();
    assertTrue(connection.isClosed());
    // The server drops the connection on its own thread after the client closes, so the count is
    // polled for up to 5 seconds.
    for (int i = 0; i < 50 && server.getServerConnections().size() > 0; i++) {
      Thread.sleep(100);
    }
    assertEquals(0, server.getServerConnections().size());
  }

  @Test
  public void missingWritableAndUnservedConnectionsAreRefused() throws Exception {
    // A missing file gives 07001, the same state as over the local driver.
    assertRefused("07001", "Cannot connect: ", file.getPath() + ".missing", props(server.getPort()));
    Properties writable = DataStoreDriverTest.user();
    writable.put("port", "" + server.getPort());
    assertRefused("IM010", "Connection refused: a writable connection needs a DataStore with a TxManager",
        DataStoreDriverTest.createStore("writable", false).getPath(), writable);
    int port = DataStoreServerTest.freePort();
    // A port taken from freePort with no server listening gives IM011, and the message names the
    // host and the port.
    assertRefused("IM011", "Cannot connect to server localhost on port " + port, file.getPath(), props(port));
  }

  @Test
  public void statementLifecycle() throws Exception {
    RConnection connection = connect();
    PreparedStatement query = connection.prepareStatement("SELECT name FROM people WHERE id = ? OR name = ?");
    query.setInt(1, 1);
    query.setString(2, "name 7");
    ResultSet rows = query.executeQuery();
    assertTrue(rows.next());
    assertEquals("Ann", rows.getString(1));
    assertTrue(rows.next());
    assertEquals("name 7", rows.getString(1));
    assertFalse(rows.next());
    // clearParameters drops both values, so the statement cannot run until they are set again.
    query.clearParameters();
    try {
      query.executeQuery();
      fail();
    } catch (SQLException e) {
      assertEquals("Parameter value not set", e.getMessage());
    }
    // a string longer than a packet goes in several
    char[] chars = new char[20000];
    Arrays.fill(chars, 'x');
    // A null id and a 20000-character name match no row, but the long parameter still has to reach
    // the server intact.
    query.setNull(1, Types.INTEGER);
    query.setString(2, new String(chars));
    assertFalse(query.executeQuery().next());
    query.close();
    assertTrue(query.isClosed());
    try {
      connection.prepareStatement("SELEKT");
      fail();
    } catch (SQLException e) {
      // Bad SQL already fails at prepareStatement, with 07000 as over the local driver.
      assertEquals("07000", e.getSQLState());
    }
    connection.close();
  }

  @Test
  public void resultsAndBlobs() throws Exception {
    RConnection connection = connect();
    ResultSet rows = connection.createStatement().executeQuery("SELECT id, name, photo FROM people ORDER BY id");
    ResultSetMetaData meta = rows.getMetaData();
    assertEquals(3, meta.getColumnCount());
    assertEquals("NAME", meta.getColumnName(2));
    assertEquals(Types.INTEGER, meta.getColumnType(1));
    assertEquals(2, rows.findColumn("name"));
    try {
      rows.findColumn("nope");
      fail();
    } catch (SQLException e) {
      assertEquals("Column not found: nope", e.getMessage());
    }
    // 300 rows come in three batches
    int n = 0;
    // Reading all 300 rows crosses every batch boundary, and the running count n must equal each
    // id, so a lost or repeated row is caught.
    while (rows.next()) {
      n++;
      assertEquals(n, rows.getInt("ID"));
      if (n == 1) {
        assertArrayEquals(new byte[] {1, 2, 3}, rows.getBytes(3));
      } else if (n == 2) {
        assertNull(rows.getString(2));
        assertTrue(rows.wasNull());
      } else if (n == 300) {
        assertArrayEquals(BIG, rows.getBytes("PHOTO"));
      }
    }
    assertEquals(300, n);
    rows.close();

    rows = connection.createStatement().executeQuery("SELECT * FROM kinds ORDER BY i");
    assertTrue(rows.next());
    for (int i = 0; i < KINDS.length; i++) {
      // equals also compares types, so getObject must return Integer, Short, Long, Double, Float,
      // BigDecimal, Boolean, String, Date, Time and Timestamp, and the BigDecimal needs scale 2,
      // as NUMERIC(10,2) gives.
      assertEquals(KINDS[i], rows.getObject(i + 1));
    }
    assertTrue(rows.next());
    // Starts at 2 because getObject indexes from 1 and column 1 of this row holds i = 2.
    for (int i = 2; i <= KINDS.length; i++) {
      assertNull(rows.getObject(i));
    }
    // Each typed setter is used once, and matching the first row on all ten columns shows that
    // every kind reaches the server and compares equal there.
    PreparedStatement query = connection.prepareStatement("SELECT i FROM kinds WHERE s = ? AND l = ? AND d = ?"
        + " AND f = ? AND n = ? AND b = ? AND v = ? AND dt = ? AND tm = ? AND ts = ?");
    query.setShort(1, (short) -3);
    query.setLong(2, -1234567890123L);
    query.setDouble(3, -2.5);
    query.setFloat(4, 1.25f);
    query.setBigDecimal(5, new BigDecimal("-12.34"));
    query.setBoolean(6, true);
    query.setString(7, "h\u00e9llo");
    query.setDate(8, Date.valueOf("2001-02-03"));
    query.setTime(9, Time.valueOf("04:05:06"));
    query.setTimestamp(10, STAMP);
    rows = query.executeQuery();
    assertTrue(rows.next());
    assertEquals(1, rows.getInt(1));
    query = connection.prepareStatement("SELECT id FROM people WHERE photo = ?");
    // Binary parameters compare by content, and row 1's photo is the bytes 1, 2, 3.
    query.setBytes(1, new byte[] {1, 2, 3});
    rows = query.executeQuery();
    assertTrue(rows.next());
    assertEquals(1, rows.getInt(1));
    connection.close();
  }

  /** Sends a transaction command with an optional boolean and returns the reply's code. */
  private static byte command(Stream stream, int command, Boolean value) throws SQLException {
    // An error reply comes back as an SQLException from this helper; otherwise the reply code is
    // returned, and any value after it, such as a boolean, is left for the caller to read.
    stream.writeByte((byte) command);
    if (value != null) {
      stream.writeBoolean(value);
    }
    stream.checkError();
    return stream.readRawByte();
  }

  @Test
  public void transactionCalls() throws Exception {
    RConnection connection = connect();
    assertFalse(connection.getAutoCommit());
    // On this read-only connection these calls return without error and change nothing that is
    // checked: read-only stays true and the isolation stays SERIALIZABLE.
    connection.setAutoCommit(true);
    connection.commit();
    connection.rollback();
    connection.setReadOnly(false);
    assertTrue(connection.isReadOnly());
    connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    assertEquals(Connection.TRANSACTION_SERIALIZABLE, connection.getTransactionIsolation());

    // the server's side of the calls a read-only connection answers itself
    Stream stream = connection.getStream();
    assertEquals('I', command(stream, 15, null));
    assertFalse(stream.readBoolean());
    // After 15 answered false, sending 14 with true makes the next 15 answer true, so the server
    // keeps that value between commands.
    assertEquals('A', command(stream, 14, true));
    assertEquals('I', command(stream, 15, null));
    assertTrue(stream.readBoolean());
    assertEquals('A', command(stream, 18, null));
    assertEquals('A', command(stream, 19, null));
    assertEquals('J', command(stream, 17, null));
    assertFalse(stream.readBoolean());
    assertEquals('A', command(stream, 16, false));
    // a read-only transaction commits first, which a store without a TxManager refuses
    try {
      command(stream, 16, true);
      fail();
    } catch (SQLException e) {
      assertTrue(e.getMessage(), e.getMessage().endsWith("DataStore is not transactional"));
    }
    try {
      // 22 is a command the server does not handle, and the reply carries the Unknown command
      // text.
      command(stream, 22, null);
      fail();
    } catch (SQLException e) {
      assertEquals("Unknown command", e.getMessage());
    }
    // After the refused commands the connection still works and counts all 300 rows.
    assertEquals(300, count(connection));
    connection.close();
  }

  private static int count(Connection connection) throws SQLException {
    ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM people");
    rows.next();
    return rows.getInt(1);
  }

  @Test
  public void metaData() throws Exception {
    RConnection connection = connect();
    DatabaseMetaData meta = connection.getMetaData();
    // getURL returns the bare file path, without any prefix or host.
    assertEquals(file.getPath(), meta.getURL());
    assertEquals("test", meta.getUserName());
    assertTrue(meta.isReadOnly());
    assertEquals("04.00.0000", meta.getDatabaseProductVersion());
    assertEquals("", meta.getSearchStringEscape());
    assertTrue(meta.getMaxRowSize() > 0);
    ResultSet tables = meta.getTables(null, null, "%", null);
    StringBuilder names = new StringBuilder();
    while (tables.next()) {
      names.append(tables.getString("TABLE_NAME")).append(' ');
    }
    // The expected string fixes the order as well, so the order in which the server lists tables
    // is part of the check.
    assertEquals("KINDS PEOPLE ", names.toString());
    ResultSet columns = meta.getColumns(null, null, "PEOPLE", "%");
    names.setLength(0);
    while (columns.next()) {
      names.append(columns.getString("COLUMN_NAME")).append(':').append(columns.getInt("DATA_TYPE")).append(' ');
    }
    assertEquals("ID:4 NAME:12 PHOTO:-2 ", names.toString());
    ResultSet keys = meta.getPrimaryKeys(null, null, "PEOPLE");
    assertTrue(keys.next());
    assertEquals("ID", keys.getString("COLUMN_NAME"));
    ResultSet indexes = meta.getIndexInfo(null, null, "PEOPLE", false, false);
    assertTrue(indexes.next());
    assertEquals("ID", indexes.getString("COLUMN_NAME"));
    ResultSet types = meta.getTypeInfo();
    int n = 0;
    while (types.next()) {
      n++;
    }
    assertEquals(13, n);
    ResultSet tableTypes = meta.getTableTypes();
    assertTrue(tableTypes.next());
    assertEquals("TABLE", tableTypes.getString(1));
    // people has a primary key, so a best row identifier is found for it.
    assertTrue(meta.getBestRowIdentifier(null, null, "PEOPLE", 0, true).next());
    connection.close();
  }
}
