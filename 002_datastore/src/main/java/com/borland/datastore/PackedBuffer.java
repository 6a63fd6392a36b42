/*
 * Writes packed key data into a byte buffer. writeBlock appends prefix-compressed records, each
 * made of a two-byte suffix length, a one-byte shared prefix length and the suffix bytes, and
 * returns the next free index. writeHeader writes two big-endian ints followed by dataLength data
 * bytes, and writeLengthPrefixed copies bytes behind a two-byte length. position is the next write
 * index; setBuffer or setPosition must be used before writing into a new array.
 */
package com.borland.datastore;

class PackedBuffer {
  private int dataLength;

  private byte[] buffer;
  private int position;
  private int headerLength;
  boolean finished;
  int limit;

  final void writeHeader(byte[] data, int first, int second, byte[] rb,
                         int pos) {
    // The two ints are stored big-endian in bytes pos to pos+7, and dataLength bytes from data
    // follow at pos+8.
    rb[pos - 1 + 1] = (byte) (first >> 24);
    rb[pos - 1 + 2] = (byte) (first >> 16);
    rb[pos - 1 + 3] = (byte) (first >> 8);
    rb[pos - 1 + 4] = (byte) first;
    rb[pos - 1 + 5] = (byte) (second >> 24);
    rb[pos - 1 + 6] = (byte) (second >> 16);
    rb[pos - 1 + 7] = (byte) (second >> 8);
    rb[pos - 1 + 8] = (byte) second;

    for (int count = this.dataLength + 1, index = -1; --count > 0; ) {
      rb[pos + 8 + ++index] = data[index];
    }
  }

  static final void writeLengthPrefixed(byte[] data, int length, byte[] rb,
                                        int pos) {
    rb[pos] = (byte) (length >> 8);
    rb[pos + 1] = (byte) length;
    if (length > 0) {
      System.arraycopy(data, 0, rb, pos + 2, length);
    }

  }

  // writes the suffix length, the shared prefix length (at most 255) and the suffix bytes
  final int writeBlock(byte[] data, int offset, int length, int prefix) {
    // Stepped back one so that the pre-increments below start writing at the current position.
    this.position -= 1;
    int total = length;
    int count;

    if (prefix > 255) {
      prefix = 255;
    }

    // With a header, the last count bytes are never shared, where count is headerLength plus the
    // low five bits of the last byte. Example: headerLength 2 and a last byte ending in 3 give a
    // count of 5, so a 12-byte key shares at most 7 bytes.
    if (this.headerLength != 0) {
      count = this.headerLength + (data[offset + length - 1] & 31);
      if (prefix > length - count) {
        prefix = length - count;
      }
    }
    else if (prefix > length) {
      prefix = length;
    }

    // Example: 10 bytes with prefix 4 write 0, 6, 4 and then the 6 bytes from offset+4, so
    // position advances by 9.
    length = total - prefix;
    this.buffer[++this.position] = (byte) (length >> 8);
    this.buffer[++this.position] = (byte) length;
    this.buffer[++this.position] = (byte) prefix;
    if (total > 0) {
      for (count = length + 1, prefix += offset - 1; --count > 0; ) {
        this.buffer[++this.position] = data[++prefix];
      }
    }

    return ++this.position;
  }

  int getPosition() {
    return this.position;
  }

  byte[] getBuffer() {
    return this.buffer;
  }

  final void setBuffer(byte[] buffer, int pos) {
    this.buffer = buffer;
    this.position = pos;
  }

  final void setPosition(int pos) {
    this.position = pos;
  }

  PackedBuffer(byte[] data, PackedBuffer template) {
    this.initialize(data, template.dataLength, template.headerLength, template.finished);
  }

  PackedBuffer(int length, int keyLength, boolean hasHeader, boolean wideHeader,
               boolean done) {
    // Room for two keys, each with its 3-byte record header.
    this(new byte[(keyLength + 3) * 2], length, hasHeader, wideHeader, done);
  }

  private PackedBuffer(byte[] data, int length, boolean hasHeader, boolean wideHeader,
                       boolean done) {
    // headerLength is 0 without a header, 2 with a header and 6 with a wide header.
    if (hasHeader) {
      this.headerLength = 2;
      if (wideHeader) {
        this.headerLength += 4;
      }
    }

    this.initialize(data, length, this.headerLength, done);
  }

  private void initialize(byte[] data, int length, int header, boolean done) {
    this.buffer = data;
    this.setPosition(0);
    // Eight bytes for the two header ints plus the data bytes.
    this.limit = length + 8;
    this.dataLength = length;
    this.finished = done;
    this.headerLength = header;
  }
}
