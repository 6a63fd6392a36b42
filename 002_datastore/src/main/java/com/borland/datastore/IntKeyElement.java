/*
 * Reads and writes four byte integers through Packer with no header or null marker, so each value
 * occupies exactly four bytes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Key element for a four byte integer
 */
class IntKeyElement extends KeyElement {

  int packKey(byte[] data, int pos, int entry) {
    Packer.packInt(data, pos, entry);
    return 4;
  }

  int unpackKey(int pos) {
    rowAccess.seekRelative(pos, 4);
    return Packer.unpackInt(rowAccess.data, rowAccess.offset);
  }

  int readValue(int offset, Variant out) {
    rowAccess.seekRelative(offset, 4);
    out.setInt(Packer.unpackInt(rowAccess.data, rowAccess.offset));
    return 4;
  }

  int writeValue(byte[] data, int pos, Variant value) {
    Packer.packInt(data, pos, value.getInt());
    return 4;
  }

  int readByte(byte[] data, int pos) {
    return 0x90;
  }

  int getValueLength(byte[] data, int pos) {
    return 4;
  }

  final boolean isVariableLength() {
    return true;
  }

  final void setRange(byte[] data, int start, int end) {
    // The given data and end are ignored: the range is fixed at four bytes from start, with header
    // 0x90, the value readByte returns.
    headerType = 0x90;
    dataStart = start;
    dataEnd = 4;
  }

  int computeLength() throws DataSetException {
    return 4;
  }
}
