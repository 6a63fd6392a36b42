/*
 * Reads a log cursor's buffer in place, measuring lengths from the inherited offset.
 */
package com.borland.datastore;

class BlockScanner
  extends RowBuffer {
  private TxContext owner;
  private int size;

  int lastIndex() {
    return -1;
  }

  int getLength() {
    return this.getEnd() - super.offset;
  }

  /**
   * Returns, relative to offset+start, the index of the first of two consecutive zero bytes, or
   * the index just before a run of three when twoZeros is false; e.g. offset 0, start 2 and bytes
   * 5,0,0 give 1.
   */
  int findEnd(int start, boolean twoZeros) {
    int end = super.offset + start - 1;
    if (twoZeros) {
      while (this.data[++end] != 0 || this.data[end + 1] != 0) {
        ;
      }
    }
    else {
      while (this.data[++end] != 0 || this.data[end + 1] != 0 || this.data[end + 2] != 0) {
        ;
      }

      --end;
    }

    end -= super.offset;
    end -= start;
    return end;
  }

  int readByte(int index) {
    super.offset = 0;
    return this.data[index] & 255;
  }

  final void seekRelative(int offset, int limit) {
    super.offset = offset;
  }

  int getEnd() {
    return this.size;
  }

  BlockScanner(TxContext owner, LogCursor cursor) {
    this.owner = owner;
    this.data = cursor.logBuf;
  }



}
