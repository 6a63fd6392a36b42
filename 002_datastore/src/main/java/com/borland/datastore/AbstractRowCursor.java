package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * A cursor over a RowBuffer; isBuffered stays false unless a subclass overrides it.
 */
abstract class AbstractRowCursor extends RowBuffer {
   boolean isBuffered() {
      return false;
   }

   abstract boolean ensureRow(int row) throws DataSetException;

   abstract boolean atEnd() throws DataSetException;

   abstract boolean advance() throws DataSetException;

   abstract int getCount();

   abstract int getStartRow() throws DataSetException;
}
