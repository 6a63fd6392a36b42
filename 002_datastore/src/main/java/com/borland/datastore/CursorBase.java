/*
 * Declares the abstract cursor contract. Subclasses prepare against a PageBuffer, report whether
 * they are open, check and apply updates or deletes, and carry row position, parent and index
 * fields.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

abstract class CursorBase extends BaseKey {
  abstract void prepare(PageBuffer buffer) throws DataSetException;

  abstract String describe();

  abstract boolean isOpen();

  abstract boolean canUpdate(PageBuffer buffer) throws DataSetException;

  abstract boolean canDelete(PageBuffer buffer) throws DataSetException;

  abstract void applyUpdate(PageBuffer buffer) throws DataSetException;

  byte accessMode = 4;
  int rowNumber;
  int rowCount;
  CursorBase parentCursor;
  StoreFile index;
  boolean dirty;
}
