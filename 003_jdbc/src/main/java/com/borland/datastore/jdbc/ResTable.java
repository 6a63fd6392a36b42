/*
 * Supplies the driver's messages as an array in which each entry's position is its message code,
 * loaded through the resource bundle mechanism; {0} and {1} mark arguments given with a message.
 * Because the entries are positional, inserting or removing one shifts every later code and breaks
 * the state table that maps codes 0 to 30 to SQLSTATEs.
 */
package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Message table of the JDBC driver. The position is the message code, and SqlState's state table
 * gives the SQLSTATE of codes 0 to 30. Codes 2 and 28 report the original message instead.
 */
public class ResTable extends StringArrayResourceBundle {
    public ResTable() {
        // Codes 1, 5, 31 and 33 all read Internal error, so the code rather than the text tells
        // them apart, and a new message must be appended at the end to keep the existing codes.
        this.strings = new String [] {
/* 0 */     "Operation not supported",
/* 1 */     "Internal error",
/* 2 */     "{0}",
/* 3 */     "Connection is closed",
/* 4 */     "Invalid URL",
/* 5 */     "Internal error",
/* 6 */     "I/O error on the connection to the server",
/* 7 */     "Server protocol version {0} does not match the driver's version {1}",
/* 8 */     "Data truncated: {0}",
/* 9 */     "The DataStore is not read-only; a read-only connection is not available",
/* 10 */    "Connection refused: a writable connection needs a DataStore with a TxManager",
/* 11 */    "Cannot connect to server {0} on port {1}",
/* 12 */    "The DataStore is read-only; a writable connection is not available",
/* 13 */    "Cannot prepare statement: {0}",
/* 14 */    "Cannot connect: {0}",
/* 15 */    "Result set is closed",
/* 16 */    "Column index out of range",
/* 17 */    "The connection to the server was lost",
/* 18 */    "Statement is closed",
/* 19 */    "Statement did not return a result set",
/* 20 */    "Invalid parameter index: {0}",
/* 21 */    "Parameter not set",
/* 22 */    "No current row",
/* 23 */    "Result set is read-only",
/* 24 */    "Cannot convert {0} to {1}",
/* 25 */    "Column not found: {0}",
/* 26 */    "Invalid fetch direction",
/* 27 */    "Cursor is before the first row or after the last row",
/* 28 */    "{0}",
/* 29 */    "Out of memory",
/* 30 */    "Unknown command",
/* 31 */    "Internal error",
/* 32 */    "Invalid packet received",
/* 33 */    "Internal error",
/* 34 */    "Unassigned Null",
/* 35 */    "Assigned Null"
        };
    }
}
