/*
 * Filter row whose values come from a cursor: getFilterValue asks the owner cursor for the column
 * value, so owner must be set before any filtering.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.FilterRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Filter row that reads its values from a cursor
 */
class CursorFilterRow extends FilterRow {
  CachedRowCursor owner;

  protected final void getFilterValue(int column, Variant v) throws
      DataSetException {
    owner.setColumnValueAt(column, v);
  }

  protected CursorFilterRow(StorageDataSet set) throws DataSetException {
    super(set);
  }
}
