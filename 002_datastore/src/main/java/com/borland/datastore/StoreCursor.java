/*
 * Appends rows to a block through a RecordAppender, staging each row in the appender's active
 * buffer from rowStart. add reserves the bytes written so far and moves rowStart to the next free
 * offset. copyFrom loads a whole record from a CachedRowCursor and then adds it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class StoreCursor
    extends Cursor {

  private CachedRowCursor store;
  private RecordAppender index;
  int rowStart;

  final int getFixedRowSize() throws DataSetException {
    return store.getFixedRowSize();
  }

  final void copyFrom(CachedRowCursor source) throws DataSetException {
    int i = source.buffer.getLength();
    // Makes the whole record contiguous so that a single load copies it.
    source.buffer.seekRelative(0, i);
    loadRowBytes(rowStart, ((RowBuffer) source.buffer).data, source.buffer.offset, i);
    add();
  }

  public final void close() throws DataSetException {
    // The appender's block is flushed before the store is closed.
    index.flushBlock();
    store.close();
  }

  public void add() throws DataSetException {
    index.reserveSpace(rowPos - rowStart);
    refreshState();
  }

  private final void refreshState() throws DataSetException {
    index.selectBuffer();
    rowBytes = index.activeBuffer;
    rowPos = rowStart = index.activeOffset;
  }

  public void allocateRow(int mark) throws DataSetException {
    writeLongAt(store.owner.nextKey(), rowStart, mark);
  }

  StoreCursor(CachedRowCursor rowCursor) throws DataSetException {
    initFrom(rowCursor, rowCursor.buffer);
    store = rowCursor;
    index = new RecordAppender();
    index.open(rowCursor.owner, rowCursor.owner.getEndIndex());
    refreshState();
  }

}
