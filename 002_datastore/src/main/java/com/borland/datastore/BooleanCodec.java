/*
 * Encodes a boolean key element as a flag byte. Bit 0x80 marks null, with 0xC0 meaning assigned
 * null; bit 0x40 holds the value, and 0x20 is set on non-null writes. When headerLength bit 0x02
 * is set, the element takes two bytes: a 0x21 type byte followed by a small code. copyValue turns
 * a one-byte source into that two-byte form.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class BooleanCodec extends KeyElement {
  /**
   * Always consumes one byte; for example, 0x60 reads as true and 0x20 reads as false.
   */
  int readValue(int start_pos, Variant v) {
    int b1 = rowAccess.readByte(start_pos);
    if ( (b1 & 0x80) != 0) {
      if ((b1 & 0xC0) == 0xC0) {
        v.setAssignedNull();
      }
      else {
        v.setUnassignedNull();
      }
    }
    else {
      v.setBoolean( (b1 & 0x40) != 0);
    }
    return 1;
  }

  int writeValue(byte[] data, int pos, Variant v) {
    if (v.isNull()) {
      data[pos] = (byte) Packer.nullFlags(v);
    }
    else {
      data[pos] = (byte) (0x20 | (v.getBoolean() ? 0x40 : 0x0));
    }
    // Both low header bits set switches to the two-byte form, which is built from the flag byte
    // just stored.
    if ( (headerLength & 0x03) == 0x03) {
      return writeTypeByte(data, pos, data[pos]);
    }
    else {
      return 1;
    }
  }

  int getValueLength(byte[] data, int pos) {
    if ( (headerLength & 0x02) != 0) {
      return 2;
    }
    else {
      return 1;
    }
  }

  int computeLength() throws DataSetException {
    if ( (headerLength & 0x02) != 0) {
      return 2;
    }
    else {
      return 1;
    }
  }

  // Writes a type byte followed by a code: 0 assigned null, 1 unassigned null, 2 true, 3 false.
  private final int writeTypeByte(byte[] data, int pos, byte value) {
    data[pos] = 0x21;
    if ( (value & 0x80) == 0x80) {
      if ((value & 0xC0) == 0xC0) {
        data[pos + 1] = 0x00;
      }
      else {
        data[pos + 1] = 0x01;
      }
    }
    else {
      if ( (value & 0x40) != 0) {
        data[pos + 1] = 0x02;
      }
      else {
        data[pos + 1] = 0x03;
      }
    }
    return 2;
  }

  int copyValue(KeyElement source, byte[] source_data, int source_pos,
                  boolean widerSource, byte[] dest_data, int dest_pos) throws
      DataSetException {
    // The source byte is taken to be a one-byte flag, so it is converted rather than copied when
    // this element is two bytes wide.
    byte b = source_data[source_pos];
    if ( (headerLength & 0x02) != 0) {
      return writeTypeByte(dest_data, dest_pos, b);
    }
    else {
      dest_data[dest_pos] = b;
      return 1;
    }
  }

}
