/*
 * Walks a contiguous slice [startPosition, endPosition) of a sorted index cursor and exposes the
 * matching rows of a data cursor, following each index entry's row key to the data row when the
 * two cursors differ. setup must run before navigation. computeBounds or computeUniqueBounds find
 * the slice by probing for packed key values, and setRange or seek install it. When the data
 * cursor's transaction log has a row listener, every row reached by first or next is locked.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

public class SqlIndexCursor extends SqlNavCursor
{
  public int[] exprs;
  public boolean isIR;
  public boolean isUnique;
  public int compareCount;
  public int matchCount;
  /**
   * Bounds computed by the last computeBounds or computeUniqueBounds call, as row positions in the
   * index cursor, with highIndex exclusive.
   */
  int lowIndex;
  int highIndex;
  private IndexListener indexAccessor;
  boolean reversed;
  boolean ascendingLow;
  boolean ascendingHigh;
  /**
   * Row key read from the index on the last move; meaningful only when the index and data cursors
   * are distinct.
   */
  private long currentRow;
  private int position;
  private int endPosition;
  private int startPosition;
  CachedRowCursor indexCursor;
  CachedRowCursor dataCursor;
  private DataStoreConnection connection;

  public boolean isInited()
  {
    return indexCursor != null;
  }

  public void provideFieldBytes(int fno, int offset)
  {
    dataCursor.provideFieldBytes(fno, offset);
  }

  protected void getRowOffsets(int ordinal) throws DataSetException
  {
    dataCursor.getRowOffsets(ordinal);
  }

  /**
   * For a separate index, the data row is identified by the key cached on the last move rather
   * than by the index's own position.
   */
  public long getThisInternalRow(int bogoflags) throws DataSetException
  {
    if (indexCursor != dataCursor)
      return currentRow;
    return indexCursor.getThisInternalRow(0);
  }

  final void seek(Variant[] codecs, int fixed) throws DataSetException
  {
    computeBounds(indexCursor, codecs, fixed, ascendingHigh, ascendingLow,
                  reversed);
    position = lowIndex;
    startPosition = position;
    endPosition = highIndex;
  }

  private final void fillKeyVariants(CachedRowCursor cursor, Variant[] keys,
                                     int kstart, int kcount) throws
      DataSetException
  {
    // Packs kcount key values, starting at keys[kstart], into the owner's row bytes. The compare
    // stops at markerPos, the total bytes written; fewer fields than fixedCount make it a prefix.
    int offset = 0;
    CachedRowCursor imp_cursor = ( ( (RowCursor) cursor.owner)).cursor;
    imp_cursor.writtenCount = kcount;
    for (int fno = 0; fno < kcount; ++fno)
    {
      offset += imp_cursor.readColumn(fno - imp_cursor.columnBase, imp_cursor.getRowBytes(), offset,
                                      keys[fno + kstart]);
    }
    imp_cursor.markerPos = offset;
  }

  /**
   * keys holds two runs of fixed values: the low bound at keys[0] and the high bound at
   * keys[fixed]. When reversed, the runs are swapped along with the inclusive flags. A null first
   * value in a run leaves that side open: 0 for low, rowcount for high.
   */
  final void computeBounds(CachedRowCursor cursor, Variant[] keys,
                           int fixed,
                           boolean high, boolean low, boolean reversed) throws
      DataSetException
  {
    int kstart = fixed;
    int kcount = 0;
    int rowcount = cursor.getRowCount();
    RowCursor owner = ( (RowCursor) cursor.owner);
    //
    // Compute open index range
    //
    if (reversed)
    {
      boolean t = high;
      high = low;
      low = t;
      kstart = 0;
      kcount = fixed;
    }

    try
    {
      if (keys[kstart].isNull())
      {
        highIndex = rowcount;
      }
      else
      {
        fillKeyVariants(cursor, keys, kstart, fixed);
        // The closed flag steers findRow for this probe and is always reset in the finally block,
        // so later lookups on the cursor are not affected.
        cursor.closed = low;
        int flags = owner.findRow(true);
        highIndex = owner.cursorPos;
        // The found position is moved one past the match when findRow reports bit 2, or bit 0x200
        // while the bound is inclusive, so highIndex stays exclusive.
        if ( (flags & 2) != 0
            || (low && (flags & 0x200) != 0))
          ++highIndex;
      }
      if (keys[kcount].isNull())
      {
        lowIndex = 0;
      }
      else
      {
        fillKeyVariants(cursor, keys, kcount, fixed);
        cursor.closed = !high;
        int flags = owner.findRow(true);
        lowIndex = owner.cursorPos;
        if ( (flags & 2) != 0
            || (!high && (flags & 0x200) != 0))
          ++lowIndex;
      }
    }
    finally
    {
      if (cursor != null)
        cursor.closed = false;
    }
  }

  final void computeUniqueBounds(CachedRowCursor cursor, Variant[] keys,
                                 int fixed) throws DataSetException
  {
    fillKeyVariants(cursor, keys, 0, fixed);
    int flags = cursor.owner.findRow(true);
    // Bit 0x200 yields a one-row range at the found position; anything else gives the empty range
    // 0..0.
    if ( (flags & 0x200) == 512)
    {
      lowIndex = cursor.owner.cursorPos;
      highIndex = lowIndex + 1;
    }
    else
    {
      highIndex = 0;
      lowIndex = 0;
    }
  }

  public Column[] getColumns() throws DataSetException
  {
    return dataCursor.getColumns();
  }

  /**
   * Counts rows in the slice, not in the table; with bounds 5 and 9 this is 4.
   */
  public int getRowCount()
  {
    return endPosition - startPosition;
  }

  /**
   * Only a cursor carrying flag 8 closes itself and its data cursor; otherwise close does nothing.
   */
  public void close() throws DataSetException
  {
    if ( (flags & 8) != 0)
    {
      super.close();
      dataCursor.close();
    }
  }

  public boolean next() throws DataSetException
  {
    // Stops at the slice end or when the index has no next row, whichever comes first.
    if ( ++position < endPosition && indexCursor.owner.hasNextRow())
    {
      if (indexCursor != dataCursor)
      {
        currentRow = indexCursor.readRowKey(indexCursor.owner.cursorPos);
        dataCursor.owner.moveToKey(currentRow);
        dataCursor.bumpGeneration();
      }
      if (indexAccessor != null && indexAccessor.rowListener != null)
      {
        indexAccessor.rowListener.lockRow(connection, dataCursor.owner.cachedKey, false);
      }
      return true;
    }
    return false;
  }

  public boolean first() throws DataSetException
  {
    if (endPosition <= startPosition)
      return false;

    // The index cursor is positioned absolutely, so first can restart the slice at any time.
    indexCursor.owner.moveToRow(startPosition);
    if (indexCursor != dataCursor)
    {
      currentRow = indexCursor.readRowKey(indexCursor.owner.cursorPos);
      dataCursor.owner.moveToKey(currentRow);
    }
    dataCursor.bumpGeneration();
    if (indexAccessor != null && indexAccessor.rowListener != null)
    {
      indexAccessor.rowListener.lockRow(connection, dataCursor.owner.cachedKey, false);
    }
    position = startPosition;
    return true;
  }

  final int getFixedRowSize() throws DataSetException
  {
    return dataCursor.getFixedRowSize();
  }

  final void setup(DataStoreConnection ds, CachedRowCursor dc,
                   CachedRowCursor ic, boolean ah, int ai,
                   boolean al,
                   int ae,
                   boolean reverse)
      throws DataSetException
  {
    dataCursor = dc;
    indexCursor = ic;
    ascendingHigh = ah;
    ascendingLow = al;
    reversed = reverse;
    position = startPosition = ai;
    endPosition = ae;
    indexAccessor = ( (TxOperation) dc.owner).txLog;
    connection = ds;
    int colCount = dc.getColumnCount();
    KeyElement[] ksel = new KeyElement[colCount];
    RowVariant[] vars = new RowVariant[colCount];
    for (int fno = 0; fno < colCount; ++fno)
    {
      vars[fno] = dc.getRowVariant(fno);
      ksel[fno] = dc.getKeyElement(fno);
    }
    init(ksel, vars);
  }

  final void setRange(int low, int high)
  {
    position = startPosition = low;
    endPosition = high;
  }

  public SqlIndexCursor sqlIndexCursor() {
    // Returns null when the data cursor's owner has no row buffer.
    return dataCursor.owner.rowBuffer == null ? null : this;
  }
}
