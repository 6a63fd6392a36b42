package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Byte codecs for pages, log records, rows and keys. Raw numbers (packShort/Int/Long) are
 * big-endian at fixed offsets. Packed numbers start with a header byte: 0x20 plus the body length
 * in the low 5 bits, and 0x40 when the value is not negative (nulls are 0x80, 0xC0 when
 * assigned). In the key form (compact false) a negative value takes its full width, so packed
 * keys compare bytewise (unsigned) in value order and KeyElement.encodeNegated can reverse them.
 * Blob references are 5 bytes: header 0x08 and a 4-byte length; header 0x0C (IndexInfo.writeBlobId)
 * adds the blob id as a packed long.
 */
public final class Packer {

  public static int packShort(byte[] data, int pos, int value) {
    data[pos] = (byte) (value >> 8);
    data[pos + 1] = (byte) value;
    return 2;
  }

  public static short unpackShort(byte[] data, int pos) {
    return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
  }

  public static int packInt(byte[] data, int pos, int value) {
    packShort(data, pos, value >> 16);
    packShort(data, pos + 2, value);
    return 4;
  }

  public static int unpackInt(byte[] data, int pos) {
    return unpackShort(data, pos) << 16 | unpackShort(data, pos + 2) & 0xFFFF;
  }

  public static int getInt(byte[] data, int pos) {
    return unpackInt(data, pos);
  }

  /**
   * The two-byte length of a 3-byte header (type 16, then the length) at pos.
   */
  public static int unpackInt24(byte[] data, int pos) {
    return unpackShort(data, pos + 1) & 0xFFFF;
  }

  public static int packLong(byte[] data, int pos, long value) {
    packInt(data, pos, (int) (value >> 32));
    packInt(data, pos + 4, (int) value);
    return 8;
  }

  public static long unpackLong(byte[] data, int pos) {
    return (long) unpackInt(data, pos) << 32 | unpackInt(data, pos + 4) & 0xFFFFFFFFL;
  }

  public static long readLong(byte[] data, int pos) {
    return unpackLong(data, pos);
  }

  public static void writeLong(byte[] data, int pos, long value) {
    packLong(data, pos, value);
  }

  /** An 8-byte long at pos (log file header times and block links). */
  public static long a(byte[] data, int pos) {
    return unpackLong(data, pos);
  }

  public static void a(byte[] data, int pos, long value) {
    packLong(data, pos, value);
  }

  /**
   * Writes the header and the fewest big-endian bytes of value; a negative value takes width
   * bytes unless compact. Returns the bytes written.
   */
  private static int packNumber(byte[] data, int pos, long value, int width, boolean compact) {
    int n = 0;
    if (value >= 0) {
      while (n < width && value >>> (n * 8) != 0)
        n++;
    }
    else if (compact) {
      while (++n < width && value >> (n * 8 - 1) != -1) { }
    }
    else
      n = width;
    data[pos] = (byte) ((value >= 0 ? 0x60 : 0x20) | n);
    for (int i = n; i > 0; i--, value >>= 8)
      data[pos + i] = (byte) value;
    return n + 1;
  }

  private static long unpackNumber(byte[] data, int pos) {
    int header = data[pos];
    long value = (header & 0x40) != 0 ? 0 : -1;
    for (int i = 1, n = header & 31; i <= n; i++)
      value = value << 8 | data[pos + i] & 255;
    return value;
  }

  /**
   * The row id that ends an index record: packed as packAsciiLong packs it, then its header byte
   * once more, so that it reads back from its last byte (unpackRowKey) as the prefix packing of
   * index blocks keeps that many bytes.
   */
  public static int packRowKey(byte[] data, int pos, long key) {
    int n = packAsciiLong(data, pos, key, true);
    data[pos + n] = data[pos];
    return n + 1;
  }

  /** The row id packRowKey wrote, whose last byte is at last. */
  public static long unpackRowKey(byte[] data, int last) {
    return unpackNumber(data, last - (data[last] & 31) - 1);
  }

  public static int packAsciiShort(byte[] data, int pos, short value, boolean compact) {
    return packNumber(data, pos, value, 2, compact);
  }

  public static short unpackAsciiShort(byte[] data, int pos) {
    return (short) unpackNumber(data, pos);
  }

  public static int packAsciiInt(byte[] data, int pos, int value, boolean compact) {
    return packNumber(data, pos, value, 4, compact);
  }

  public static int unpackAsciiInt(byte[] data, int pos) {
    return (int) unpackNumber(data, pos);
  }

  public static int packAsciiLong(byte[] data, int pos, long value, boolean compact) {
    return packNumber(data, pos, value, 8, compact);
  }

  public static long unpackAsciiLong(byte[] data, int pos) {
    return unpackNumber(data, pos);
  }

  /**
   * Header 0x20 | n (the low bits of the header are the byte count less one, as
   * NullValueType.getValueLength reads them), then the fewest two's-complement bytes.
   */
  public static int packVarLong(byte[] data, int pos, long value) {
    int n = 1;
    while (n < 8 && value >> (n * 8 - 1) != 0 && value >> (n * 8 - 1) != -1)
      n++;
    data[pos] = (byte) (0x20 | n - 1);
    for (int i = n; i > 0; i--, value >>= 8)
      data[pos + i] = (byte) value;
    return n + 1;
  }

