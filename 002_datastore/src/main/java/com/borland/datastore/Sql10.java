package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 *  Advances all source cursors together, one row each per next().
 */
class Sql10 extends Sql2 {
  private Cursor[] cursors;

  /**
   * Cursors are advanced in array order and the loop stops at the first one that runs out, so the
   * earlier cursors have already moved past their row when false is returned.
   */
  public boolean next() throws DataSetException {
    for (int c = 0; c < cursors.length; ++c)
      if (!cursors[c].next())
        return false;
    return true;
  }

  /**
   * The Sql2 constructor builds the combined column layout; this class only changes how rows
   * advance.
   */
  Sql10(Cursor[] cursors) throws DataSetException {
    super(cursors);
    this.cursors = cursors;
  }
}
