/*
 * Stores a timestamp as an outer header byte, an inner ASCII-packed long of zone-adjusted
 * milliseconds, and an optional 4-byte nanosecond int. The outer header's low five bits count
 * everything after it, so readValue detects nanos by subtracting the inner long's size. writeValue
 * leaves nanos out when they are zero and headerLength bit 1 is clear, while copyValue always
 * writes them.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class TimestampCodec extends LongCodec {
  /**
   * With an inner long of 6 bytes after its header and an outer length of 11, len3 is 11 - 6 - 1 =
   * 4 and nanos are read; an outer length of 7 gives len3 0, and nanos stay 0.
   */
  int readValue(int offset, Variant value) {
    if (readHeader(offset, value)) {
      int len1 = valueLength;

      offset++;
      readHeader(offset, value);

      int len2 = valueLength;
      long num = readLong(offset);

      offset += (valueLength + 1);

      int nanos = 0;
      int len3 = len1 - len2 - 1;

      if (len3 == 4) {
        rowAccess.seekRelative(offset, len3);
        nanos = Packer.unpackInt( ( (RowBuffer)rowAccess).data, ( (RowBuffer)rowAccess).offset);
      }

      value.setTimestamp(num + Variant.getTimeZoneOffset(), nanos);
      return len1 + 1;
    }
    else {
      return 1;
    }
  }

  /**
   * Rebuilds the entry with the long repacked using false and all four nanosecond bytes present,
   * then rewrites the outer header from the new length.
   */
  int copyValue(KeyElement src, byte[] sData, int sOffset, boolean push, byte[] dData, int
                dOffset) throws DataSetException {
    int dStart = dOffset;
    int sLen;
    byte header = sData[sOffset];

    if ( (sData[sOffset] & 0x80) == 0x80) { //null
      dData[dOffset] = header;
      sLen = 1;
    }
    else {
      sLen = ( (int) sData[sOffset] & 0x1f);
      dData[dOffset] = header;
      dOffset++;
      sOffset++;
      int lenlen = ( (int) sData[sOffset] & 0x1f);
      int len2 = sLen - lenlen - 1; // length of nanoseconds (if non-zero)

      dOffset = dOffset + Packer.packAsciiLong(dData, dOffset, Packer.unpackAsciiLong(sData,
          sOffset), false);
      sOffset = sOffset + 1 + lenlen;
      int nanos = 0;
      if (len2 == 4) { // and get nanos if present
        nanos = Packer.unpackInt(sData, sOffset);
      }
      Packer.packInt(dData, dOffset, nanos);
      dOffset += 4;
      dData[dStart] = (byte) ( (0x20) | (dData[dStart + 1] & 0x40) | (dOffset - dStart - 1));
      sLen = dOffset - dStart;
    }
    if ( (headerLength & 2) != 0) {
      return encodeNegated(dData, dStart, sLen);
    }
    else {
      return sLen;
    }
  }

  int writeValue(byte[] data, int offset, Variant value) throws DataSetException {
    if (value.isNull()) {
      return writeNull(data, offset, value);
    }
    else {
      int dStart = offset;
      offset++;
      offset = offset +
          Packer.packAsciiLong(data, offset, value.getAsLong() - Variant.getTimeZoneOffset(),
                               (headerLength & 1) == 0);
      int nanos = value.getTimestamp().getNanos();
      // store nanos only if nonzero or when flag 1 is set
      if ( (nanos != 0) || ( (headerLength & 1) != 0)) {
        Packer.packInt(data, offset, nanos);
        offset += 4;
      }
      // The outer header is 0x20, plus bit 0x40 copied from the inner long's header, plus the
      // count of bytes after it: a 6-byte long with its header and nanos gives 0x20 | 11.
      data[dStart] = (byte) ( (0x20) | (data[dStart + 1] & 0x40) | (offset - dStart - 1));
      if ( (headerLength & 2) != 0) { // negate
        return encodeNegated(data, dStart, offset - dStart);
      }
      else {
        return offset - dStart;
      }
    }
  }

  int computeLength() {
    return 15;
  }
}
