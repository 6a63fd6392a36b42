/*
 * Row cursor over a byte array whose row starts are listed in offsets, with index as the current
 * row and the inherited offset as its start. init supplies the array, the row starts, the count
 * and end, and each move sets offset from offsets[index]. While index < count, getEnd returns
 * offsets[index + 1], so offsets needs an entry at count; past that it returns end. readByte and
 * seekRelative work relative to the current row's start.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class RecordIndexCursor extends AbstractRowCursor {
  private int index, count, end;
  private int[] offsets;

  int getPosition() {
    return index;
  }

  int getCount() {
    return count;
  }

  /**
   * Accepts count as well as 0..count-1; count places the cursor past the last row, which atEnd
   * then reports.
   */
  boolean setPosition(int to) throws DataSetException {
    if ((to < 0) || (to > count)) {
      return false;
    }
    index = to;
    offset = offsets[to];
    return true;
  }

  boolean movePrior() throws DataSetException {
    index--;
    if (index >= 0) {
      offset = offsets[index];
      return true;
    }
    else {
      return false;
    }
  }

  final boolean moveNext() throws DataSetException {
    index++;
    if (index < count) {
      offset = offsets[index];
      return true;
    }
    else {
      return false;
    }
  }

  int getLength() {
    return getEnd() - offset;
  }

  /**
   * Scans forward from offset + headLen for two zero bytes when push is set, else for three, then
   * steps back one byte. The array must hold the terminator, since no bound is checked. With the
   * zeros 5 bytes past the header, push gives 5 and non-push gives 4.
   */
  int findEnd(int headLen, boolean push) {
    int i = offset + headLen - 1;

    if (push) { //look for double-zero terminator
      while (true) {
        i++;
        if (data[i] != 0 || data[i + 1] != 0) {
          continue;
        }
        else {
          break;
        }
      }
    }
    else {
      while (true) {
        i++;
        if (data[i] != 0 || data[i + 1] != 0 || data[i + 2] != 0) {
          continue;
        }
        else {
          break;
        }
      }
      i--;
    }
    return i - offset - headLen;
  }

  /**
   * The parameter is relative to the current row's start; the field of the same name picks the
   * row.
   */
  int readByte(int index) {
    offset = offsets[this.index];
    index += offset;
    return (int)data[index] & 0xff;
  }

  /**
   * Only moves offset to index bytes past the current row's start; length plays no part here.
   */
  void seekRelative(int index, int length) {
    offset = offsets[this.index] + index;
  }

  void reset() {}

  int getOverhead() {
    return 0;
  }

  int getEnd() {
    if (index < count) {
      return offsets[index + 1];
    }
    return end;
  }

  final void init(byte[] data, int end, int[] offsets, int count) throws DataSetException {
    this.data = data;
    this.end = end;
    this.offsets = offsets;
    this.count = count;
    if (offsets.length > 0) {
      setPosition(0);
    }
  }

  boolean ensureRow(int row) throws DataSetException {
    return setPosition(row);
  }

  boolean atEnd() {
    return index >= count;
  }

  boolean advance() throws DataSetException {
    return moveNext();
  }

  int getStartRow() {
    return 0;
  }
}
