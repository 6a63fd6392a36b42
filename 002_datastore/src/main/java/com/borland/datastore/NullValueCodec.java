/*
 * Encodes a column that holds no data: every length is zero, writing and copying emit no bytes,
 * and reading only marks the Variant as an unassigned null.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Codec for Null (no value) data types.
 */
class NullValueCodec extends KeyElement {
  int getValueLength (byte[] data, int offset) { return 0; }

  int computeLength () throws DataSetException { return 0; }

  int writeValue (byte[] row, int offset, Variant value) {
    return 0;
  }

  /**
   * Returning 0 leaves the caller's row offset where it was.
   */
  int readValue (int offset, Variant value) {
    value.setUnassignedNull();
    return 0;
  }

  int copyValue (KeyElement codec, byte[] source,
                 int offset, boolean descending, byte[] dest,
                 int destOffset) throws DataSetException {
    return 0;
  }
}
