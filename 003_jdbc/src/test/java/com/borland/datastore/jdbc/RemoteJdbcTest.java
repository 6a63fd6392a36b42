/*
 * Checks that a dsremote JDBC URL, resolved through DriverManager, gives an RConnection to a store
 * file served by a DataStoreServer started in the test, and that closing it marks it closed. The
 * server is shut down in finally and joined for up to 5 s.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import org.junit.Test;

/** J94: the driver DriverManager finds for a dsremote URL connects through an embedded server. */
public class RemoteJdbcTest {
  @Test
  public void remoteThroughDriverManager() throws Exception {
    File file = DataStoreDriverTest.createPeople("dsremote");
    DataStoreServer server = DataStoreServerTest.startServer();
    try {
      // Loading the driver class runs its static initialiser before DriverManager looks for a
      // driver for the URL.
      Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
      // The server's port travels in the connection properties, not in the URL.
      Connection connection = DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + file.getPath(),
          ProtocolTest.props(server.getPort()));
      assertTrue(connection instanceof RConnection);
      connection.close();
      assertTrue(connection.isClosed());
    } finally {
      server.shutdown();
      server.join(5000);
    }
  }
}
