/*
 * Stores time values through LongCodec's packing, subtracting Variant.getTimeZoneOffset() when
 * writing and adding it back when reading. The headerLength flags choose the packing and negation
 * as in LongCodec.writeValue.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class TimeCodec extends LongCodec {
  int readValue(int offset, Variant value) {
    if (readHeader(offset, value)) {
      value.setTime(readLong(offset) + Variant.getTimeZoneOffset());
    }
    return valueLength + 1;
  }

  int writeValue(byte[] data, int offset, Variant value) throws DataSetException {
    if (value.isNull()) {
      return writeNull(data, offset, value);
    }
    else {
      int len;
      long millis = value.getAsLong() - Variant.getTimeZoneOffset();
      if ( (headerLength & 1) != 0) {
        len = Packer.packAsciiLong(data, offset, millis, false);
        if ( (headerLength & 2) != 0) {
          return encodeNegated(data, offset, len);
        }
        else {
          return len;
        }
      }
      return Packer.packAsciiLong(data, offset, millis, true);
    }
  }
}
