/*
 * Encodes string columns through the cursor's encoder. Up to 31 characters go inline behind a
 * 1-byte header with the length in the low bits; up to fixedLength characters go behind a 3-byte
 * header. Longer strings become blobs: on a dirty cursor only a 5-byte blob header is written, and
 * the encoded bytes are left in buffer, dataStart and dataEnd; otherwise writeEncodedBlob stores
 * them at once. readValue reverses this, using readString or the cursor's decoder.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class LocalizedStringCodec extends BlobCodec {
  Locale locale;

  Locale getLocale() {
    return this.locale;
  }

  boolean isStringType() {
    return true;
  }

  int readValue(int pos, Variant pv) throws DataSetException {
    int start = pos;
    pos = readColumn(pos, pv);
    // A null header takes exactly 1 byte.
    if ( (flags & 128) != 0) {
      return 1;
    }
    // When bits 8 to 64 of the header equal exactly 8, the value is read through readString;
    // otherwise the valueLength bytes after the header are decoded.
    if ( (flags & 120) == 8) {
      pv.setString(readString(rowAccess.data, rowAccess.offset));
      return pos - start;
    }
    else {
      this.rowAccess.seekRelative(pos, this.valueLength);
      this.cursor.decoder.decode(rowAccess.data, rowAccess.offset,
          valueLength);
      pv.setString(this.cursor.decoder.getDecodedString());
      return this.valueLength + (pos - start);
    }
  }

  /**
   * Called when encode returned true for the inline space. Bytes up to fixedLength are written
   * behind a 3-byte header; larger results take one of the two blob paths that writeValue uses.
   */
  private final int encodeChunked(byte[] rb, int pos) throws
      DataSetException {
    int length;
    if ( (length = this.cursor.encoder._available()) > fixedLength) {
      if (this.cursor.dirty) {
        this.buffer = this.cursor.encoder.getEncodedBytes();
        this.dataStart = 0;
        this.dataEnd = this.buffer.length;
        Packer.packBlobHeader(rb, pos, length);
        return 5;
      }
      else {
        return this.cursor.writeEncodedBlob(rb, pos, this.typeCode, this.cursor.encoder);
      }
    }
    else {
      rb[pos] = (byte) 16;
      ++pos;
      rb[pos] = (byte) (length >> 8);
      ++pos;
      rb[pos] = (byte) length;
      this.cursor.encoder._read(rb, pos + 1, length);
      return length + 3;
    }
  }

  int writeValue(byte[] rb, int pos, Variant value) throws
      DataSetException {
    if (value.isNull()) {
      return this.writeNull(rb, pos, value);
    }
    else {
      // A nonzero special header encodes the whole value in one byte.
      rb[pos] = (byte) Packer.specialHeader(value);
      if (rb[pos] != 0) {
        return 1;
      }
      else {
        String str = value.getString();
        int length = str.length();
        // This test counts characters, not encoded bytes, so a string that passes can still
        // overflow; those cases reach encodeChunked.
        if (length > fixedLength) {
          if (this.cursor.dirty) {
            if (this.cursor.encoder.encode(str, this.buffer2, 0,
                (this.buffer2 == null) ? 0 : this.buffer2.length, false)) {
              // The encoder's own bytes replace buffer2 when encode returns true.
              this.buffer2 = this.cursor.encoder.getEncodedBytes();
            }
            length = this.cursor.encoder._available();
            this.buffer = this.buffer2;
            this.dataEnd = length;
            this.dataStart = 0;
            Packer.packBlobHeader(rb, pos, length);
            return 5;
          }
          else {
            this.cursor.encoder.encode(str, null, 0, 0, false);
            length = this.cursor.encoder._available();
            return this.cursor.writeEncodedBlob(rb, pos, this.typeCode, this.cursor.encoder);
          }
        }
        else {
          int encoded;
          // Example: "abc" encoded as 3 bytes goes through the short branch, gets header 32|3,
          // which is 35, and 4 is returned.
          if (length > 31) {
            if (this.cursor.encoder.encode(str, rb, pos + 3, fixedLength, false)) {
              return encodeChunked(rb, pos);
            }

            encoded = this.cursor.encoder._available();
            rb[pos] = (byte) 16;
            ++pos;
            rb[pos] = (byte) (encoded >> 8);
            ++pos;
            rb[pos] = (byte) encoded;
            return encoded + 3;
          }
          else {
            if (this.cursor.encoder.encode(str, rb, pos + 1, 31, false)) {
              return encodeChunked(rb, pos);
            }
            else {
              encoded = this.cursor.encoder._available();
              rb[pos] = (byte) (32 | encoded);
              return encoded + 1;
            }
          }
        }
      }
    }
  }

  LocalizedStringCodec(int length, Locale locale) {
    super(length);

    this.locale = locale;
    if (!DataStore.supportsLocale(locale)) {
      // The value 4 is cleared from headerLength when DataStore does not support the locale.
      this.headerLength &= -5;
    }

  }
}
