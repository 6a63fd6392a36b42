package com.borland.datastore.jdbc;

import com.borland.jb.util.DispatchableEvent;

import java.util.EventListener;

/**
 * This event indicates some server status.
 * @see com.borland.datastore.jdbc.DataStoreServer
 */
public class ServerStatusEvent extends DispatchableEvent {

    private int statusCode;

    private Throwable error;

    private ServerConnection serverConnection;

    public void dispatch(EventListener eventlistener) {
        ((ServerStatusListener)eventlistener).serverStatusMessage(this);
    }

    /**
    * Returns the status code for this status message.
    * @return the status code for this status message.
    */
    public final int getStatusCode() {
        return statusCode;
    }

    /**
    * Returns an error that caused the status message to be generated. Note:
    * this value may be <code>null</code>;
    * @return an error that caused the warning status.
    */
    public final Throwable getError() {
        return error;
    }

    /**
    * Returns the connection that caused the status message to be generated.
    * @return connection.
    */

    public final ServerConnection getServerConnection() {
        return serverConnection;
    }

    ServerStatusEvent(int statusCode, ServerConnection ServerConnection, Throwable error) {
      super(ServerConnection);
      this.statusCode = statusCode;
      this.serverConnection = ServerConnection;
      this.error = error;

    }
}
