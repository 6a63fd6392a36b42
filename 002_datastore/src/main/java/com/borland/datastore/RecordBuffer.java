/*
 * A cursor over the records of one RecordBlock that exposes each record as a logical byte range.
 * In the fixed layout, a record is a 4-byte key, a 4-byte value and blockSize data bytes. In the
 * packed layout, a record has a 2-byte length and, when eof is set, a one-byte shared-prefix
 * length; the prefix is rebuilt in buffer. Logical offsets below bufferLimit read from buffer, and
 * later ones read from data at dataOffset. attach must run first so that data and owner are set.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class RecordBuffer
    extends RowBuffer {

  RecordBlock owner;
  /**
   * The end position for stepping; advance and scanFrom stop once start reaches it.
   */
  private int cursorPos;
  int recordStart;
  int headerSize;
  int dataOffset;
  int valueLength;
  byte[] data;
  /**
   * bufferLimit is the number of rebuilt prefix bytes valid in buffer; bytes written past it are
   * scratch.
   */
  private int bufferSize, bufferLimit;
  private int blockSize;
  int nextOffset, blockCount;
  private boolean packed;
  private int spare;
  private int prevStart;
  private byte[] buffer;

  final int getEnd() {
    return super.start;
  }

  final void writeRecord(CachedRowCursor rowCursor) {
    rowCursor.setMark(0);
    rowCursor.setRowBytes(this.packed, gatherBytes(), 0, getLength());
  }

  final void writeRecordWithLength(CachedRowCursor rowCursor) {
    rowCursor.setMark(getCurrentKey());
    rowCursor.lastIndex = getCurrentValue();
    rowCursor.setRowBytes(this.packed, gatherBytes(), 0, getLength());
  }

  final void writeValue(CachedRowCursor rowCursor) {
    writeAt(rowCursor, getCurrentKey(), getCurrentValue());
  }

  /**
   * Passes only the suffix bytes from data, not the rebuilt prefix, unlike writeRecord.
   */
  final void writeAt(CachedRowCursor rowCursor, int key, int value) {
    rowCursor.setMark(key);
    rowCursor.lastIndex = value;
    rowCursor.setRowBytes(this.packed, data, dataOffset, valueLength);
  }

  final int getLength() {
    return bufferLimit + valueLength;
  }

  final byte[] gatherBytes() {
    // Appends the suffix after the prefix. For example, bufferLimit 3 and valueLength 5 fill
    // buffer[3..7], giving a record of 8 bytes starting at 0.
    int e = bufferLimit + valueLength;
    int s = dataOffset;
    for (int i = bufferLimit; i < e; i++) {
      buffer[i] = data[s++];
    }
    return buffer;
  }

  // Returns the length from s up to the terminating run of zero bytes
  // (two zeros when twoZeros is set, otherwise three).
  final int findEnd(int s, boolean twoZeros) {
    int i;
    // When s falls in the prefix, the result is read from buffer at s, and the scan crosses into
    // data where the prefix ends. In the three-zero case, the result here and below is one less
    // than the number of bytes before the run.
    if (s < bufferLimit) {
      super.data = buffer;
      offset = s;
      for (i = s - 1; ; ) {
        if (++i >= bufferLimit) {
          break;
        }
        if (buffer[i] == 0) {
          if ( ++i < bufferLimit) {
            if (buffer[i] == 0) {
              if (twoZeros) {
                return i - 1 - s;
              }
              if (++i < bufferLimit) {
                if (buffer[i] == 0) {
                  return i - 3 - s;
                }
              }
              else if (data[dataOffset] == 0) {
                return i - 3 - s;
              }
            }
          }
          else if (data[dataOffset] == 0) {
            if (twoZeros) {
              return i - 1 - s;
            }
            if (data[dataOffset + 1] == 0) {
              return i - 2 - s;
            }
          }
        }
      }
      // the terminator lies in the value data: copy it into the buffer while scanning
      int f = dataOffset - 1;
      for (i = bufferLimit - 1; ; ) {
        byte b1 = data[++f];
        buffer[++i] = b1;
        if (b1 == 0 && data[f + 1] == 0) {
          if (twoZeros) {
            return i - s;
          }
          b1 = data[++f];
          buffer[++i] = b1;
          if (b1 == 0 && data[f + 1] == 0) {
            return i - 2 - s;
          }
        }
      }
    }
    else {
      super.data = data;
      offset = dataOffset + (s - bufferLimit);
    }
    // No bound is checked, so the zero run must exist. For example, twoZeros with offset 10 and
    // bytes A B 0 0 stops i at 13, backs it up to 11, and returns 2.
    i = offset - 1;
    if (twoZeros) {
      while (data[++i] != 0 || data[++i] != 0) {
        ;
      }
      i = i - 2;
    }
    else {
      while (data[++i] != 0 || data[++i] != 0 || data[++i] != 0) {
        ;
      }
      i = i - 3 - 1;
    }
    return i - offset + 1;
  }

  static final int getHeaderStart(byte[] data1, int pos) {
    pos--;
    // The byte before pos holds a 5-bit count. For example, pos 100 with count 3 gives 99 - 8 =
    // 91.
    return pos - ( (data1[pos] & 0x1f) + 1 + 4);
  }

  final void close() {
    super.data = data;
    offset = getHeaderStart(data, super.start);
  }

  final void reset() {
    super.data = data;
    offset = super.start;
  }

  final int getOverhead() {
    super.data = data;
    offset = dataOffset;
    // The overhead is the first data byte's low 5 bits plus that byte itself.
    return 1 + (super.data[offset] & 0x1f);
  }

  final void seekRelative(int offset1, int valueLength1) {
    int len, i, f;

    if (offset1 < bufferLimit) {
      super.data = buffer;
      offset = offset1;
      // len ends one above the number of bytes to copy. For example, bufferLimit 5, offset1 2 and
      // valueLength1 10 copy 7 bytes into buffer[5..11], so all 10 bytes lie in buffer from offset
      // 2.
      len = valueLength1 - (bufferLimit - offset1) + 1;
      f = dataOffset - 1;
      i = bufferLimit - 1;
      while (--len > 0) {
        buffer[++i] = data[++f];
      }
    }
    else {
      super.data = data;
      offset = dataOffset + (offset1 - bufferLimit);
    }
  }

  final int readByte(int offset) {
    int i;
    if (offset < bufferLimit) {
      return buffer[offset] & 0xff;
    }
    else {
      i = dataOffset + (offset - bufferLimit);
      return data[i] & 0xff;
    }
  }

  final int getPreviousKey() {
    // The first record has no predecessor, so its previous key is 0.
    if (recordStart <= owner.dataStart) {
      return 0;
    }
    return readIntUnchecked(recordStart - headerSize);
  }

  final int getCurrentKey() {
    return readIntUnchecked(recordStart);
  }

  final int getCurrentValue() {
    return readInt(recordStart);
  }

  final int getOffset() {
    if (packed) {
      return prevStart;
    }
    // In the fixed layout, the previous record starts one header size back.
    return recordStart - headerSize;
  }

  final void addToCounter(int offset1, int adjustValue) throws DataSetException {
    int index;

    index = offset1;
    // Offset 31 is used as given; any other offset is a record start, and its value int sits 4
    // bytes after the key.
    if (offset1 != 31) {
      index = offset1 + 4;
    }
    IndexListener logger = ( (TxOperation) owner.table).txLog;
    // The change is logged as a delta before the bytes are modified.
    if (logger != null) {
      logger.txLog.logIncInt(owner.block, index, adjustValue);
    }
    int j = ( (data[index] & 0xff) << 24)
        | ( (data[index + 1] & 0xff) << 16)
        | ( (data[index + 2] & 0xff) << 8)
        | (data[index + 3] & 0xff);

    j += adjustValue;
    data[index] = (byte) (j >> 24);
    data[index + 1] = (byte) (j >> 16);
    data[index + 2] = (byte) (j >> 8);
    data[index + 3] = (byte) j;
  }

  final int getCurrent() {
    return recordStart;
  }

  final int readValueAtEnd() {
    return readInt(getEndIndex());
  }

  final int getEndIndex() {
    if (recordStart == owner.dataStart) {
      // At the block's first record, the end index falls back to offset 31.
      return 31;
    }
    return recordStart - headerSize;
  }

  final void writeInt(int offset1, int value) throws DataSetException {
    int index = offset1;
    if (offset1 != 31) {
      index = offset1 + 4;
    }
    IndexListener logger = ( (TxOperation) owner.table).txLog;
    if (logger != null) {
      logger.txLog.logSetInt(owner.block, index, value);
    }
    data[index] = (byte) (value >> 24);
    data[index + 1] = (byte) (value >> 16);
    data[index + 2] = (byte) (value >> 8);
    data[index + 3] = (byte) value;
  }

  final int readPrimary() {
    return readInt(31);
  }

  final int readLast() {
    return readInt(cursorPos - headerSize);
  }

  final int readInt(int offset1) {
    if (packed) {
      // The packed layout has no key or value ints to read, so 0 is returned.
      return 0;
    }
    int i = offset1;
    if (offset1 != 31) {
      i = offset1 + 4;
    }
    return ( (data[i] & 0xff) << 24)
        | ( (data[i + 1] & 0xff) << 16)
        | ( (data[i + 2] & 0xff) << 8)
        | (data[i + 3] & 0xff);
  }

  private final int readIntUnchecked(int offset) {
    if (packed) {
      return 0;
    }
    return ( (data[offset] & 0xff) << 24)
        | ( (data[offset + 1] & 0xff) << 16)
        | ( (data[offset + 2] & 0xff) << 8)
        | (data[offset + 3] & 0xff);
  }

  private final void reserved() {
  }

  final boolean advance() {
    int prev, src;

    // Returns false once the end position is reached, leaving the current record unchanged.
    if (super.start >= cursorPos) {
      return false;
    }
    if (packed) {
      prevStart = recordStart;
      recordStart = super.start;
      valueLength = ( (data[super.start++] & 0xff) << 8) | (data[super.start++] & 0xff);
      if (super.eof) {
        prev = nextOffset;
        nextOffset = data[super.start++] & 0xff;
        src = dataOffset;
        // A prefix that is shorter or equal just truncates buffer. A longer prefix appends its
        // extra bytes from the previous record's suffix; for example, going from prefix 3 to
        // prefix 5 copies 2 bytes from the old dataOffset. Either way, bufferLimit ends equal to
        // nextOffset.
        if (prev >= nextOffset) {
          bufferLimit = nextOffset;
        }
        else {
          for (prev = 1 + nextOffset - prev; --prev > 0; ) {
            buffer[ bufferLimit++] = data[src++];
          }
        }
      }
      dataOffset = super.start;
      super.start += valueLength;
      blockCount++;
    }
    else {
      recordStart = super.start;
      // In the fixed layout, data follows the 8-byte key and value.
      dataOffset = 8 + super.start;
      super.start += headerSize;
    }
    return true;
  }

  final int scanFrom(CachedRowCursor rowCursor) {
    int prev, src, matchValue = 2;
    // Steps through packed records as advance does, but compares only those whose prefix length is
    // at most rowCursor.matchOffset. A compareKey result other than 2 ends the scan, and 2 is
    // returned when the end is reached.
    while (cursorPos > super.start) {
      prevStart = recordStart;
      recordStart = super.start;
      valueLength = ( (data[super.start++] & 0xff) << 8) | (data[super.start++] & 0xff);
      if (super.eof) {
        prev = nextOffset;
        nextOffset = data[super.start++] & 0xff;
        src = dataOffset;
        if (prev >= nextOffset) {
          bufferLimit = nextOffset;
        }
        else {
          for (prev = 1 + nextOffset - prev; --prev > 0; ) {
            buffer[ bufferLimit++] = data[src++];
          }
        }
      }
      dataOffset = super.start;
      super.start += valueLength;
      blockCount++;
      if (rowCursor.matchOffset >= nextOffset) {
        matchValue = rowCursor.compareKey(nextOffset, data, dataOffset, valueLength);
        if (matchValue != 2) {
          break;
        }
      }
    }
    return matchValue;
  }

  final void moveToEnd() {
    if (packed) {
      // Packed prefixes can only be rebuilt in order, so the last record is reached by stepping
      // forward from the block start.
      initAt(owner.dataStart, owner.dataEnd);
      while (advance()) {
        ;
      }
    }
    else {
      bufferLimit = nextOffset = 0;
      super.start = cursorPos = owner.dataEnd;
      recordStart = super.start - headerSize;
      dataOffset = recordStart + 8;
      valueLength = blockSize;
    }
  }

  final void positionAt(int from) {
    bufferLimit = nextOffset = 0;
    super.start = from + headerSize;
    recordStart = from;
    dataOffset = 8 + from;
    valueLength = blockSize;
  }

  final void initAt(int startPos, int endPos) {
    cursorPos = endPos;
    super.start = recordStart = startPos;
    bufferLimit = nextOffset = 0;
    if (packed) {
      dataOffset = valueLength = prevStart = blockCount = 0;
    }
    else {
      dataOffset = 0;
      valueLength = blockSize;
    }
  }

  final void attach(RecordBlock block, int from) {
    data = block.data;
    packed = block.compact;
    owner = block;
    initAt(from, owner.dataEnd);
  }

  RecordBuffer(int myBlockSize, int maxRecordSize, boolean eof1) {
    blockSize = myBlockSize;
    // The header is blockSize data bytes plus the 4-byte key and value ints; buffer holds a whole
    // record of up to maxRecordSize bytes.
    headerSize = myBlockSize + 4 + 4;
    bufferSize = maxRecordSize;
    super.eof = eof1;
    buffer = new byte[maxRecordSize];
  }

}
