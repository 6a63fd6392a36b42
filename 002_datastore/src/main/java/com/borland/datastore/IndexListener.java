package com.borland.datastore;

/**
 * The transaction context of a connection on a transactional store: the log its changes go to
 * (txLog) and the row-lock table consulted when rows are read under a lock (rowListener).
 * StoreFile.createListener hands one out only for writable transactional stores; everywhere a
 * null one means that changes are not logged.
 */
class IndexListener {
  LogCursor txLog;
  LockManager rowListener;
}
