package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * A cursor on the rows of one table that a query plan keeps between runs of its statement. The
 * query's own close() leaves it open (see the subclasses' close); closeCached closes it for good.
 */
public abstract class SqlNavCursor extends Cursor
{
  public void closeCached() throws DataSetException
  {
    flags |= 8;
    close();
  }

  /**
   * This cursor when it reads a range of an index, else null.
   */
  public SqlIndexCursor sqlIndexCursor()
  {
    return null;
  }

  /**
   * This cursor when it finds rows by column values, else null.
   */
  public SqlLocateCursor sqlLocateCursor()
  {
    return null;
  }
}
