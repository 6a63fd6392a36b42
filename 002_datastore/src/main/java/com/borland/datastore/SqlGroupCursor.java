/*
 * Folds each run of adjacent driver rows that share the same group-column bytes into one output
 * row. readGroup copies the current driver row's raw key bytes, resets the subclass's
 * accumulators, and keeps accumulating rows until the driver ends or a row's key differs. It then
 * runs calc() to build the output. The row that ended the group stays current and starts the next
 * group, and exhausted records that the driver has run out. An optional second key is tracked on
 * its own and sets sameColumnData when it repeats within a group.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

public abstract class SqlGroupCursor extends SqlCalcCursor {
  private boolean exhausted;
  private int groupColumnCount;
  private byte[] groupKey;
  private int groupLength;
  private int keyLength;
  public boolean sameColumnData;
  private boolean hasSecondKey;
  private boolean hasExtraKeys;

  /**
   * Compares the last minLength key bytes from the driver row against groupKey, working backwards
   * from offset+length. With length 10 and minLength 4, bytes 9 down to 6 are compared, and the
   * result is true only if all four match.
   */
  private final boolean matchesGroupKey(int offset, int length, int minLength) throws DataSetException {
    RowBuffer buffer = cursor.buffer;

    offset += length;
    int toLength = length - minLength;

    while (length > toLength && buffer.data[--offset] == groupKey[length - 1])
      --length;
    // The first byte is a column header: a null (0x80) and an assigned null (0xC0) are one group.
    if (length == toLength + 1 && (buffer.data[offset] & groupKey[length - 1] & 0x80) != 0)
      --length;
    return length == toLength;
  }

  // assumptions:  cursor is positioned on a record
  private final boolean checkGroupBoundary() throws DataSetException {
    sameColumnData = false;
    RowBuffer buffer = cursor.buffer;
    KeyElement[] elements = cursor.elements;
    int length = 0;
    int offset = -1;

    if (groupColumnCount > 0) {
      // selectColumn returns each column's byte length. The running total is passed on, so the
      // group columns are read as one run from buffer.offset.
      length = elements[0].selectColumn(0);
      offset = buffer.offset;
      for (int c = 1; c < groupColumnCount; ++c)
        length += elements[c].selectColumn(length);
      // A different key length or different key bytes ends the group, and this driver row becomes
      // the first row of the next one.
      if (keyLength != length || !matchesGroupKey(offset, keyLength, keyLength))
        return false;
    }

    if (hasSecondKey) {
      length += elements[groupColumnCount].selectColumn(length);
      if (groupColumnCount == 0)
        offset = buffer.offset;
      if (groupLength == length && matchesGroupKey(offset, groupLength, groupLength - keyLength))
        sameColumnData = true;
      else {
        // Stores this row's second key so the next row is compared against it.
        System.arraycopy(buffer.data, buffer.offset, groupKey, keyLength, length - keyLength);
        // cache, so saved value includes changed group columns
        groupLength = length;
      }
    }
    return true;
  }

  private final void captureGroupKey() throws DataSetException {
    RowBuffer buffer = cursor.buffer;
    KeyElement[] elements = cursor.elements;
    int length = 0;
    int offset = -1;

    if (groupColumnCount > 0) {
      length = elements[0].selectColumn(0);
      offset = buffer.offset;
      for (int c = 1; c < groupColumnCount; ++c)
        length += elements[c].selectColumn(length);
    }
    groupLength = keyLength = length;

    if (hasSecondKey) {
      groupLength += elements[groupColumnCount].selectColumn(length);
      if (groupColumnCount == 0)
        offset = buffer.offset;
    }

    // Nothing is copied when there are no key bytes.
    if (groupLength > 0)
      System.arraycopy(buffer.data, offset, groupKey, 0, groupLength);

    // The group column values go into the leading output variants only when hasExtraKeys is false.
    if (!hasExtraKeys)
      for (int c = 0; c < groupColumnCount; ++c) {
        Variant variant = (Variant)variants[c];
        variant.setVariant(cursor.getValue(c));
      }
  }

  protected abstract void resetAccumulators() throws DataSetException;
  protected abstract void accumulate() throws DataSetException;

  private final void readGroup() throws DataSetException {
    captureGroupKey();
    resetAccumulators();

    for (;;) {
      // first key is already verified.
      accumulate();
      // At the driver's end, next() reports no further groups.
      if (!cursor.next()) {
        exhausted = true;
        break;
      }
      exhausted = false;
      // read while the group key is the same
      if (!checkGroupBoundary())
        break;
    }
    calc();
  }

  public boolean next() throws DataSetException {
    // Set when the previous readGroup ran the driver to its end.
    if (exhausted)
      return false;
    readGroup();
    return true;
  }

  public boolean first() throws DataSetException {
    // An empty driver yields no groups.
    if (!cursor.first())
      return false;
    readGroup();
    return true;
  }

  public void init(DataStoreConnection connection, Cursor driver, int groupColumnCount, int[] columnIndexes,
                   int colCount, Column[] columns, boolean hasSecondKey, boolean hasExtraKeys) throws DataSetException {
    this.groupColumnCount = groupColumnCount;
    this.hasSecondKey = hasSecondKey;
    this.sameColumnData = false;
    this.hasExtraKeys = hasExtraKeys;

    // groupKey is sized to the largest encoded length of the group columns plus the second key, so
    // every captured key fits.
    int groupMax = 0;
    for (int c = 0; c < groupColumnCount; ++c)
      groupMax += driver.elements[c].computeLength();
    if (hasSecondKey)
      groupMax += driver.elements[groupColumnCount].computeLength();
    // Passes columns.length as the calculated count and asks for a variable-length layout.
    super.init(connection, driver, columnIndexes, columns.length, columns, false);
    groupKey = new byte[groupMax];
  }
}
