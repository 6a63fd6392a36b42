/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.dataset): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.dataset;

import java.util.EventObject;

/** Tells that the connection of a Database (the source) changed. */
public class ConnectionUpdateEvent extends EventObject {

    public ConnectionUpdateEvent(Database source) {
        super(source);
    }
}
