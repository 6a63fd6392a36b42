/*
 * Maintains a secondary index as its own row cursor, whose records hold the key columns copied
 * from the host row. Host writes call prepareInsert, prepareDelete or markForUpdate, which copy
 * the key columns from the host's key cursor. They then call addStore, loadStore, deleteStore or
 * updateStore, which add or remove index records. locate, findClosest and internalRow translate
 * between index positions and base row ids, mirroring positions when the index is inverted. The
 * host data set acts as the lock around close, findClosest and internalRow.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.InternalRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.ValidationException;

class SortedIndex2 extends SortedIndex {
  /**
   * True for a descending descriptor that is not sorted as inserted; positions are then mirrored
   * as size-1-position.
   */
  private boolean inverted;
  /**
   * False only for an inverted index with no index name; the insert, delete and load hooks then
   * leave the index cursor alone.
   */
  private boolean indexMaintained;
  private RowCursor storeRef;
  private StoreDataSet indexHost;
  /**
   * The row id that findClosest is seeking in an insert-ordered index; compareRow matches against
   * it, and loadSearchValues resets it to -1.
   */
  private long pendingRow;
  private RowFilterResponse filterResponse;
  private int[] keyOrdinals;
  private RowVariant[] searchValues;
  private boolean reverseFlag;
  /**
   * The last search position of the prefix that is already in key order, or -1 when no prefix
   * search is run.
   */
  private int matchedColumns;
  private int partialOrdinal;
  private boolean partialKeyMatch;
  /**
   * The number of locate columns that are key columns, counted by loadSearchValues.
   */
  private int searchColumnCount;
  private boolean needsUpdate;
  private int matchResult;
  private boolean sortAsInserted;
  private boolean appendOnly;
  private RowVariant[] deleteBuffer;
  CachedRowCursor keyPart;
  Object lock;
  /**
   * The position for the next insert-ordered addStore; -1 means append after the last record.
   */
  private int insertPos = -1;
  
  @Override
  public int moveRow(final int row, int offset) throws DataSetException {
    // Clamps the target into 0..size-1: with size 10, row 8 and offset 5, the target 13 gives
    // offset 1.
    final int target = row + offset;
    if (target >= super.rowStore.getSize()) {
      offset = super.rowStore.getSize() - row - 1;
    }
    if (target < 0) {
      offset = -row;
    }
    final int newPos = row + offset;
    super.rowStore.moveTo(row);
    // With key columns, a search from the row's own key limits the move: if newPos lies past the
    // found cursor position in the direction of the move, offset becomes row minus that position.
    if (this.keyOrdinals.length > 0) {
      super.sortIndex.copyFromCursor(super.sortIndex);
      if (newPos < row) {
        this.searchWithFlag(true);
        if (newPos < super.rowStore.cursorPos) {
          offset = row - super.rowStore.cursorPos;
        }
      }
      else {
        this.searchWithFlag(false);
        if (newPos > super.rowStore.cursorPos) {
          offset = row - super.rowStore.cursorPos;
        }
      }
    }
    if (offset != 0) {
      super.rowStore.moveTo(row);
      // The row id is kept before deleteStore moves the cursor.
      final long cachedKey = super.rowStore.cachedKey;
      super.sortIndex.readInt();
      super.rowStore.rowIterator.writeRecord(super.sortIndex);
      // The record's bytes are copied out first, because deleteStore can write a record into this
      // same key cursor.
      final byte[] rowData = new byte[super.sortIndex.rowPos];
      System.arraycopy(super.sortIndex.rowBytes, 0, rowData, 0, rowData.length);
      this.deleteStore(super.rowStore.cachedKey);
      super.sortIndex.loadRow(rowData);
      // addStore reads insertPos, so it is set just for this reinsert and reset afterwards.
      this.insertPos = row + offset;
      this.addStore(cachedKey);
      this.insertPos = -1;
      return offset;
    }
    return 0;
  }
  
  public void setInsertPos(final int insertPos) throws DataSetException {
    this.insertPos = insertPos;
  }
  
  public void uniqueCheck(final RowVariant[] values, final boolean flag) throws DataSetException {
    // Only unique descriptors are checked, and only when some key column changed. The search runs
    // once, at the first changed column, and an exact match (513) raises duplicateKey.
    if (!this.descriptor.isUnique()) return;
    for (int i = 0; i < this.keyOrdinals.length; ++i) {
      if (values[this.keyOrdinals[i]].changed) {
        super.sortIndex.setColumns(this.keyOrdinals, values);
        if (super.rowStore.findRow(false) == 513) {
          ValidationException.duplicateKey(this.indexHost.storeDescriptor.getStorageSet(), this.descriptor);
        }
        break;
      }
    }
  }
  
  @Override
  public final boolean hasRowFilterListener(final RowFilterListener rowFilterListener) {
    // A listener matches when its class name equals the stored name, and it is then adopted. A
    // null listener matches only an index with neither a name nor a listener.
    if (rowFilterListener != null) {
      if (super.name != null && rowFilterListener.getClass().getName().equals(super.name)) {
        this.rowFilterListener = rowFilterListener;
        return true;
      }
    }
    else {
      return super.name == null && this.rowFilterListener == null;
    }
    return false;
  }
  
  @Override
  public final void dropIndex() throws DataSetException {
    // The stream is removed only while the index is open and maintained.
    if (super.rowStore != null && this.indexMaintained) {
      ((RowCursor)super.rowStore).store.catalog.removeStream(this.indexHost.connection, this.indexHost.storeDescriptor.storeName, super.rowStore.openMode, super.rowStore.currentRow);
    }
  }
  
  /**
   * Serves as the comparator for resolveRow. When sorting as inserted with a pending row, it only
   * tests the record's row key against pendingRow (0 or -1). Otherwise it compares the key prefix,
   * then the rest of the search columns, and finally defers to the host row at the record's row
   * key.
   */
  int compareRow(final RecordBuffer recordBuffer) throws DataSetException {
    int result = -1;
    if (this.sortAsInserted && this.pendingRow > -1L) {
      final long readRowKey = super.sortIndex.readRowKey(0);
      if (this.pendingRow == readRowKey) {
        return 0;
      }
      return -1;
    }
    else {
      if (this.searchColumnCount > 0) {
        if (this.matchedColumns >= 0) {
          // A matchOffset of 0 compares the whole record; an offset at or past nextOffset compares
          // only the record's next value.
          if (super.sortIndex.matchOffset == 0) {
            this.matchResult = super.sortIndex.compareKey(0, recordBuffer.gatherBytes(), 0, recordBuffer.getLength());
          }
          else if (super.sortIndex.matchOffset >= recordBuffer.nextOffset) {
            this.matchResult = super.sortIndex.compareKey(recordBuffer.nextOffset, recordBuffer.data, recordBuffer.dataOffset, recordBuffer.valueLength);
          }
          // Anything other than 513 or both 0x300 bits is a prefix mismatch, reported as -2.
          if (this.matchResult != 513) {
            if ((this.matchResult & 0x300) != 0x300) {
              return -2;
            }
          }
          // When the prefix is the whole locate key and no partial match is asked for, the prefix
          // match decides.
          if (!this.partialKeyMatch && this.matchedColumns == super.locateColumnCount - 1) {
            return 0;
          }
        }
        if (!this.partialKeyMatch && this.matchedColumns < this.searchColumnCount - 1) {
          result = super.sortIndex.validateRow(recordBuffer.gatherBytes(), 0, ((RowBuffer)recordBuffer).start);
          if (result != 0) {
            return result;
          }
        }
      }
      // If every locate column is a key column, the key comparison is final; otherwise the host
      // row settles it.
      if (!this.partialKeyMatch && this.searchColumnCount == super.locateColumnCount) {
        return result;
      }
      return this.storeRef.getRowBytesAt(super.sortIndex.readRowKey(0));
    }
  }
  
  public void prepareInsert() throws DataSetException {
    if (this.indexMaintained) {
      // Copies the new row's key columns from the host key cursor into the index key cursor before
      // addStore.
      super.sortIndex.copyColumns(this.keyPart, this.keyOrdinals);
    }
  }
  
  @Override
  public final void prepareDelete() throws DataSetException {
    if (this.indexMaintained) {
      super.sortIndex.copyColumnsFrom(this.keyPart, this.keyOrdinals);
    }
  }
  
  @Override
  public final void prepareUpdate() throws DataSetException {
    // The old key is loaded and passed to insertRow (the same call deleteStore makes) only when
    // markForUpdate flagged a change and the index is not insert-ordered.
    if (this.needsUpdate && !this.sortAsInserted) {
      super.sortIndex.copyColumnsFrom(this.keyPart, this.keyOrdinals);
      super.rowStore.insertRow();
    }
  }
  
  @Override
  public boolean markForUpdate(final RowVariant[] values) throws DataSetException {
    // With a filter, every update is flagged; otherwise only a change to some key column is. The
    // flag is cleared on every other path.
    if (this.indexMaintained) {
      if (this.rowFilterListener != null) {
        this.needsUpdate = true;
        return true;
      }
      for (int i = 0; i < this.keyOrdinals.length; ++i) {
        if (values[this.keyOrdinals[i]].changed) {
          this.needsUpdate = true;
          return true;
        }
      }
    }
    this.needsUpdate = false;
    return false;
  }
  
  @Override
  public void updateStore(final long rowId) throws DataSetException {
    // Consumes the flag from markForUpdate. An insert-ordered index deletes and reloads the
    // record; otherwise the new key is added unless the filter rejects the stored row.
    if (this.needsUpdate) {
      this.needsUpdate = false;
      if (this.sortAsInserted) {
        this.deleteStore(rowId);
        super.sortIndex.copyColumns(this.keyPart, this.keyOrdinals);
        this.loadStore(rowId);
      }
      else {
        super.sortIndex.copyColumns(this.keyPart, this.keyOrdinals);
        if (this.rowFilterListener != null) {
          if (!this.filterRowAt(rowId)) {
            return;
          }
        }
        super.rowStore.beginRowAdd(super.sortIndex, false);
      }
    }
  }
  
  private final boolean filterRowAt(final long internalRow) throws DataSetException {
    final InternalRow internalReadRow = this.indexHost.getInternalReadRow(this.indexHost.storeDescriptor.getStorageSet());
    internalReadRow.setInternalRow(internalRow);
    // Runs the filter on the stored row at this internal row; filterCurrentRow runs it on the
    // host's pending row instead.
    this.rowFilterListener.filterRow(internalReadRow, this.filterResponse);
    return this.filterResponse.canAdd();
  }
  
  private final boolean filterCurrentRow() throws DataSetException {
    this.rowFilterListener.filterRow(this.indexHost.pendingRow, this.filterResponse);
    return this.filterResponse.canAdd();
  }
  
  @Override
  public void loadStore(final long rowId) throws DataSetException {
    if (this.indexMaintained) {
      if (this.rowFilterListener == null || this.filterCurrentRow()) {
        if (this.sortAsInserted) {
          // An insert-ordered record takes the current index size as its position, so new rows
          // sort last.
          super.sortIndex.writeInt(super.rowStore.getSize());
        }
        super.rowStore.beginRowAdd(super.sortIndex, false);
      }
    }
  }
  
  @Override
  public boolean addStore(final long rowId) throws DataSetException {
    if (this.indexMaintained && (this.rowFilterListener == null || this.filterCurrentRow())) {
      if (this.sortAsInserted) {
        // With insertPos set, the record reuses the position value stored in the record at
        // insertPos, after skipping to that position.
        if (this.insertPos > -1) {
          super.rowStore.moveTo(this.insertPos);
          final int position = super.sortIndex.readInt();
          super.rowStore.skipRows(this.insertPos);
          super.sortIndex.writeInt(position);
        }
        else {
          super.sortIndex.writeInt(super.rowStore.getSize());
        }
      }
      // appendOnly is passed through to beginRowAdd.
      return super.rowStore.beginRowAdd(super.sortIndex, this.appendOnly);
    }
    return false;
  }
  
  @Override
  public void delete(final long rowId) throws DataSetException {
    // The one-element buffer is made once and reused; its variant, created with type 5, carries
    // the row id through setLong.
    if (this.deleteBuffer == null) {
      (this.deleteBuffer = new RowVariant[1])[0] = new RowVariant(5);
    }
    this.deleteBuffer[0].setLong(rowId);
    super.sortIndex.writeVariants(this.deleteBuffer, 0, 1);
    super.rowStore.insertRow();
  }
  
  @Override
  public void deleteStore(final long rowId) throws DataSetException {
    if (this.indexMaintained) {
      // An insert-ordered index first seeks rowId and loads that record into the key cursor, but
      // only if the cursor really landed on it.
      if (this.sortAsInserted) {
        this.findClosest(rowId, super.rowStore.cursorPos);
        if (super.rowStore.cachedKey == rowId) {
          super.rowStore.rowIterator.writeRecord(super.sortIndex);
        }
      }
      super.rowStore.insertRow();
    }
  }
  
  public final boolean isInverted() {
    return this.inverted;
  }
  
  public final boolean isIndexMaintained() {
    return this.indexMaintained;
  }
  
  @Override
  public boolean isMaintained() {
    return true;
  }
  
  @Override
  public void close() throws DataSetException {
    // Holding the host lock keeps findClosest and internalRow from using rowStore while it is
    // nulled; dropIndex checks it for null.
    synchronized (this.lock) {
      super.rowStore.closeRow();
      super.rowStore = null;
    }
  }
  
  private final int locateFrom(final int row, final int options, final int searchCount, final int matched) throws DataSetException {
    super.sortIndex.resetCompare();
    if (searchCount > matched + 1) {
      int start = -1;
    }
    // Loads every search column. For a partial match, or when the search columns are fewer than
    // the locate columns, the search values also go to the host's statusTable.
    super.sortIndex.setColumnsWithCount(super.sortedOrdinals, super.sortedRows, super.sortedOrdinals.length, true);
    if (this.partialKeyMatch || searchCount != super.locateColumnCount) {
      this.indexHost.statusTable.loadSearchValues(super.locateColumns, this.searchValues);
      ((SortedIndex)this.indexHost.statusTable).lookupIndex.setBlobFlag(options, this.partialOrdinal);
    }
    return super.rowStore.resolveRow(super.sortIndex, row, options, this);
  }
  
  /**
   * The position in the key of the column with this ordinal, or -1. The key cursor's codecs are
   * numbered by key position, so its pending (prefix) column is given by this position.
   */
  private final int keyPosition(final int ordinal) {
    for (int j = 0; j < this.keyOrdinals.length; ++j) {
      if (this.keyOrdinals[j] == ordinal) {
        return j;
      }
    }
    return -1;
  }
  
  private final int searchWithFlag(final boolean direct) throws DataSetException {
    int result;
    if (direct) {
      result = super.rowStore.findRow(false);
    }
    else {
      try {
        // The closed flag is set only around this findRow and is cleared in finally, even if
        // findRow throws.
        super.sortIndex.closed = true;
        result = super.rowStore.findRow(false);
      }
      finally {
        super.sortIndex.closed = false;
      }
    }
    return result;
  }
  
  @Override
  public int locate(int row, int options) throws DataSetException {
    // A start past the end fails at once; a start equal to the size is still searched.
    if (row > super.rowStore.getSize()) {
      return -1;
    }
    // For an inverted index the start row is mirrored and the direction flags are swapped: 0x40
    // becomes 0x20, 0x20 becomes 0x40, and 0x2 and 0x4 trade places. For example, size 10 and row
    // 2 give 7.
    if (this.inverted) {
      row = super.rowStore.getSize() - 1 - row;
      int flipped;
      if ((options & 0x40) != 0x0) {
        flipped = ((options & 0xFFFFFFBF) | 0x20);
      }
      else {
        flipped = options;
        if ((options & 0x20) != 0x0) {
          flipped = ((options & 0xFFFFFFDF) | 0x40);
        }
      }
      if ((flipped & 0x2) != 0x0) {
        flipped = ((flipped & 0xFFFFFFFD) | 0x4);
      }
      else if ((flipped & 0x4) != 0x0) {
        flipped = ((flipped & 0xFFFFFFFB) | 0x2);
      }
      options = flipped;
    }
    // 1 when the 0x8 bit agrees with reverseFlag.
    final int exactFlag = ((((options & 0x8) != 0x0) == this.reverseFlag) ? 1 : 0);
    this.matchResult = 0;
    this.matchedColumns = super.sortedOrdinals.length - 1;
    // The prefix ends before the first search column whose key position differs from its index,
    // or, when exactFlag is 0, at a column of type 16. Positions {0,1,3} give 1; if all match, the
    // prefix is length-1.
    for (int i = 0; i < super.sortedOrdinals.length; ++i) {
      if (super.sortedOrdinals[i] != i || (exactFlag == 0 && super.sortedRows[i].getType() == 16)) {
        this.matchedColumns = i - 1;
        break;
      }
    }
    this.partialOrdinal = -1;
    if (super.locatePartialIndex > -1) {
      this.partialOrdinal = super.locateColumns[super.locatePartialIndex].getOrdinal();
    }
    if (super.locatePartialIndex != -1 && super.locateColumnCount != this.matchedColumns + 1) {
      this.matchedColumns = -1;
    }
    // setBlobFlag takes the partial column's key position, not its ordinal, because the key cursor
    // numbers its codecs by key position.
    super.sortIndex.setBlobFlag(options, this.keyPosition(this.partialOrdinal));
    this.partialKeyMatch = false;
    // A partial match needs option 0x1 and a set value in the key cursor for the last search
    // column.
    if ((options & 0x1) != 0x0 && super.sortedOrdinals.length > 0 && super.sortIndex.isColumnSet(super.sortedOrdinals[super.sortedOrdinals.length - 1])) {
      this.partialKeyMatch = true;
    }
    int found = -1;
    if ((options & 0x2) != 0x0) {
      found = this.locateFrom(row, options, this.searchColumnCount, this.matchedColumns);
    }
    else if ((options & 0x4) != 0x0) {
      found = this.locateFrom(row, options, this.searchColumnCount, this.matchedColumns);
    }
    else {
      boolean direct = (options & 0x40) == 0x0;
      if ((options & 0x20) != 0x0) {
        direct = true;
      }
      if (this.matchedColumns != -1) {
        super.sortIndex.setColumnsWithCount(super.sortedOrdinals, super.sortedRows, this.matchedColumns + 1, true);
        final int match = this.searchWithFlag(direct);
        if (super.locateColumnCount == this.matchedColumns + 1) {
          if (match == 513 || (match & 0x300) == 0x300) {
            found = super.rowStore.cursorPos;
          }
          // A partial match always goes on to the full search from the prefix position, replacing
          // any prefix hit.
          if (this.partialKeyMatch) {
            found = this.locateFrom(super.rowStore.cursorPos, options, this.searchColumnCount, this.matchedColumns);
          }
        }
        else if (match == 513 || (match & 0x300) == 0x300) {
          found = this.locateFrom(super.rowStore.cursorPos, options, this.searchColumnCount, this.matchedColumns);
        }
      }
      else {
        found = this.locateFrom(row, options, this.searchColumnCount, this.matchedColumns);
      }
    }
    // Results are mirrored back into the caller's descending order.
    if (this.inverted && found > -1) {
      return super.rowStore.getSize() - 1 - found;
    }
    return found;
  }
  
  @Override
  public final void loadSearchValues(final Column[] columns, RowVariant[] mapVariants) throws DataSetException {
    // Mapped views translate the values first. For key ordinals {4,2} and locate ordinals 2, 7, 4,
    // the count is 2, sortedOrdinals is {1,0} and sortedRows is {v[2], v[4]} before
    // sortSearchKeys.
    if (((BaseDataView)this.indexHost).mapping != null) {
      mapVariants = ((BaseDataView)this.indexHost).mapVariants(mapVariants);
    }
    if (this.sortAsInserted) {
      this.pendingRow = -1L;
    }
    this.searchValues = mapVariants;
    this.searchColumnCount = 0;
    for (int i = 0; i < super.locateColumnCount; ++i) {
      final int ordinal = columns[i].getOrdinal();
      for (int j = 0; j < this.keyOrdinals.length; ++j) {
        if (this.keyOrdinals[j] == ordinal) {
          ++this.searchColumnCount;
          break;
        }
      }
    }
    // The arrays are reallocated only when the count changes.
    if (super.sortedOrdinals == null || super.sortedOrdinals.length != this.searchColumnCount) {
      super.sortedOrdinals = new int[this.searchColumnCount];
      super.sortedRows = new RowVariant[this.searchColumnCount];
    }
    int count = 0;
    for (int i = 0; i < super.locateColumnCount; ++i) {
      final int ordinal2 = columns[i].getOrdinal();
      for (int j = 0; j < this.keyOrdinals.length; ++j) {
        if (this.keyOrdinals[j] == ordinal2) {
          super.sortedOrdinals[count] = j;
          super.sortedRows[count] = mapVariants[ordinal2];
          ++count;
          break;
        }
      }
    }
    super.sortSearchKeys();
  }
  
  @Override
  public int findClosest(final long rowId) throws DataSetException {
    synchronized (this.lock) {
      // The two-argument form sets the cursor; its own return value is ignored here, and cursorPos
      // is mirrored instead.
      this.findClosest(rowId, super.rowStore.cursorPos);
      if (this.inverted) {
        return super.rowStore.getSize() - 1 - super.rowStore.cursorPos;
      }
      return super.rowStore.cursorPos;
    }
  }
  
  @Override
  public int findClosest(final long rowId, int position) throws DataSetException {
    synchronized (this.lock) {
      if (this.inverted) {
        position = super.rowStore.getSize() - 1 - position;
      }
      if (super.rowStore.getSize() < 1) {
        // An empty index answers position 0 with internalRow 0.
        return (int)(this.internalRow = 0L);
      }
      super.rowStore.seekPosition(rowId, position);
      final int cursorPos = super.rowStore.cursorPos;
      this.internalRow = super.rowStore.cachedKey;
      if (this.internalRow != rowId) {
        final int blockPos = super.rowStore.blockPos;
        final int blockStart = super.rowStore.blockStart;
        if (this.sortAsInserted) {
          this.pendingRow = rowId;
          super.rowStore.resolveRow(super.sortIndex, 0, 32, this);
          ((BaseDataView)this.indexHost).rows.seekPosition(rowId, 0);
          if (super.rowStore.cachedKey == rowId) {
            this.internalRow = super.rowStore.cachedKey;
            return super.rowStore.cursorPos;
          }
        }
        else {
          ((BaseDataView)this.indexHost).rows.seekPosition(rowId, 0);
          if (((BaseDataView)this.indexHost).rows.cachedKey == rowId) {
            this.indexHost.loadRow(rowId);
            super.sortIndex.copyColumnsFrom(this.keyPart, this.keyOrdinals);
            if (super.rowStore.findRow(false) == 513 && super.rowStore.cachedKey == rowId) {
              this.internalRow = super.rowStore.cachedKey;
              if (this.inverted) {
                return super.rowStore.getSize() - 1 - super.rowStore.cursorPos;
              }
              return super.rowStore.cursorPos;
            }
          }
        }
        // Undoes the cursor moves of the failed search so that the cursor points at the seek
        // result again.
        super.rowStore.cachedKey = this.internalRow;
        super.rowStore.cursorPos = cursorPos;
        super.rowStore.blockPos = blockPos;
        super.rowStore.blockStart = blockStart;
      }
      if (this.inverted) {
        return super.rowStore.getSize() - 1 - cursorPos;
      }
      return cursorPos;
    }
  }
  
  @Override
  public final long internalRow(int position) throws DataSetException {
    synchronized (this.lock) {
      if (this.inverted) {
        // Mirrors the caller's position before moving, and caches the row id found there in
        // internalRow.
        position = super.rowStore.getSize() - 1 - position;
      }
      super.rowStore.moveTo(position);
      return this.internalRow = super.rowStore.cachedKey;
    }
  }
  
  SortedIndex2(final DataSetNode dataSetNode, final StoreDataSet indexHost, final RowCursor rowStore, final String name, final RowFilterListener rowFilterListener, final SortDescriptor descriptor, final int startRow, final int endRow) throws DataSetException {
    super(indexHost, startRow, endRow);
    this.indexHost = indexHost;
    // The host data set doubles as the lock, so this index's locked calls exclude each other.
    this.lock = indexHost;
    super.rowStore = rowStore;
    super.sortIndex = rowStore.getKeyCursor();
    this.storeRef = ((BaseDataView)indexHost).rows;
    this.keyPart = this.storeRef.getKeyCursor();
    this.descriptor = descriptor;
    // Set from rowStore.storeType; addStore passes it to beginRowAdd.
    this.appendOnly = (rowStore.storeType == -16381);
    this.sortAsInserted = (descriptor != null && descriptor.isSortAsInserted());
    String[] keys;
    if (descriptor == null) {
      keys = new String[0];
    }
    else {
      keys = descriptor.getKeys();
    }
    this.keyOrdinals = new int[keys.length];
    // Columns are loaded before getColumn resolves the key names to ordinals; a null descriptor
    // leaves no key columns.
    dataSetNode.loadColumns();
    for (int i = 0; i < keys.length; ++i) {
      this.keyOrdinals[i] = dataSetNode.getColumn(keys[i]).getOrdinal();
    }
    super.name = name;
    this.rowFilterListener = rowFilterListener;
    this.inverted = (descriptor != null && descriptor.isDescending() && !this.sortAsInserted);
    // Every index that is not inverted is maintained; an inverted one is maintained only if it has
    // an index name.
    this.indexMaintained = (!this.inverted || descriptor.getIndexName() != null);
    if (descriptor != null && descriptor.isUnique()) {
      // A unique descriptor turns on checkUnique in the host.
      indexHost.checkUnique = true;
    }
    if (rowFilterListener != null || name != null) {
      // The response object is made only when a listener or a name is given.
      this.filterResponse = new RowFilterResponse();
    }
    this.partialKeyMatch = false;
  }
}
