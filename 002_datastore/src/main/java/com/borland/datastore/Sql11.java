/*
 * Concatenates the rows of several source cursors. first() starts at the first source, and next()
 * uses up the current source before opening the next one, skipping any source with no first row.
 * Each switch rebuilds this cursor's key elements and row variants from the newly opened source,
 * so values and field bytes come from whichever source is current.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

/**
 *  UNION cursor
 */
class Sql11 extends Cursor {
  private Cursor[] cursors;
  private Cursor current;
  private int index;

  public void close() throws DataSetException {
    for (int c = 0; c < cursors.length; ++c)
      cursors[c].close();
  }

  public void provideFieldBytes(int offset, int length) {
    if (current != null)
      current.provideFieldBytes(offset, length);
  }

  protected void getRowOffsets(int length) throws DataSetException {
    if (current != null)
      current.getRowOffsets();
  }

  private final void openNextCursor() throws DataSetException {
    // index moves past the source being opened, so advanceToNonEmpty stops once every remaining
    // source has been tried.
    Cursor source = current = cursors[index++];
    int elemCount = source.getColumnCount();
    KeyElement[] ibs = new KeyElement[elemCount];
    RowVariant[] variants = new RowVariant[elemCount];
    for (int ec = 0; ec < elemCount; ++ec) {
      variants[ec] = source.getRowVariant(ec);
      ibs[ec] = source.getKeyElement(ec);
    }
    init(ibs, variants);
  }

  // moves to the next cursor that has a first record
  //
  private final boolean advanceToNonEmpty() throws DataSetException {
    while (index < cursors.length) {
      openNextCursor();
      if (current.first())
        return true;
    }
    // Every remaining source was empty; current stays on the last source tried.
    return false;
  }

  public Column[] getColumns() throws DataSetException {
    // The first source's columns describe the whole union.
    return cursors[0].getColumns();
  }

  public boolean next() throws DataSetException {
    // current is null until first() opens a source, so first() has to succeed before next() is
    // called.
    if (current.next())
      return true;
    return advanceToNonEmpty();
  }

  public boolean first() throws DataSetException {
    // Resetting index lets first() rewind after a full pass.
    index = 0;
    return advanceToNonEmpty();
  }

  Sql11(Cursor[] cursors) {
    this.cursors= cursors;
  }
}
