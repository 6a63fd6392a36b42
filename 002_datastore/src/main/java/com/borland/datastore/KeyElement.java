/*
 * Base for codecs that write column values into row or key byte arrays behind a one-byte header,
 * and read them back through a RowBuffer that bind takes from the cursor. Header bit 128 marks
 * null, with 192 for an assigned null; bit 32 marks a short value whose length is in the low five
 * bits; bit 16 marks a two-byte length that follows; any other header starts a blob header.
 * Subclasses supply computeLength, readValue and writeValue, and the remaining hooks default to
 * no-ops or neutral results.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

abstract class KeyElement implements Cloneable {
  static final int TYPE_LONG = 6;
  static final int TYPE_SHORT = 2;
  static final int TYPE_BYTE = 1;
  static final int TYPE_NULL = 0;
  static final int TYPE_BLOB = 3;
  static final int TYPE_TEXT = 4;

  static final int FLAG_SHORT = 2;
  static final int FLAG_BYTE = 1;

  Cursor cursor;
  RowBuffer rowAccess;
  /**
   * Stays -99 until setTypeCode is called.
   */
  int typeCode = -99;
  int headerType;
  int headerLength;
  int prefixLength;
  byte[] buffer;
  int dataStart;
  int dataEnd;
  int fixedLength;
  int pendingLength;
  int maxSize;
  int columnIndex;
  int valueLength;
  int flags;

  int getEncodedLength() throws DataSetException {
    return computeLength();
  }

  /**
   * A null header becomes the two bytes 33 and its inverse. Any other value is moved to the end of
   * a computeLength-sized slot with every byte inverted, the header is rewritten, and the gap is
   * filled with 0xFF. Example: total 10, length 4 with a 1-byte header. The 3 payload bytes move
   * from pos+1..pos+3 to pos+7..pos+9, the header becomes 32|9, and pos+1..pos+6 become 0xFF.
   */
  final int encodeNegated(byte[] rb, int pos, int length) throws
      DataSetException {
    byte type = rb[pos];
    if ( (type & 128) == 128) {
      rb[pos + 1] = (byte) ~rb[pos];
      rb[pos] = (byte) 33;
      return 2;
    }
    else {
      int total = computeLength();
      int shift = total - length;
      int end = pos + length;
      // The header is 3 bytes when bit 16 is set and 1 byte otherwise; the extra 1 lets the
      // pre-decrement loop run once per payload byte.
      length = length - ( ( (type & 16) != 0 ? true : false) ? 3 : 1) + 1;

      // Copies from the back because the destination lies shift bytes to the right and can overlap
      // the source.
      while (--length > 0) {
        --end;
        rb[end + shift] = (byte) ~rb[end];
      }

      end += shift;
      if (total > 32) {
        shift = total - 3;
        rb[pos] = (byte) 16;
        // Bit 64 is set in the new header only when the old header lacked it.
        if ( (type & 64) == 0) {
          rb[pos] |= 64;
        }

        ++pos;
        rb[pos] = (byte) (shift >> 8);
        ++pos;
        rb[pos] = (byte) (shift & 255);
      }
      else {
        rb[pos] = (byte) (32 | total - 1);
        if ( (type & 64) == 0) {
          rb[pos] |= 64;
        }
      }

      for (++pos; pos < end; ++pos) {
        rb[pos] = (byte) -1;
      }

      return total;
    }
  }

  static final void invertRange(byte[] rb, int start, int length) {
    for (int end = start + length; start < end; ++start) {
      rb[start] = (byte) ~rb[start];
    }

  }

  void setFlag(boolean f) { }

  Locale getLocale() {
    return null;
  }

  boolean isLocalized() {
    return false;
  }

  final int writeNull(byte[] rb, int pos, Variant value) {
    if (value.isAssignedNull()) {
      rb[pos] = (byte) 192;
    }
    else {
      rb[pos] = (byte) 128;
    }

    // When both low bits of headerLength are set, the null is written in the negated two-byte form
    // that encodeNegated also uses.
    if ( (this.headerLength & 3) == 3) {
      rb[pos + 1] = (byte) ~rb[pos];
      rb[pos] = (byte) 33;
      return 2;
    }
    else {
      return 1;
    }
  }

  final void setTypeCode(int var) {
    typeCode = var;
  }

  abstract int computeLength() throws DataSetException;

  final boolean readHeader(int pos, Variant pv) {
    flags = rowAccess.readByte(pos);
    // The low five bits are kept as the inline length even when the header turns out to mark a
    // null.
    valueLength = flags & 31;
    if ( (flags & 128) != 0) {
      if ( (flags & 192) == 192) {
        pv.setAssignedNull();
      }
      else {
        pv.setUnassignedNull();
      }
      return false;
    }
    return true;
  }

  BlobStream readBlob(byte[] data, int pos, boolean flag) throws
      DataSetException {
    return null;
  }

  abstract int readValue(int pos, Variant pv) throws DataSetException;

  void writeDefault(byte[] data, int pos) { }

  final int getLength(int pos) {
    readColumn(pos, null);
    return valueLength;
  }

  int readColumn(int pos, Variant pv) {
    return -1;
  }

  int copyValue(KeyElement source, byte[] data, int pos, boolean flag,
                byte[] target, int targetPos) throws DataSetException {
    return 0;
  }

  abstract int writeValue(byte[] data, int pos, Variant pv) throws
      DataSetException;

  int writeNumber(byte[] data, int pos, long number) {
    return 0;
  }

  long readLong(int pos) {
    return 0L;
  }

  protected Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }

  }

  int readByte(byte[] data, int pos) {
    return (int) data[pos];
  }

  int getValueLength(byte[] data, int pos) {
    byte type;
    // The result includes the header: 1 byte for a null, for example, and 5 bytes for header 32|4.
    return ((type = data[pos]) & 128) != 0 ? 1 :
        (type & 32) == 32 ? (type & 31) + 1 :
        (type & 16) == 16 ? ((data[pos + 1] & 255) << 8 | data[pos + 2] & 255) + 3 :
        Packer.getBlobHeaderLength(data, pos);
  }

  int selectColumn(int column) {
    columnIndex = column;
    rowAccess.seekRelative(column, 14);
    return getValueLength(rowAccess.data, rowAccess.offset);
  }

  boolean isStringType() {
    return false;
  }

  boolean isNullAt(byte[] data, int pos) {
    return false;
  }

  boolean isVariableLength() {
    return false;
  }

  void setRange(byte[] data, int pos, int length) {
    this.headerType = data[pos];
    // Header 16 means a 3-byte header; every other header is taken to be 1 byte.
    if (this.headerType == 16) {
      this.dataStart = pos + 3;
      this.dataEnd = length - 3;
    }
    else {
      this.dataStart = pos + 1;
      this.dataEnd = length - 1;
    }

  }

  int encodeValue(byte[] rb, int pos, Variant value) throws DataSetException {
    // Keeps the target array so that later code can reach the bytes that were just written.
    this.buffer = rb;
    int length = this.writeValue(rb, pos, value);
    this.setRange(rb, pos, length);
    return length;
  }

  final void bind(Cursor cursor) {
    this.cursor = cursor;
    this.rowAccess = cursor.getBuffer();
  }

  void setSize(int size) { }

  KeyElement() {
    this.headerLength = 4;
    this.pendingLength = -1;
  }

  boolean isFixed() {
    return false;
  }
}
