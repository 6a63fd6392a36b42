/*
 * Reads, writes and copies short key values through Packer's ascii short routines; flag 1 of
 * headerLength selects the packing form and flag 2 negates the encoded result.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Key element for a short stored in ascii packed form.  A first byte with
 * the high bit set is copied as a single byte value.
 */
class ShortKeyElement extends KeyElement {

  int readValue(int offset, Variant out) {
    if (readHeader(offset, out)) {
      rowAccess.seekRelative(offset, valueLength + 1);
      out.setShort(Packer.unpackAsciiShort(rowAccess.data,
                                           rowAccess.offset));
    }
    return (valueLength + 1);
  }

  int copyValue(KeyElement from, byte[] source, int pos, boolean trim, byte[] dest, int offset) throws
      DataSetException {
    int len = 1;
    byte value = source[pos];
    // A byte with the high bit set is copied as a one byte value; any other value is unpacked and
    // repacked with the last argument false.
    if ( (value & 0x80) == 0x80) {
      dest[offset] = value;
    }
    else {
      len = Packer.packAsciiShort(dest, offset,
                                  Packer.unpackAsciiShort(source, pos),
                                  false);
    }
    if ( (headerLength & 2) != 0) {
      return encodeNegated(dest, offset, len);
    }
    return len;
  }

  int writeValue(byte[] data, int pos, Variant value) throws DataSetException {
    if (value.isNull()) {
      return writeNull(data, pos, value);
    }
    else if ( (headerLength & 1) != 0) {
      int end = Packer.packAsciiShort(data, pos, value.getShort(), false);
      if ( (headerLength & 2) != 0) {
        return encodeNegated(data, pos, end);
      }
      return end;
    }
    // Without flag 1 the value is packed with the last argument true, and flag 2 is not applied.
    return Packer.packAsciiShort(data, pos, value.getShort(), true);
  }

  int getValueLength(byte[] data, int pos) {
    // Length is the low five bits of the first byte plus one. Example: a first byte of 0x03 gives
    // 4.
    return ( (data[pos] & 0x1f) + 1);
  }

  int computeLength() throws DataSetException {
    return 3;
  }

}
