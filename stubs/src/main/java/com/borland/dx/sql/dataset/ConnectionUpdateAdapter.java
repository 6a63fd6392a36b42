/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import java.util.EventListener;

/** Told by a Database about its connection; override what is needed. */
public class ConnectionUpdateAdapter implements EventListener {

    /** The connection was closed. */
    public void connectionClosed(ConnectionUpdateEvent event) {
    }
}
