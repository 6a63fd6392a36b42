package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 <H3>Date column implementation</H3>:<br>
<br>
 DateColumnStore: This specialized implementation of LongCodec uses a long integer to represent
 a calendar date.<br>
<br>
 see also {@link LongCodec}
 */

class DateColumnStore extends LongCodec {

  int readValue(int columnIndex, Variant value) {
    if (readHeader(columnIndex, value)) {
      long longValue = readLong(columnIndex);
      // Undoes the offset subtracted in writeValue. For example, with offset 3600000, a stored
      // 82800000 reads back as 86400000.
      value.setDate(longValue + Variant.getTimeZoneOffset());
    }
    return valueLength + 1;
  }

  int writeValue(byte[] buffer, int offset, Variant value)
    throws DataSetException {
    if (value.isNull()) return writeNull(buffer, offset, value);

    // get the long value
    long longValue = value.getAsLong();
    longValue -= Variant.getTimeZoneOffset();

    // Bit 0 of headerLength selects packing with a false flag, and bit 1 also negates the packed
    // bytes.
    if ((headerLength & 1) != 0) {
      int len = Packer.packAsciiLong(buffer, offset, longValue, false);
      if ((headerLength & 2) != 0) {
        return encodeNegated(buffer, offset, len);
      }
      else return len;
    }
    else return Packer.packAsciiLong(buffer, offset, longValue, true);
  }
}
