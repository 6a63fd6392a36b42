/*
 * Declares the cursor contract used for a block merge: moving to a row number with setPosition and
 * ensureRow, stepping with advance, moveNext and movePrior, and reporting the position and the
 * count of rows reached.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * A cursor over a RowBuffer; isMerge stays false unless a subclass overrides it.
 */
abstract class AbstractRowCursor extends RowBuffer {
   boolean isMerge() {
      return false;
   }

   abstract boolean ensureRow(int row) throws DataSetException;

   abstract boolean atEnd() throws DataSetException;

   abstract boolean advance() throws DataSetException;

   abstract int getCount();

   abstract int getStartRow() throws DataSetException;

   abstract int getPosition();

   abstract boolean setPosition(int row) throws DataSetException;

   abstract boolean movePrior() throws DataSetException;

   abstract boolean moveNext() throws DataSetException;
}
