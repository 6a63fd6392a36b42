package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import org.junit.Test;

/** J94: remote JDBC through DriverManager and an embedded server. */
public class RemoteJdbcTest {
  @Test
  public void remoteThroughDriverManager() throws Exception {
    DataStoreServer server = DataStoreServerTest.startServer();
    try {
      File file = DataStoreDriverTest.createStore("dsremote", true);
      new DataStoreDriver();
      Properties props = DataStoreDriverTest.user();
      props.put("port", "" + server.getPort());
      Connection connection = DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + file.getPath(), props);
      assertTrue(connection instanceof RConnection);
      LocalJdbcTest.fill(connection);
      ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM people WHERE id = 1");
      assertTrue(rows.next());
      assertEquals("Ann", rows.getString("name"));
      connection.close();
    } finally {
      server.shutdown();
      server.join(5000);
    }
  }
}