  /**
   * Header 0x28 and the bits with the sign bit flipped, or all bits inverted when negative, so
   * doubles compare bytewise in value order. The key form also stores -0.0 as 0.0.
   */
  public static int packDouble(byte[] data, int pos, double value, boolean key) {
    long bits = Double.doubleToLongBits(key && value == 0 ? 0.0 : value);
    data[pos] = 0x28;
    return packLong(data, pos + 1, bits ^ (bits < 0 ? -1L : Long.MIN_VALUE)) + 1;
  }

  public static double unpackDouble(byte[] data, int pos) {
    long bits = unpackLong(data, pos + 1);
    return Double.longBitsToDouble(bits ^ (bits < 0 ? Long.MIN_VALUE : -1L));
  }

  /** As packDouble, with header 0x24 and 4 bytes. */
  public static int packFloat(byte[] data, int pos, float value, boolean key) {
    int bits = Float.floatToIntBits(key && value == 0 ? 0.0f : value);
    data[pos] = 0x24;
    return packInt(data, pos + 1, bits ^ (bits < 0 ? -1 : Integer.MIN_VALUE)) + 1;
  }

  public static float unpackFloat(byte[] data, int pos) {
    int bits = unpackInt(data, pos + 1);
    return Float.intBitsToFloat(bits ^ (bits < 0 ? Integer.MIN_VALUE : -1));
  }

  /**
   * Header, a scale byte, then the unscaled value cut down to scale: its fewest bytes, or (key
   * form, negative) sign-extended to maxBytes - 2 bytes. Returns -1 when it has more than digits
   * digits or does not fit maxBytes (or 32) bytes.
   */
  public static int packBigDecimal(byte[] data, int pos, BigDecimal value, int maxBytes,
                                   int digits, int scale, boolean compact) {
    value = value.setScale(scale, BigDecimal.ROUND_DOWN);
    BigInteger unscaled = value.unscaledValue();
    byte[] bytes = unscaled.toByteArray();
    int skip = unscaled.signum() >= 0 && bytes[0] == 0 ? 1 : 0;
    int n = bytes.length - skip;
    if (unscaled.signum() < 0 && !compact)
      n = maxBytes - 2;
    if (value.precision() > digits || n + 2 > maxBytes || n > 30 || n < bytes.length - skip
        || scale != (byte) scale)
      return -1;
    data[pos] = (byte) ((unscaled.signum() >= 0 ? 0x60 : 0x20) | n + 1);
    data[pos + 1] = (byte) scale;
    for (int i = n, j = bytes.length - 1; i > 0; i--, j--)
      data[pos + 1 + i] = j >= skip ? bytes[j] : (byte) -1;
    return n + 2;
  }

  public static BigDecimal unpackBigDecimal(byte[] data, int pos) {
    byte[] bytes = new byte[(data[pos] & 31) - 1];
    System.arraycopy(data, pos + 2, bytes, 0, bytes.length);
    BigInteger unscaled = (data[pos] & 0x40) != 0 ? new BigInteger(1, bytes) : new BigInteger(bytes);
    return new BigDecimal(unscaled, data[pos + 1]);
  }

  /**
   * Copies a packed value of a body bytes after its header (only the header of a null) and
   * returns the bytes copied.
   */
  public static int copyBytes(byte[] source, int pos, byte[] dest, int offset, int body) {
    int length = (source[pos] & 0x80) != 0 ? 1 : body + 1;
    System.arraycopy(source, pos, dest, offset, length);
    return length;
  }

  public static int nullFlags(Variant value) {
    return value.isAssignedNull() ? 0xC0 : value.isNull() ? 0x80 : 0;
  }

  public static int nullCode(Variant value) {
    return nullFlags(value);
  }

  public static int specialHeader(Variant value) {
    return nullFlags(value);
  }

  public static void setNull(Variant value, int flags) {
    if ((flags & 0xC0) == 0xC0)
      value.setAssignedNull();
    else
      value.setUnassignedNull();
  }

  public static void unpackNull(Variant value, int flags) {
    setNull(value, flags);
  }

  /** Header 0x08 and the 4-byte blob length. */
  public static int packBlobHeader(byte[] data, int pos, int length) {
    data[pos] = 0x08;
    return packInt(data, pos + 1, length) + 1;
  }

  public static int packBlobLength(byte[] data, int pos, int length) {
    return packBlobHeader(data, pos, length);
  }

  public static int packBlobSize(byte[] data, int pos, int length) {
    return packBlobHeader(data, pos, length);
  }

  public static int packAddress(byte[] data, int pos, int length) {
    return packBlobHeader(data, pos, length);
  }

  public static int getBlobLength(byte[] data, int pos) {
    return unpackInt(data, pos + 1);
  }

  /** 5, plus the packed id after a 0x0C header. */
  public static int getBlobHeaderLength(byte[] data, int pos) {
    return data[pos] == 0x0C ? 5 + (data[pos + 5] & 31) + 1 : 5;
  }

  /** The id of a 0x0C blob reference. */
  public static long readBlobId(byte[] data, int pos) {
    return unpackAsciiLong(data, pos + 5);
  }

  public static long unpackBlobKey(byte[] data, int pos) {
    return readBlobId(data, pos);
  }

  public static long unpackBlobPointer(byte[] data, int pos) {
    return readBlobId(data, pos);
  }
}
