package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import org.junit.Test;

/** J93: local JDBC through DriverManager. */
public class LocalJdbcTest {
  /** Creates people (id, name, photo) with two rows, the second with a null name. */
  static void fill(Connection connection) throws SQLException {
    connection.createStatement().executeUpdate(
        "CREATE TABLE people (id INTEGER, name VARCHAR(40), photo INPUTSTREAM, PRIMARY KEY (id))");
    PreparedStatement insert = connection.prepareStatement("INSERT INTO people VALUES (?, ?, ?)");
    insert.setInt(1, 1);
    insert.setString(2, "Ann");
    insert.setBytes(3, new byte[] {1, 2, 3});
    assertEquals(1, insert.executeUpdate());
    insert.setInt(1, 2);
    insert.setNull(2, Types.VARCHAR);
    insert.setBytes(3, new byte[0]);
    assertEquals(1, insert.executeUpdate());
    insert.close();
  }

  @Test
  public void statementsResultsAndMetaData() throws Exception {
    File file = DataStoreDriverTest.createStore("local", true);
    new DataStoreDriver();
    Properties props = DataStoreDriverTest.user();
    props.put("lockWaitTime", "5000");
    props.put("minCacheSize", "64");
    Connection connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
    assertTrue(connection.getAutoCommit());
    fill(connection);

    PreparedStatement query = connection.prepareStatement("SELECT id, name, photo FROM people WHERE id >= ? ORDER BY id");
    query.setInt(1, 1);
    ResultSet rows = query.executeQuery();
    assertEquals(3, rows.getMetaData().getColumnCount());
    assertEquals(Types.INTEGER, rows.getMetaData().getColumnType(1));
    assertTrue(rows.next());
    assertEquals(1, rows.getInt(1));
    assertEquals("Ann", rows.getString("NAME"));
    assertArrayEquals(new byte[] {1, 2, 3}, rows.getBytes(3));
    assertTrue(rows.next());
    assertEquals("2", rows.getString("id"));
    assertNull(rows.getString(2));
    assertTrue(rows.wasNull());
    assertFalse(rows.next());
    query.close();

    DatabaseMetaData meta = connection.getMetaData();
    ResultSet tables = meta.getTables(null, null, "%", null);
    assertTrue(tables.next());
    String table = tables.getString("TABLE_NAME");
    assertTrue(table.equalsIgnoreCase("people"));
    ResultSet columns = meta.getColumns(null, null, table, "%");
    int count = 0;
    while (columns.next()) {
      count++;
    }
    assertEquals(3, count);
    ResultSet keys = meta.getPrimaryKeys(null, null, table);
    assertTrue(keys.next());
    assertTrue(keys.getString("COLUMN_NAME").equalsIgnoreCase("id"));
    assertTrue(meta.getIndexInfo(null, null, table, false, false).next());
    ResultSet types = meta.getTypeInfo();
    for (count = 0; types.next(); count++) {
    }
    assertEquals(13, count);
    ResultSet tableTypes = meta.getTableTypes();
    assertTrue(tableTypes.next());
    assertEquals("TABLE", tableTypes.getString(1));
    connection.close();
  }

  @Test
  public void readOnlyWithoutTxManager() throws Exception {
    File file = DataStoreDriverTest.createStore("readonly", false);
    new DataStoreDriver();
    Properties props = DataStoreDriverTest.user();
    props.put("readonly", "true");
    Connection connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), props);
    assertTrue(connection.isReadOnly());
    assertFalse(connection.getAutoCommit());
    assertFalse(connection.getMetaData().getTables(null, null, "%", null).next());
    connection.close();
    try {
      DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), DataStoreDriverTest.user()).close();
      fail("writable connection without a TxManager");
    } catch (SQLException e) {
      assertTrue(e.getSQLState(), e.getSQLState().startsWith("IM") || e.getSQLState().startsWith("07"));
    }
  }
}
