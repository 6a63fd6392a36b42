/*
 * Encodes long values in row data with Packer's ASCII long form, where the low five bits of the
 * header byte count the bytes after it. readValue and readLong decode through the shared row
 * cursor, and writeValue picks the packing from the headerLength flags. copyValue repacks a source
 * entry and keeps a null header byte as it is.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class LongCodec extends KeyElement {
  int readValue(int offset, Variant value) {
    // The number is read only when readHeader returns true, yet valueLength + 1 bytes are reported
    // as consumed either way.
    if (readHeader(offset, value)) {
      value.setLong(readLong(offset));
    }
    return valueLength + 1;
  }

  long readLong(int offset) {
    rowAccess.seekRelative(offset, valueLength + 1);
    return Packer.unpackAsciiLong( ( (RowBuffer)rowAccess).data, ( (RowBuffer)rowAccess).offset);
  }

  int copyValue(KeyElement src, byte[] sData, int sOffset, boolean push, byte[] dData, int
                dOffset) throws DataSetException {
    int len;
    byte header = sData[sOffset];
    if ( (sData[sOffset] & 0x80) == 0x80) { //null
      dData[dOffset] = header;
      len = 1;
    }
    else {
      len = Packer.packAsciiLong(dData, dOffset, Packer.unpackAsciiLong(
          sData, sOffset), false);
    }
    if ( (headerLength & 2) != 0) {
      return encodeNegated(dData, dOffset, len);
    }
    else {
      return len;
    }
  }

  int writeValue(byte[] data, int offset, Variant value) throws DataSetException {
    if (value.isNull()) {
      return writeNull(data, offset, value);
    }
    else {
      // Bit 1 of headerLength selects packing with false as the last argument and allows negation
      // through bit 2; otherwise true is passed and no negation is applied.
      if ( (headerLength & 1) != 0) {
        valueLength = Packer.packAsciiLong(data, offset, value.getLong(), false);
        if ( (headerLength & 2) != 0) {
          return encodeNegated(data, offset, valueLength);
        }
        else {
          return valueLength;
        }
      }
      return Packer.packAsciiLong(data, offset, value.getLong(), true);
    }
  }

  /**
   * Header length bits plus one for the header itself: a header of 0x25 gives 6.
   */
  int getValueLength(byte[] array, int offset) {
    return ( (int)array[offset] & 0x1f) + 1;
  }

  int computeLength() {
    return 9;
  }

}
