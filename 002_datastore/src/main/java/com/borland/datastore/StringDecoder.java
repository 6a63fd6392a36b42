package com.borland.datastore;

/**
 * Decodes the bytes StringEncoder writes. Successive decode calls append to one string (a blob
 * or a string sent over several packets comes in pieces), which getDecodedString returns.
 */
public class StringDecoder {
  private final boolean terminated;
  private final StringBuffer text = new StringBuffer();
  private boolean wide;
  private boolean ended;
  private int high = -1;

  /** With terminated, decoding stops at the terminator StringEncoder adds on request. */
  public StringDecoder(boolean terminated) {
    this.terminated = terminated;
  }

  /**
   * The most bytes chars characters can take, or limit when chars is unknown (negative) or
   * larger.
   */
  public static int maxEncodedLength(int chars, int limit) {
    return chars < 0 || chars > limit / 2 ? limit : 2 * chars + 1;
  }

  public void decode(byte[] data, int offset, int length) {
    for (int end = offset + length; offset < end && !ended; offset++) {
      int b = data[offset] & 255;
      if (high >= 0) {
        char c = (char) (high << 8 | b);
        high = -1;
        if (c == 0 && terminated)
          ended = true;
        else
          text.append(c);
      }
      else if (wide)
        high = b;
      else if (b == 0xFF)
        wide = true;
      else if (b == 0 && terminated)
        ended = true;
      else
        text.append((char) b);
    }
  }

  /** The string decoded since the last call (or initDecoder); starts the next one. */
  public String getDecodedString() {
    String s = text.toString();
    initDecoder();
    return s;
  }

  public void initDecoder() {
    text.setLength(0);
    wide = false;
    ended = false;
    high = -1;
  }
}
