/*
 * Encodes, decodes and copies one double key column as a header byte plus eight packed bytes. Bit
 * 0x1 of headerLength makes writeValue call packDouble with true. Bit 0x2 then passes the packed
 * bytes through encodeNegated, in both writeValue and copyValue.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class DoubleColumn extends KeyElement {
  DoubleColumn() {
  }

  int copyValue(KeyElement keyElement, byte[] bytes, int offset, boolean flag, byte[] target, int targetOffset) throws DataSetException {
    final int length;
    // With bit 0x2 set, the eight copied bytes go through encodeNegated; otherwise they are copied
    // as they are.
    if ((this.headerLength & 0x2) != 0x0) {
      length = this.encodeNegated(target, targetOffset, Packer.copyBytes(bytes, offset, target, targetOffset, 8));
    }
    else {
      length = Packer.copyBytes(bytes, offset, target, targetOffset, 8);
    }
    return length;
  }

  int readValue(final int offset, final Variant variant) {
    if (this.readHeader(offset, variant)) {
      // Moves past the header byte so that unpackDouble reads from the value's first byte.
      this.rowAccess.seekRelative(offset, this.valueLength + 1);
      variant.setDouble(Packer.unpackDouble(((RowBuffer)this.rowAccess).data, ((RowBuffer)this.rowAccess).offset));
    }
    // The width consumed is valueLength plus the header byte, and it is returned whether or not
    // readHeader reported a value.
    return this.valueLength + 1;
  }

  int writeValue(final byte[] buffer, final int offset, final Variant variant) throws DataSetException {
    if (variant.isNull()) {
      return this.writeNull(buffer, offset, variant);
    }
    if ((this.headerLength & 0x1) != 0x0) {
      final int length = Packer.packDouble(buffer, offset, variant.getDouble(), true);
      if ((this.headerLength & 0x2) != 0x0) {
        return this.encodeNegated(buffer, offset, length);
      }
      return length;
    }
    else {
      return Packer.packDouble(buffer, offset, variant.getDouble(), false);
    }
  }

  int computeLength() throws DataSetException {
    // One header byte plus the eight bytes of a packed double.
    return 9;
  }
}
