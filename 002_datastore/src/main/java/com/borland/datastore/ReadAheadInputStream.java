package com.borland.datastore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads up to size bytes of a stream ahead, so the caller learns whether the content fits
 * before it chooses how to store it, then hands out those bytes followed by the rest.
 */
public class ReadAheadInputStream extends InputStream {
  private final byte[] ahead;
  private int count;
  private int position;
  private InputStream in;

  public ReadAheadInputStream(int size) {
    ahead = new byte[size];
  }

  /** Reads ahead; returns the bytes read (at most size), or -1 for an empty stream. */
  public int setInputStream(InputStream in) throws IOException {
    this.in = in;
    count = 0;
    position = 0;
    for (int c; count < ahead.length && (c = in.read(ahead, count, ahead.length - count)) >= 0; )
      count += c;
    return count == 0 && ahead.length > 0 ? -1 : count;
  }

  /** Goes back to the first byte read ahead (while no byte past them was read). */
  public void reset() {
    position = 0;
  }

  public int read() throws IOException {
    return position < count ? ahead[position++] & 255 : in.read();
  }

  /** Fills length bytes unless the stream ends first; -1 when it has ended. */
  public int read(byte[] dest, int offset, int length) throws IOException {
    int done = Math.min(length, count - position);
    System.arraycopy(ahead, position, dest, offset, done);
    position += done;
    for (int c; done < length && (c = in.read(dest, offset + done, length - done)) >= 0; )
      done += c;
    return done == 0 && length > 0 ? -1 : done;
  }
}
