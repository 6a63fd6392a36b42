/*
 * Writes a stream-valued column into a fixed slot of a row array by reading up to fixedLength
 * bytes from the value's InputStream, and keeps the count in bytesRead; reading back only clears
 * the variant's stream.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class BinaryStreamCodec extends BlobCodec {
  /**
   * Reset to 0 at the start of every non-null writeValue; a null value leaves the previous count
   * in place.
   */
  int bytesRead;

  int readValue(int pos, Variant pv) throws DataSetException {
    pv.setInputStream(null);
    return 0;
  }

  int computeLength() throws DataSetException {
    return fixedLength;
  }

  int writeValue(byte[] rb, int pos, Variant value) throws
      DataSetException {
    if (value.isNull()) {
      return this.writeNull(rb, pos, value);
    }

    this.bytesRead = 0;
    int remaining = fixedLength;
    InputStream stream = value.getInputStream();

    try {
      int n;
      // Stops when the slot is full or read returns 0 or -1. With fixedLength 100 and reads of 60
      // then 40, bytesRead ends at 100 and remaining at 0.
      for (; remaining > 0 && (n = stream.read(rb, pos + this.bytesRead, remaining)) > 0; remaining -= n) {
        this.bytesRead += n;
      }

      // An exhausted stream yields 0, which the caller can use to stop asking for more parts.
      return this.bytesRead > 0 ? this.bytesRead : 0;
    }
    catch (IOException e) {
      DataSetException.IOException(e);
      return 0;
    }
  }

  BinaryStreamCodec(int length) {
    super(length);
  }
}
