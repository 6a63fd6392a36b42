/*
 * Key element for float values that Packer packs four bytes at a time; flag 1 of headerLength
 * selects the packing form and flag 2 negates the encoded bytes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class FloatKeyElement extends AsciiIntType {

  /**
   * Copies the four packed bytes; with flag 2 set, the copy is negated in place and that encoded
   * length is returned.
   */
  int copyValue(KeyElement from, byte[] source, int pos, boolean trim, byte[] dest, int offset) throws
      DataSetException {
    int len = Packer.copyBytes(source, pos, dest, offset, 4);

    if ( (headerLength & 2) != 0) {
      return encodeNegated(dest, offset, len);
    }
    else {
      return len;
    }
  }

  /**
   * Reads a value only when the header reports one, but returns the header byte plus the value
   * length in either case.
   */
  int readValue(int offset, Variant out) {
    if (readHeader(offset, out)) {
      rowAccess.seekRelative(offset, valueLength + 1);
      out.setFloat(Packer.unpackFloat(rowAccess.data, rowAccess.offset));
    }
    return (valueLength + 1);
  }

  int writeValue(byte[] data, int pos, Variant value) throws DataSetException {
    // Nulls go through writeNull; flag 2 is applied only together with flag 1.
    if (value.isNull()) {
      return writeNull(data, pos, value);
    }
    if ( (headerLength & 1) != 0) {
      int end = Packer.packFloat(data, pos, value.getFloat(), true);
      if ( (headerLength & 2) != 0) {
        return encodeNegated(data, pos, end);
      }
      else {
        return end;
      }
    }
    else {
      return Packer.packFloat(data, pos, value.getFloat(), false);
    }
  }
}
