/*
 * Runs a TCP listener thread for remote JDBC clients. start() launches run(), which opens a
 * ServerSocket on port (2508 unless setPort was called first) and passes each accepted socket,
 * with tempDir, to a new ServerConnection. The connections vector is both the registry of live
 * connections and the monitor start() waits on until the socket is open or opening has failed.
 * shutdown() sets a volatile flag that the accept loop checks between two-second timeouts, after
 * which every registered connection is closed. Status events reach listeners only when the
 * matching reportFlags bit is set.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class DataStoreServer extends Thread implements Designable {
  public void setPort(int port) {
    this.port = port;
  }

  public int getPort() {
    return this.port;
  }

  public final void removeServerStatusListener(ServerStatusListener listener) {
    this.listeners = EventMulticaster.remove(this.listeners, listener);
  }

  public final void addServerStatusListener(ServerStatusListener listener) {
    this.listeners = EventMulticaster.add(this.listeners, listener);
  }

  public final void setReportConnectError(boolean report) {
    this.setReportFlag(2, report);
  }

  public final boolean isReportConnectError() {
    return (this.reportFlags & 2) != 0;
  }

  public final void setReportServerError(boolean report) {
    this.setReportFlag(1, report);
  }

  public final boolean isReportServerError() {
    return (this.reportFlags & 1) != 0;
  }

  public final void setReportConnect(boolean report) {
    this.setReportFlag(4, report);
  }

  public final boolean isReportConnect() {
    return (this.reportFlags & 4) != 0;
  }

  /**
   * reportFlags bits are 1 for server errors, 2 for connect errors and 4 for connect and
   * disconnect events; enabling 4 on the default of 1 gives 5.
   */
  private final void setReportFlag(int flag, boolean enabled) {
    if (enabled) {
      this.reportFlags |= flag;
    } else {
      this.reportFlags &= ~flag;
    }

  }

  public final Vector getServerConnections() {
    // Returns a shallow copy, so callers can iterate over it while connections are added or
    // removed.
    return (Vector)this.connections.clone();
  }

  public final void closeConnections() {
    // Closes element 0 until the vector is empty, so each close must take its connection out of
    // the vector (removeConnection does this) or the loop never ends.
    while (this.connections.size() > 0) {
      ((ServerConnection)this.connections.elementAt(0)).close();
    }

  }

  public DataStoreServer() {
    this.reportFlags = 1;
    this.connections = new Vector();
  }

  public synchronized void start() {
    Vector lock = this.connections;
    // super.start() runs inside the lock, so run() cannot notify before this thread is waiting:
    // run() needs the same lock, and wait() releases it.
    synchronized (lock) {
      super.start();
      try {
        // wait until run() has opened the server socket
        this.connections.wait();
      } catch (InterruptedException e) {
        ;
      }

    }
  }

  public void run() {
    try {
      this.serverSocket = new ServerSocket(this.port);
      // The two-second accept timeout lets the loop see shutdownRequested; each timeout surfaces
      // as an InterruptedIOException and is ignored.
      this.serverSocket.setSoTimeout(2000);
      Vector lock = this.connections;
      synchronized (lock) {
        this.connections.notifyAll();
      }

      while (!this.shutdownRequested) {
        try {
          Socket socket = this.serverSocket.accept();
          new ServerConnection(new Stream(socket), this, this.tempDir);
        } catch (InterruptedIOException e) {
          ;
        }
      }

      this.serverSocket.close();
      this.closeConnections();
    } catch (Throwable e) {
      this.reportStatus(1, (ServerConnection)null, e);
      if (this.serverSocket != null) {
        try {
          this.serverSocket.close();
        } catch (IOException closeError) {
          ;
        }
      }
      this.closeConnections();
      // start() waits for the socket even when it could not be opened
      synchronized (this.connections) {
        this.connections.notifyAll();
      }
    }

  }

  final void reportConnected(ServerConnection connection) {
    if (this.listeners != null && this.isReportConnect()) {
      this.listeners.dispatch(new ServerStatusEvent(4, connection, (Throwable)null));
    }

  }

  final void removeConnection(ServerConnection connection) {
    this.connections.removeElement(connection);
    if (this.listeners != null && this.isReportConnect()) {
      this.listeners.dispatch(new ServerStatusEvent(5, connection, (Throwable)null));
    }

  }

  final void reportStatus(int status, ServerConnection connection, Throwable error) {
    // status doubles as the flag bit, so under the default flags status 1 is dispatched and status
    // 2 is not.
    if (this.listeners != null && (this.reportFlags & status) != 0) {
      this.listeners.dispatch(new ServerStatusEvent(status, connection, error));
    }

  }

  final void addConnection(ServerConnection connection) {
    this.connections.addElement(connection);
  }

  public final void shutdown() {
    this.shutdownRequested = true;
  }

  public String getTempDir() {
    return this.tempDir;
  }

  public void setTempDir(String tempDir) {
    this.tempDir = tempDir;
  }

  private EventMulticaster listeners;
  private int reportFlags;
  private Vector connections;
  private int port = DEFAULT_PORT;
  private volatile boolean shutdownRequested;
  private ServerSocket serverSocket;
  private String tempDir;
  public static final int DEFAULT_PORT = 2508;
}
