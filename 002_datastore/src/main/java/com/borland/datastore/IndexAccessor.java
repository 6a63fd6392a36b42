/*
 * A sorted-index accessor over a StoreDataSet that routes lookups and positioning to rowStore and
 * lookupIndex. Before search values are loaded, they are remapped through the table's mapping when
 * it has one. locate passes the partial-match column's stored column number to lookupIndex before
 * resolving rows. Positioning methods synchronize on the table itself, so they serialize with any
 * other code that locks that dataset. Each move caches rowStore.cachedKey in internalRow.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

class IndexAccessor
    extends SortedIndex {

  StoreDataSet table;
  Object lock;

  int compareRow(RecordBuffer rb) throws DataSetException  {
    return lookupIndex.validateRow(rb.data, rb.dataOffset, ((RowBuffer) rb).start);
  }

  public void close() throws DataSetException {
    if (rowStore != null) {
      rowStore.closeRow();
    }
  }

  public final int locate(int startingRow, int endingRow) throws
      DataSetException {
    // Stays -1 unless a partial locate column is set, in which case that column's ordinal is
    // mapped to its stored column number.
    int j = -1;
    if (super.locatePartialIndex > -1) {
      j = table.mapRowNumber(locateColumns[locatePartialIndex].getOrdinal());
    }
    lookupIndex.setBlobFlag(endingRow, j);
    return rowStore.resolveRow(lookupIndex, startingRow, endingRow, this);
  }

  final void resetLocate() {
    super.locatePartialIndex = -1;
    locateCaseInsensitive = false;
  }

  public final void loadSearchValues(Column[] cols, RowVariant[] searchValues) throws
      DataSetException {
    if (table.mapping != null) {
      searchValues = table.mapVariants(searchValues);
    }
    super.loadSearchValues(cols, searchValues);
    // Uses sortedOrdinals and sortedRows as they stand after super.loadSearchValues has run.
    lookupIndex.setColumnsWithCount(sortedOrdinals, sortedRows, sortedOrdinals.length, false);
  }

  // ----- IndexAccessor support methods -----

  public final int findClosest(long startingPos) throws DataSetException {
    synchronized (lock) {
      // Java monitors are reentrant, so calling the two-argument form while this lock is held does
      // not block.
      findClosest(startingPos, rowStore.cursorPos);
      return rowStore.cursorPos;
    }
  }

  public final int findClosest(long startingPos, int status) throws DataSetException {
    synchronized (lock) {
      rowStore.moveToKey(startingPos);
      super.internalRow = rowStore.cachedKey;
      return rowStore.cursorPos;
    }
  }

  public final void setStatus(long startingPos, int newStatus) throws DataSetException {
    rowStore.applyRowUpdate(startingPos, newStatus);
  }

  public int getStatus(long positionRef) throws DataSetException {
    synchronized (lock) {
      // An empty store reports status 0 without moving the cursor.
      if (rowStore.getSize() < 1) {
        return 0;
      }
      else {
        rowStore.moveToKey(positionRef);
        return sortIndex.readShort();
      }
    }
  }

  public final long internalRow(int row) throws DataSetException {
    synchronized (lock) {
      rowStore.moveTo(row);
      super.internalRow = rowStore.cachedKey;
    }
    return super.internalRow;
  }

  private int cachedRow, searchIndex, lastLocation;
  private long cachedKey;

  IndexAccessor(StoreDataSet _table, int size, int id) throws DataSetException {
    super(_table, size, id);
    lock = _table;
    table = _table;
    lastLocation = -1;
    cachedRow = -1;
  }

}
