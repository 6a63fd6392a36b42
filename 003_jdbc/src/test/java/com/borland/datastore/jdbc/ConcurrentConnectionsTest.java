/*
 * Checks that many threads, each on its own connection to one store, can query at the same time
 * and all read the expected rows, first over the local URL and then through an embedded server. A
 * four-row table is built once through the query engine, and then the same pool of 32 clients runs
 * against each URL. Each client keeps its first mismatch or exception in a string, and the main
 * thread joins them all and compares the concatenation with the empty string, so every failure
 * shows in one assertion.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.borland.datastore.DataStore;
import com.borland.datastore.sql.QueryEngine;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import org.junit.Test;

/**
 * J83, J93, J94: connections of one store used at once, each client in its own thread with its own
 * connection, as the server serves them; each closes its connection when it is done.
 */
public class ConcurrentConnectionsTest {
  @Test
  public void twoLocalAndTwoRemoteClientsQueryAtOnce() throws Exception {
    // Made without a TxManager, so every connection below must be read-only, which the readOnly
    // properties ask for.
    File file = DataStoreDriverTest.createStore("books", false);
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    store.open();
    QueryEngine engine = new QueryEngine(store);
    DataStoreDriverTest.run(engine, "CREATE TABLE books (title VARCHAR(40), author VARCHAR(40))");
    // Title and author alternate, so the loop steps by two and binds each pair to the two
    // placeholders.
    String[] books = {"Emma", "Austen", "Ulysses", "Joyce", "Persuasion", "Austen", "Dubliners", "Joyce"};
    for (int i = 0; i < books.length; i += 2) {
      DataStoreDriverTest.run(engine, "INSERT INTO books VALUES (?, ?)", books[i], books[i + 1]);
    }
    store.shutdown();
    new DataStoreDriver();
    assertClientsAgree("jdbc:borland:dslocal:" + file.getPath(), DataStoreDriverTest.readOnly());
    DataStoreServer server = DataStoreServerTest.startServer();
    try {
      // The remote pass opens the same file through the server, and the server's port travels in
      // the properties built by ProtocolTest.props.
      assertClientsAgree("jdbc:borland:dsremote://localhost/" + file.getPath(), ProtocolTest.props(server.getPort()));
    } finally {
      // Shut down and joined in finally so a failed assertion does not leave the server thread
      // running; the join waits at most 5000 ms.
      server.shutdown();
      server.join(5000);
    }
  }

  /**
   * Half of 32 clients read Austen's titles in table order, the others Joyce's sorted, each preparing,
   * running and closing a statement 300 times, so that statements close while others run.
   */
  private static void assertClientsAgree(String url, Properties props) throws Exception {
    Client[] clients = new Client[32];
    for (int i = 0; i < clients.length; i++) {
      clients[i] = i % 2 == 0
          ? new Client(url, props, "SELECT title FROM books WHERE author = ?", "Austen", "Emma;Persuasion;")
          : new Client(url, props, "SELECT title FROM books WHERE author = ? ORDER BY title", "Joyce",
              "Dubliners;Ulysses;");
      // Daemon threads keep a client that hangs from keeping the JVM alive after the test has
      // failed.
      clients[i].setDaemon(true);
      clients[i].start();
    }
    // One 60-second deadline covers all 32 joins, so each join waits only for the time left, and
    // at least 1 ms because join(0) would wait forever.
    long end = System.currentTimeMillis() + 60000;
    String failures = "";
    for (int i = 0; i < clients.length; i++) {
      clients[i].join(Math.max(1, end - System.currentTimeMillis()));
      assertFalse(url, clients[i].isAlive());
      failures += clients[i].failure;
    }
    assertEquals(url, "", failures);
  }

  private static class Client extends Thread {
    private final String url, sql, author, titles;
    private final Properties props;
    String failure = "";

    Client(String url, Properties props, String sql, String author, String titles) {
      this.url = url;
      this.props = props;
      this.sql = sql;
      this.author = author;
      this.titles = titles;
    }

    public void run() {
      try {
        Connection connection = DriverManager.getConnection(url, props);
        // The loop stops once failure is non-empty, so the first wrong run is the one reported.
        for (int i = 0; i < 300 && failure.length() == 0; i++) {
          PreparedStatement query = connection.prepareStatement(sql);
          query.setString(1, author);
          ResultSet rows = query.executeQuery();
          String read = "";
          while (rows.next()) {
            // Each title is followed by a semicolon, so two rows give a string such as
            // Dubliners;Ulysses;, and the unsorted query must return the rows in table order to
            // match.
            read += rows.getString(1) + ";";
          }
          rows.close();
          query.close();
          if (!read.equals(titles)) {
            failure = author + " read " + read + " in run " + i + " ";
          }
        }
        connection.close();
      } catch (Exception e) {
        // Any exception, including a failed connect, ends this client and is reported with its
        // author.
        failure = author + ": " + e + " ";
      }
    }
  }
}
