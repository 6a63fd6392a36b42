/*
 * Tests which URLs the driver accepts and which SQLSTATE each connect or prepare failure carries,
 * and provides store-building and property helpers that the other test classes reuse. Stores are
 * created in the temp directory and filled through the query engine while opened directly, then
 * shut down before any JDBC connection opens them.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.TxManager;
import com.borland.datastore.sql.QueryEngine;
import com.borland.datastore.sql.State;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import org.junit.Test;

/** The driver's URLs and the SQL states of its errors. */
public class DataStoreDriverTest {
  /** A new empty store file (transactional when tx) in the temp directory. */
  static File createStore(String name, boolean tx) throws Exception {
    // createTempFile only reserves a unique name; the file is deleted so that create() makes a
    // fresh store at that path, and deleteOnExit removes it when the JVM ends.
    File file = File.createTempFile(name, ".jds");
    file.delete();
    file.deleteOnExit();
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    // Only a store with a TxManager accepts writable connections; the tests that use a store
    // without one connect read-only.
    if (tx) {
      store.setTxManager(new TxManager());
    }
    store.create();
    store.shutdown();
    return file;
  }

  /**
   * A store without a TxManager holding people (id, name, photo) with two rows, the second with a
   * null name, made through the query engine on the store opened standalone.
   */
  static File createPeople(String name) throws Exception {
    File file = createStore(name, false);
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    store.open();
    try {
      QueryEngine engine = new QueryEngine(store);
      run(engine, "CREATE TABLE people (id INTEGER, name VARCHAR(40), photo INPUTSTREAM, PRIMARY KEY (id))");
      // The descending index on name is what makes index metadata list BY_NAME with sort order D.
      run(engine, "CREATE INDEX by_name ON people (name DESC)");
      run(engine, "INSERT INTO people VALUES (?, ?, ?)", 1, "Ann", new byte[] {1, 2, 3});
      // The second row names only id and photo, which leaves name null, and its photo is an empty
      // byte array.
      State insert = new State();
      insert.sql = "INSERT INTO people (id, photo) VALUES (?, ?)";
      engine.parse(insert);
      QueryEngine.setParameter(insert, 1, 2);
      QueryEngine.setParameter(insert, 2, new byte[0]);
      engine.execute(insert);
    } finally {
      store.shutdown();
    }
    return file;
  }

  /**
   * Parameters bind by position starting at 1, so parameters[0] goes to the first question mark.
   */
  static void run(QueryEngine engine, String sql, Object... parameters) throws Exception {
    State state = new State();
    state.sql = sql;
    engine.parse(state);
    for (int i = 0; i < parameters.length; i++) {
      QueryEngine.setParameter(state, i + 1, parameters[i]);
    }
    engine.execute(state);
  }

  static Properties user() {
    Properties props = new Properties();
    props.put("user", "test");
    return props;
  }

  static Properties readOnly() {
    Properties props = user();
    props.put("readonly", "true");
    return props;
  }

  private static void assertState(String state, String url, Properties props) {
    try {
      // Closes the connection if it opens, but fail then marks the test failed, because a refusal
      // was expected.
      DriverManager.getConnection(url, props).close();
      fail(url);
    } catch (SQLException e) {
      // The exception's message serves as the assertion label, so a wrong state also shows why the
      // connect failed.
      assertEquals(e.getMessage(), state, e.getSQLState());
    }
  }

  @Test
  public void acceptsBothUrlForms() throws Exception {
    Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
    assertTrue(DriverManager.getDriver("jdbc:borland:dslocal:a.jds") instanceof DataStoreDriver);
    DataStoreDriver driver = new DataStoreDriver();
    assertTrue(driver.acceptsURL("jdbc:borland:dsremote://host/a.jds"));
    assertFalse(driver.acceptsURL("jdbc:odbc:a"));
    assertNull(driver.connect("jdbc:odbc:a", user()));
  }

  @Test
  public void badUrlGivesInvalidUrl() {
    new DataStoreDriver();
    // A remote URL without // before the host is rejected as invalid with IM004.
    assertState("IM004", "jdbc:borland:dsremote:host", user());
  }

  @Test
  public void missingFileGivesConnectError() {
    new DataStoreDriver();
    assertState("07001", "jdbc:borland:dslocal:" + new File("no-such-dir", "missing.jds").getAbsolutePath(), readOnly());
  }

  @Test
  public void writableConnectionWithoutTxManagerIsRefused() throws Exception {
    new DataStoreDriver();
    // Opened with the user property only, without readonly, so the driver is asked for a writable
    // connection on a store that has no TxManager.
    assertState("IM010", "jdbc:borland:dslocal:" + createStore("writable", false).getPath(), user());
  }

  @Test
  public void badSqlGivesPrepareError() throws Exception {
    File file = createPeople("badsql");
    Connection connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), readOnly());
    try {
      connection.createStatement().executeQuery("SELEKT * FROM people");
      fail();
    } catch (SQLException e) {
      assertEquals("07000", e.getSQLState());
      assertTrue(e.getMessage(), e.getMessage().endsWith("SELECT expected, but SELEKT found"));
    } finally {
      connection.close();
    }
    // The close in finally still runs after the failed query, and isClosed confirms the connection
    // ended despite the error.
    assertTrue(connection.isClosed());
  }
}
