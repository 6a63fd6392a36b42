/*
 * Runs a DataStoreServer inside the test JVM on a free port and checks its status events, its
 * connection list and the handshake bytes it sends, and that a second server on a port already in
 * use stops by itself. The freePort and startServer helpers give other tests a running server,
 * which those tests must shut down and join.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import org.junit.Test;

/** J76: a DataStoreServer embedded in a program. */
public class DataStoreServerTest {
  static int freePort() throws Exception {
    // Port 0 lets the system pick a free port; closing the socket releases it for the server,
    // though another process could take it in between.
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** A running server on a free port; the caller shuts it down. */
  static DataStoreServer startServer() throws Exception {
    DataStoreServer server = new DataStoreServer();
    server.setPort(freePort());
    server.start();
    return server;
  }

  @Test
  public void embedStartAcceptAndShutdown() throws Exception {
    final Vector<ServerStatusEvent> events = new Vector<ServerStatusEvent>();
    DataStoreServer server = new DataStoreServer();
    server.setPort(freePort());
    // Reporting of connects is toggled to check that changing it leaves the reporting of server
    // errors on.
    server.setReportConnect(true);
    server.setReportConnect(false);
    assertTrue(server.isReportServerError());
    server.setReportConnect(true);
    server.addServerStatusListener(new ServerStatusListener() {
      public void serverStatusMessage(ServerStatusEvent event) {
        events.add(event);
      }
    });
    server.start();
    assertTrue(server.isAlive());

    Socket socket = new Socket("localhost", server.getPort());
    // the handshake: packet marker, length 13, the 4 handshake bytes and protocol version 1
    DataInputStream in = new DataInputStream(socket.getInputStream());
    // Each value read here has to match exactly, so a change to the packet layout or the protocol
    // version fails this test.
    assertEquals(0xB7, in.readUnsignedByte());
    assertEquals(13, in.readInt());
    assertEquals(0xB3D80FF1, in.readInt());
    assertEquals(1, in.readInt());
    assertEquals(1, server.getServerConnections().size());
    socket.close();
    // Polls every 100 ms for up to 5 seconds until the connection list is empty and the last event
    // carries status code 5, because the server notices the closed socket on its own thread.
    for (int i = 0; i < 50 && (server.getServerConnections().size() > 0 || events.isEmpty() || events.lastElement().getStatusCode() != 5); i++) {
      Thread.sleep(100);
    }
    assertEquals(0, server.getServerConnections().size());
    assertEquals(5, events.lastElement().getStatusCode());

    // a second server on the same port reports the failure and stops
    DataStoreServer second = new DataStoreServer();
    second.setPort(server.getPort());
    second.addServerStatusListener(new ServerStatusListener() {
      public void serverStatusMessage(ServerStatusEvent event) {
        events.add(event);
      }
    });
    second.start();
    // The second server fails to bind and its thread ends, so the join returns well before 5000 ms
    // and the last event has status code 1.
    second.join(5000);
    assertFalse(second.isAlive());
    assertEquals(1, events.lastElement().getStatusCode());

    server.shutdown();
    server.join(5000);
    assertFalse(server.isAlive());
  }
}
