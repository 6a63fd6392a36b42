package com.borland.datastore;

/**
 * Encodes strings for rows, keys, log records and the remote protocol. Characters 1..0xFE take
 * one byte each; from the first other character on, byte 0xFF is written once and every
 * remaining character takes two bytes, big-endian. The bytes compare (unsigned) in character
 * order, and CollatedStringCodec.upperCaseKey walks them in this form. A terminator (0 in the
 * one-byte part, 0 0 in the two-byte part) is added on request; a character 0 ends the string
 * for a terminating StringDecoder.
 */
public class StringEncoder {
  /** Holds the encoded bytes from index 0 when encode returned true. */
  byte[] buffer;
  private byte[] source;
  private int position;
  private int end;

  /**
   * Encodes value into dest at offset when it fits in max bytes (and in dest) and returns false.
   * Otherwise (dest may be null) the bytes go to buffer, to be taken with _read or
   * getEncodedBytes, and true is returned. _available() then gives the encoded length.
   */
  public boolean encode(String value, byte[] dest, int offset, int max, boolean terminate) {
    int count = value.length();
    int wide = 0;
    while (wide < count && value.charAt(wide) != 0 && value.charAt(wide) < 0xFF)
      wide++;
    int length = wide < count ? 2 * count - wide + 1 : count;
    if (terminate)
      length += wide < count ? 2 : 1;
    boolean spill = dest == null || length > max || offset + length > dest.length;
    if (spill) {
      if (buffer == null || buffer.length < length)
        buffer = new byte[Math.max(length, 64)];
      dest = buffer;
      offset = 0;
    }
    source = dest;
    position = offset;
    end = offset + length;
    for (int i = 0; i < count; i++) {
      char c = value.charAt(i);
      if (i < wide)
        dest[offset++] = (byte) c;
      else {
        if (i == wide)
          dest[offset++] = (byte) 0xFF;
        dest[offset++] = (byte) (c >> 8);
        dest[offset++] = (byte) c;
      }
    }
    while (offset < end)
      dest[offset++] = 0;
    return spill;
  }

  /** Encoded bytes not yet taken by _read. */
  public int _available() {
    return end - position;
  }

  /** Copies up to length encoded bytes; returns their count, or -1 when none are left. */
  public int _read(byte[] dest, int offset, int length) {
    if (position >= end)
      return -1;
    if (length > end - position)
      length = end - position;
    System.arraycopy(source, position, dest, offset, length);
    position += length;
    return length;
  }

  /** A copy of the encoded bytes not yet taken, exactly as long as they are. */
  public byte[] getEncodedBytes() {
    byte[] bytes = new byte[end - position];
    System.arraycopy(source, position, bytes, 0, bytes.length);
    return bytes;
  }
}
