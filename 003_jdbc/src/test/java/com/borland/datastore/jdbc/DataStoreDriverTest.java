package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.TxManager;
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
    File file = File.createTempFile(name, ".jds");
    file.delete();
    file.deleteOnExit();
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    if (tx) {
      store.setTxManager(new TxManager());
    }
    store.create();
    store.shutdown();
    return file;
  }

  static Properties user() {
    Properties props = new Properties();
    props.put("user", "test");
    return props;
  }

  private static void assertState(String state, String url, Properties props) {
    try {
      DriverManager.getConnection(url, props).close();
      fail(url);
    } catch (SQLException e) {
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
    assertState("IM004", "jdbc:borland:dsremote:host", user());
  }

  @Test
  public void missingFileGivesConnectError() {
    new DataStoreDriver();
    assertState("07001", "jdbc:borland:dslocal:" + new File("no-such-dir", "missing.jds").getAbsolutePath(), user());
  }

  @Test
  public void badSqlGivesPrepareError() throws Exception {
    File file = createStore("badsql", true);
    Connection connection = DriverManager.getConnection("jdbc:borland:dslocal:" + file.getPath(), user());
    try {
      connection.createStatement().executeQuery("SELEKT * FROM nowhere");
      fail();
    } catch (SQLException e) {
      assertEquals("07000", e.getSQLState());
    } finally {
      connection.close();
    }
    assertTrue(connection.isClosed());
  }
}
