package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 *  Join cursor: for each row of the driver cursor, the index cursor is
 *  positioned on the rows matching the driver's key column value.
 */
class Sql6 extends Sql2 {
  private SqlIndexCursor indexCursor;
  private int keyColumn;
  private Cursor driverCursor;
  private Variant[] keyValues;

  // seek the index cursor to the driver's keyColumn value
  // returns false for a null key or when the index has no matching row
  //
  private final boolean seekIndexKey() throws DataSetException {
    // Rows whose driver key is null never join; the driver moves on to its next row.
    Variant variant = driverCursor.getValue(keyColumn);
    if (variant.isNull())
      return false;
    keyValues[0] = keyValues[1] = variant;
    indexCursor.seek(keyValues, 1);
    return indexCursor.first();
  }

  /**
   * Driver rows with no matching index row are skipped, so only matching pairs are produced.
   */
  private final boolean advanceToMatch() throws DataSetException {
    while (!seekIndexKey())
      if (!driverCursor.next())
        return false;
    return true;
  }

  /**
   * All index rows that match the current driver key are used before the driver moves.
   */
  public boolean next() throws DataSetException {
    if (indexCursor.next())
      return true;
    if (!driverCursor.next())
      return false;
    return advanceToMatch();
  }

  public boolean first() throws DataSetException {
    if (!driverCursor.first())
      return false;
    return advanceToMatch();
  }

  Sql6(Cursor driverCursor, SqlIndexCursor indexCursor, int columnIndex) throws DataSetException {
    // The index cursor is placed first, so its columns come before the driver's in the output row.
    super(new Cursor[] { indexCursor, driverCursor });
    this.driverCursor = driverCursor;
    this.indexCursor = indexCursor;
    this.keyColumn = columnIndex;
    this.keyValues = new Variant[2];
  }
}
