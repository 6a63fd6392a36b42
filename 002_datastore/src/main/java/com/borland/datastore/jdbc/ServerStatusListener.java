package com.borland.datastore.jdbc;

import java.util.EventListener;

/**
 * Receives the status messages of a DataStoreServer: server errors, connect errors, connects and
 * disconnects (see ServerStatusEvent.getStatusCode).
 */
public interface ServerStatusListener extends EventListener {
  void serverStatusMessage(ServerStatusEvent event);
}
