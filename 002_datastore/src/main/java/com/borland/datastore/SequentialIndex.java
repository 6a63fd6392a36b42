/*
 * Provides an index over a RowStore in stored order, where a row's position is its internal row
 * id. locate uses the key already loaded in the key cursor and returns the cursor position on an
 * exact (513) result, or -1 otherwise. dropIndex removes the store's stream from the catalog and
 * then closes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

class SequentialIndex extends SortedIndex {
  private RowStore store;
  private int searchCount;
  
  /**
   * Acts only while rowStore is still set.
   */
  public final void dropIndex() throws DataSetException {
    if (super.rowStore != null) {
      ((RowCursor)super.rowStore).store.catalog.removeStream(super.connection, ((BaseDataView)this.store).name, super.rowStore.openMode, super.rowStore.currentRow);
      this.close();
    }
  }
  
  @Override
  public final int locate(final int row, final int options) throws DataSetException {
    // The row and options are ignored; only an exact findRow result counts.
    return (super.rowStore.findRow(false) == 513) ? super.rowStore.cursorPos : -1;
  }
  
  public final void loadSearchValues(final Column[] columns, final RowVariant[] values) throws DataSetException {
    // Writes the first searchCount values, which is the store's variantCount; the columns argument
    // is unused.
    super.sortIndex.writeVariants(values, 0, this.searchCount);
  }
  
  @Override
  public final int findClosest(final long internalRow) {
    // Positions and internal rows coincide; the cast drops the high bits.
    final int row = (int)internalRow;
    this.internalRow = internalRow;
    return row;
  }
  
  @Override
  public final int findClosest(final long internalRow, final int row) {
    return this.findClosest(row);
  }
  
  @Override
  public final long internalRow(final int row) {
    return row;
  }
  
  SequentialIndex(final RowStore store, final int startRow, final int endRow) {
    super(store, startRow, endRow);
    this.searchCount = store.variantCount;
    this.store = store;
  }
}
