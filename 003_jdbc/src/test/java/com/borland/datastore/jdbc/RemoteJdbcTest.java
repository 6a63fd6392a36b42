package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.Test;

/** J94: remote JDBC through DriverManager and an embedded server, read-only on a store without a TxManager. */
public class RemoteJdbcTest {
  @Test
  public void remoteThroughDriverManager() throws Exception {
    File file = DataStoreDriverTest.createPeople("dsremote");
    DataStoreServer server = DataStoreServerTest.startServer();
    try {
      Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
      Connection connection = DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + file.getPath(),
          ProtocolTest.props(server.getPort()));
      assertTrue(connection instanceof RConnection);
      PreparedStatement query = connection.prepareStatement("SELECT name, photo FROM people WHERE id = ?");
      query.setInt(1, 1);
      ResultSet rows = query.executeQuery();
      assertTrue(rows.next());
      assertEquals("Ann", rows.getString("NAME"));
      InputStream photo = rows.getBinaryStream(2);
      byte[] bytes = new byte[3];
      assertEquals(3, photo.read(bytes));
      assertArrayEquals(new byte[] {1, 2, 3}, bytes);
      assertFalse(rows.next());
      DatabaseMetaData meta = connection.getMetaData();
      ResultSet tables = meta.getTables(null, null, "%", null);
      assertTrue(tables.next());
      assertEquals("PEOPLE", tables.getString("TABLE_NAME"));
      ResultSet indexes = meta.getIndexInfo(null, null, "PEOPLE", false, false);
      assertTrue(indexes.next());
      connection.close();
      assertTrue(connection.isClosed());
    } finally {
      server.shutdown();
      server.join(5000);
    }
  }
}
