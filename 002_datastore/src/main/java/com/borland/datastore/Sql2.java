/*
 * Produces every combination of one row from each source cursor, like an odometer. The constructor
 * joins the sources' key elements, row variants and columns in source order into one flat row, so
 * each source's columns follow those of all earlier sources. first() puts each source on its first
 * row. next() advances the last source and, when it runs out, advances the nearest earlier source
 * that still has rows and rewinds every source after it. Row-offset and field-byte requests go to
 * every source.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

/**
 *  Cross product of the source cursors; the last cursor varies fastest.
 */
class Sql2 extends Cursor {
  private int cursorCount;
  private Cursor[] cursors;
  private Column[] columns;

  public long getThisInternalRow(int cursor) throws DataSetException {
    // The argument chooses the source, and that source is asked with 0.
    return cursors[cursor].getThisInternalRow(0);
  }

  public void close() throws DataSetException {
    for (int c = 0; c < cursorCount; ++c)
      cursors[c].close();
  }

  protected void getRowOffsets(int length) throws DataSetException {
    for (int c = 0; c < cursorCount; ++c)
      cursors[c].getRowOffsets();
  }

  public void provideFieldBytes(int offset, int length) {
    for (int c = 0; c < cursorCount; ++c)
      cursors[c].provideFieldBytes(offset, length);
  }

  public Column[] getColumns() throws DataSetException {
    return columns;
  }

  public boolean next() throws DataSetException {
    Cursor[] cursors = this.cursors;
    int c = cursorCount;
    // With sources A, B and C, C moves alone as long as it still has rows.
    if (cursors[--c].next())
      return true;
    // Walks left to the rightmost source that can still advance. For example, if C is at its end,
    // B is tried, and if B is also at its end, A is tried.
    while (--c >= 0 && !cursors[c].next())
      ;
    // Every source is used up, so all combinations have been produced.
    if (c < 0)
      return false;
    // Rewinds each source to the right of the one that advanced, then reports a new combination.
    for (;;) {
      if (++c >= cursorCount)
        return true;
      cursors[c].first();
    }
  }

  public boolean first() throws DataSetException {
    Cursor[] cursors = this.cursors;
    for (int c = 0; c < cursorCount; ++c)
      if (!cursors[c].first())
        return false;
    return true;
  }

  Sql2(Cursor[] cursors) throws DataSetException {
    {
      int totalCols = 0;
      int cursorCount = cursors.length;
      for (int c = 0; c < cursorCount; ++c)
        totalCols += cursors[c].getColumnCount();
      KeyElement[] ibs = new KeyElement[totalCols];
      RowVariant[] variants = new RowVariant[totalCols];
      this.columns = new Column[totalCols];
      // Start slot of the current source's columns. Sources with 2 and 3 columns fill slots 0-1
      // and 2-4 of 5.
      int columnOffset = 0;
      for (int c = 0; c < cursorCount; ++c) {
        Cursor source = cursors[c];
        int elemCount = source.getColumnCount();
        for (int e = 0; e < elemCount; ++e) {
          ibs[columnOffset + e] = source.getKeyElement(e);
          variants[columnOffset + e] = source.getRowVariant(e);
        }
        Column[] columns = source.getColumns();
        System.arraycopy(columns, 0, this.columns, columnOffset, columns.length);
        columnOffset += elemCount;
      }
      init(ibs, variants);
      this.cursors = cursors;
      this.cursorCount = cursorCount;
    }
  }
}
