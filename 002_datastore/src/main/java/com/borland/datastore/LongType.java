/*
 * Fixed eight-byte long codec: every read, write and length query uses eight bytes through Packer.
 * setRange records header type 144 with an eight-byte end.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Codec for long columns stored in eight bytes.
 */

class LongType extends KeyElement {

  int readValue(int start, Variant v) {
    // No header is read; the value is the eight bytes at the buffer offset.
    rowAccess.seekRelative(start, 8);
    v.setLong(Packer.unpackLong(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset));
    return 8;
  }

  int writeValue(byte[] data, int start, Variant v) {
    Packer.packLong(data, start, v.getLong());
    return 8;
  }

  int readByte(byte[] data, int start) {
    // Returns 144 whatever the data holds, matching the header type set in setRange.
    return 144;
  }

  int getValueLength(byte[] data, int start) {
    return 8;
  }

  final boolean isVariableLength() {
    return true;
  }

  final void setRange(byte[] target, int iFrom, int iThru) {
    headerType = 144;
    dataStart = iFrom;
    dataEnd = 8;
  }

  int computeLength() throws DataSetException {
    return 8;
  }
}
