/*
 * Abstract transaction-operation contract. Subclasses answer read, write and commit checks against
 * a PageBuffer, resolve a BaseKey to another operation and flush buffers, while isTransient
 * defaults to false and onEnter does nothing.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

abstract class TxOperation {
  abstract boolean isReadable();

  abstract boolean supportsLevel(int level);

  abstract TxOperation resolve(BaseKey key, PageBuffer buffer) throws DataSetException;

  abstract void flushBuffers() throws DataSetException;

  abstract boolean canCommit(PageBuffer buffer) throws DataSetException;

  abstract boolean canRead(PageBuffer buffer);

  abstract boolean accepts(BaseKey key, PageBuffer buffer);

  abstract boolean canWrite(PageBuffer buffer);

  boolean isTransient() {
    return false;
  }

  void onEnter(PageBuffer buffer) {}

  abstract boolean isOpen();

  IndexListener txLog;
  String label;
}
