/*
 * Checks the byte encodings behind keys and patterns. Packed number keys must compare as unsigned
 * bytes in the same order as their values, both ascending and descending, and must round-trip.
 * Strings must encode in character order and decode from pieces. LIKE-style and copy-style
 * patterns must match with wildcards and escapes. compare supplies the bytewise order the key
 * checks use, assertKeyOrder drives a KeyElement through both directions, and variants builds the
 * ascending value lists it checks.
 */
package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.Variant;
import java.math.BigDecimal;
import org.junit.Test;

public class PackerTest {
  /**
   * Unsigned lexicographic order: the first differing byte decides, masked to 0..255, and a proper
   * prefix sorts first, e.g. {1} before {1, 0}.
   */
  private static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < a.length && i < b.length; i++)
      if (a[i] != b[i])
        return (a[i] & 255) - (b[i] & 255);
    return a.length - b.length;
  }

  /** Writes the variants (in ascending value order) as key values and checks their byte order. */
  private static void assertKeyOrder(KeyElement codec, Variant[] values) throws Exception {
    // headerLength is 1 for ascending and 1 | 2 = 3 for descending; the expected sign of compare
    // flips in the descending pass.
    for (int descending = 0; descending < 2; descending++) {
      codec.headerLength = 1 | descending << 1;
      byte[] last = null;
      for (Variant value : values) {
        byte[] buf = new byte[40];
        // writeValue returns the offset after the key; written from 0 that is the key length, so
        // the copy keeps only the key bytes.
        byte[] key = java.util.Arrays.copyOf(buf, codec.writeValue(buf, 0, value));
        // Each key must be strictly after the previous one, so two different values with equal
        // encodings also fail.
        if (last != null)
          assertTrue(value + (descending == 1 ? " desc" : " asc"),
                     compare(last, key) * (descending == 1 ? -1 : 1) < 0);
        last = key;
      }
    }
  }

  /**
   * Builds one Variant per value by type, plus a trailing unassigned null; the values must already
   * be given in ascending order.
   */
  private static Variant[] variants(int type, Object... values) {
    Variant[] result = new Variant[values.length + 1];
    for (int i = 0; i < values.length; i++) {
      result[i] = new Variant();
      if (type == Variant.INT) result[i].setInt((Integer) values[i]);
      if (type == Variant.LONG) result[i].setLong((Long) values[i]);
      if (type == Variant.DOUBLE) result[i].setDouble((Double) values[i]);
      if (type == Variant.BIGDECIMAL) result[i].setBigDecimal(new BigDecimal((String) values[i]));
    }
    result[values.length] = new Variant();
    result[values.length].setUnassignedNull(); // nulls go last, or first when descending
    return result;
  }

  @Test
  public void packedKeysCompareBytewiseInValueOrderAndRoundTrip() throws Exception {
    // The values straddle zero and powers of 256, where the encoded length may change, so longer
    // and shorter encodings are compared with each other.
    assertKeyOrder(new AsciiIntType(), variants(Variant.INT, Integer.MIN_VALUE, -65536, -256, -1,
                                                0, 1, 255, 256, 65536, Integer.MAX_VALUE));
    assertKeyOrder(new LongCodec(), variants(Variant.LONG, Long.MIN_VALUE, -1L << 40, -1L, 0L, 1L,
                                             1L << 40, Long.MAX_VALUE));
    assertKeyOrder(new DecimalType(10, 2, 64), variants(Variant.BIGDECIMAL, "-99999999.99", "-1.5",
                                                        "-0.01", "0", "0.01", "1.5", "99999999.99"));
    assertKeyOrder(new DoubleColumn(), variants(Variant.DOUBLE, Double.NEGATIVE_INFINITY, -1e300,
                                                -1.5, -1e-300, 0.0, 1e-300, 2.5, Double.POSITIVE_INFINITY));
    byte[] buf = new byte[32];
    // Both compact settings must round-trip.
    for (boolean compact : new boolean[] {false, true}) {
      for (long v : new long[] {Long.MIN_VALUE, -129, -1, 0, 200, Long.MAX_VALUE}) {
        int length = Packer.packAsciiLong(buf, 0, v, compact);
        // The low five bits of the first byte hold the length minus one, e.g. a 9-byte result
        // gives 8.
        assertEquals(length - 1, buf[0] & 31);
        assertEquals(v, Packer.unpackAsciiLong(buf, 0));
        // The long is cut to an int first, so Long.MIN_VALUE packs as 0 and -129 stays -129.
        Packer.packAsciiInt(buf, 0, (int) v, compact);
        assertEquals((int) v, Packer.unpackAsciiInt(buf, 0));
      }
      Packer.packBigDecimal(buf, 0, new BigDecimal("-123.456"), 32, 72, 3, compact);
      assertEquals(new BigDecimal("-123.456"), Packer.unpackBigDecimal(buf, 0));
    }
    // With these size arguments 123.45 does not fit, so packBigDecimal reports -1 instead of a
    // length.
    assertEquals(-1, Packer.packBigDecimal(buf, 0, new BigDecimal("123.45"), 7, 4, 2, false));
  }

  @Test
  public void stringsRoundTripInPiecesAndSortInCharacterOrder() {
    // Listed in char order: the empty string, case, a prefix before its longer forms, non-ASCII
    // and CJK characters.
    String[] sorted = {"", "A", "a", "ab", "a\u0100", "a\u0100b", "\u00e9t\u00e9", "\u00fe", "\u00ff",
                       "\u4e2d\u6587 text"};
    StringEncoder encoder = new StringEncoder();
    StringDecoder decoder = new StringDecoder(false);
    byte[] last = null;
    for (String s : sorted) {
      byte[] room = new byte[4];
      // The 4-byte room forces longer strings to spill; encode then returns true and the full
      // bytes come from getEncodedBytes, otherwise the first _available() bytes of room are the
      // encoding.
      boolean spilled = encoder.encode(s, room, 0, room.length, false);
      byte[] bytes = spilled ? encoder.getEncodedBytes()
                             : java.util.Arrays.copyOf(room, encoder._available());
      if (last != null)
        assertTrue(s, compare(last, bytes) < 0);
      last = bytes;
      // decoded in two pieces, as a blob or a string sent over two packets arrives
      decoder.decode(bytes, 0, bytes.length / 2);
      decoder.decode(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
      assertEquals(s, decoder.getDecodedString());
    }
    // terminated form in a fixed field: the decoder stops at the terminator
    byte[] field = new byte[20];
    java.util.Arrays.fill(field, (byte) 'x');
    // Encoding with the terminator into 16 bytes from offset 2 of a field prefilled with x returns
    // false, meaning it fit without spilling.
    assertFalse(encoder.encode("h\u00f4te\u0142", field, 2, 16, true));
    StringDecoder fixed = new StringDecoder(true);
    fixed.decode(field, 2, 16);
    assertEquals("h\u00f4te\u0142", fixed.getDecodedString());
    assertTrue(StringDecoder.maxEncodedLength(5, 100) >= 11);
  }

  @Test
  public void likeAndCopyPatternsHonourWildcardsAndEscapes() {
    // % matches any run, _ matches one char, and ! escapes the next wildcard.
    PatternMatch like = new PatternMatch('%', '_', '!');
    // 10!%%_x reads as literal 10%, any run, one char, then x: 10%abcyx and 10%yx match, 100yx
    // fails on the third char, and 10%x has nothing left for the _ before x.
    like.setPattern("10!%%_x");
    // -1 means the pattern is valid.
    assertEquals(-1, like.validate());
    assertTrue(like.match("10%abcyx"));
    assertTrue(like.match("10%yx"));
    assertFalse(like.match("100yx"));
    assertFalse(like.match("10%x"));
    String[] range = new String[2];
    // Not a plain prefix search, yet range[0] still receives the literal prefix 10%.
    assertFalse(like.getSimplePattern(range));
    assertEquals("10%", range[0]);
    like.setPattern("AB%");
    assertTrue(like.getSimplePattern(range));
    assertEquals("AB\uffff", range[1]);
    like.setPattern("a!b");
    // The escape before b, which is not a wildcard, is reported at offset 1.
    assertEquals(1, like.validate());

    // The default matcher uses * and ? with backslash as escape, so the \* below matches only a
    // literal star.
    PatternMatch copy = new PatternMatch();
    copy.setPattern("*");
    assertTrue(copy.match("ANY/NAME"));
    copy.setPattern("DIR/T?B\\*");
    assertTrue(copy.match("DIR/TAB*"));
    assertFalse(copy.match("DIR/TABX"));
  }
}
