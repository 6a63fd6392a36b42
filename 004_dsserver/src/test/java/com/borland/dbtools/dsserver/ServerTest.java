/*
 * Runs Server.main in a separate JVM built from the current java.home and class path, with its
 * error output merged into standard output. One test creates an empty store and a temp folder,
 * then starts a headless server on a free port. It checks that a read-only remote JDBC connection
 * reports read-only and finds no tables. The other test runs bad options and the help option, each
 * of which ends the process, and compares the exit code and printed text.
 */
package com.borland.dbtools.dsserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.DataStore;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

/** J70 (and the port and temp directory of J71): the server program started from the command line. */
public class ServerTest {
  static int freePort() throws Exception {
    // Binding port 0 lets the system choose an unused port; closing the socket releases it for the
    // server to bind.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** Server.main in a new JVM with the given options. */
  private static Process start(String... options) throws Exception {
    List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-cp", System.getProperty("java.class.path"), Server.class.getName()));
    // Options follow the class name so they reach main as its arguments.
    command.addAll(Arrays.asList(options));
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  /** The whole output of a run that ends by itself, and its exit code. */
  private static String run(String... options) throws Exception {
    Process process = start(options);
    StringBuilder text = new StringBuilder();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // Reading stops at end of stream, when the process closes its output.
    for (String line; (line = out.readLine()) != null; ) {
      text.append(line).append('\n');
    }
    // The result is the exit code, a space, then the output, e.g. "1 Unrecognized option: -x\n".
    return process.waitFor() + " " + text;
  }

  @Test
  public void headlessServerWithPortAndTempDirServesReadOnlyConnections() throws Exception {
    File file = File.createTempFile("served", ".jds");
    // createTempFile only reserves a unique name; the empty file is removed so store.create makes
    // the store there itself.
    file.delete();
    file.deleteOnExit();
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("test");
    store.create();
    store.shutdown();
    // The server's temp folder sits beside the store file, named after it with ".temp".
    File temp = new File(file.getParentFile(), file.getName() + ".temp");
    temp.mkdir();
    temp.deleteOnExit();

    int port = freePort();
    Process server = start("-ui=none", "-p=" + port, "-temp=" + temp.getPath());
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
      // Reading the two banner lines first means the connection is tried only after the server has
      // printed them.
      assertEquals("The DataStore Server is now started without a UI.", out.readLine());
      assertEquals("Use the operating system to stop this process.", out.readLine());
      Class.forName("com.borland.datastore.jdbc.DataStoreDriver");
      Properties props = new Properties();
      props.put("user", "test");
      props.put("readonly", "true");
      props.put("port", "" + port);
      Connection connection = DriverManager.getConnection("jdbc:borland:dsremote://localhost/" + file.getPath(), props);
      assertTrue(connection.getMetaData().isReadOnly());
      // A newly created store has no tables, so the "%" pattern yields an empty result.
      assertFalse(connection.getMetaData().getTables(null, null, "%", null).next());
      connection.close();
    } finally {
      // The headless server doesn't end by itself; waitFor makes sure it is gone before the test
      // returns.
      server.destroy();
      server.waitFor();
    }
  }

  @Test
  public void wrongOptionsGiveTheirMessages() throws Exception {
    assertEquals("1 Unrecognized option: -port=abc\n", run("-port=abc"));
    assertEquals("1 Unrecognized option: -x\n", run("-ui=none", "-x"));
    // A bare argument without a dash is rejected as an option too.
    assertEquals("1 Unrecognized option: 2508\n", run("2508"));
    String usage = run("-?");
    // Help output also ends with exit code 1; the text is passed as the assertion message so a
    // mismatch shows it.
    assertTrue(usage, usage.startsWith("1 DataStore Server, version 3.0\n\nUsage: java com.borland.dbtools.dsserver.Server [options]\n"));
    assertTrue(usage, usage.contains("  -port=<number>  Specifies the port to listen on.\n"));
  }
}
