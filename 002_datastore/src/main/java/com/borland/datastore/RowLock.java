package com.borland.datastore;

/**
 * A row lock in LockManager's hash table, or a waiter in its list: the row, the connection that
 * owns it and the transaction it was taken in (it is stale once owner.txCounter has moved on),
 * and for a waiter the connection it waits for.
 */
class RowLock {
  RowLock next;
  DataStoreConnection owner;
  DataStoreConnection blocker;
  long row;
  int txCounter;
  boolean waiting;
}
