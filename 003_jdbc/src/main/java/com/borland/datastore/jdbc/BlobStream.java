package com.borland.datastore.jdbc;

import com.borland.datastore.StringDecoder;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * A blob value of a remote result row. The row holds only the blob's header; the first read asks
 * the server for the blob (command 20: result id, offset, done flag, column, header bytes), takes
 * the whole value and closes the server's blob stream (command 21).
 */
class BlobStream extends InputStream {
  private Stream stream;
  private int id;
  private int column;
  private byte[] header;
  private byte[] data;
  private int length;
  private int position;

  BlobStream(Stream stream, int id) {
    this.stream = stream;
    this.id = id;
  }

  /** The column (0-based) being read. */
  final void setColumn(int column) {
    this.column = column;
  }

  /** The blob header of the value at buf[offset], len bytes. */
  final void setHeader(byte[] buf, int offset, int len) {
    header = new byte[len];
    System.arraycopy(buf, offset, header, 0, len);
    data = null;
    position = 0;
  }

  /** The whole blob decoded as a string. */
  final String readString(StringDecoder decoder) throws IOException {
    load();
    decoder.decode(data, 0, length);
    return decoder.getDecodedString();
  }

  private void load() throws IOException {
    if (data != null) {
      return;
    }
    try {
      synchronized (stream) {
        stream.writeByte((byte) 20);
        stream.writeInt(id);
        stream.writeInt(0);
        stream.writeBoolean(false);
        stream.writeInt(column);
        stream.writeBytes(header, 0, header.length);
        stream.checkError();
        stream.readRawByte();
        Variant value = new Variant();
        stream.readBinaryValue(value, Variant.BYTE_ARRAY, false);
        data = value.isNull() ? new byte[0] : value.getByteArray();
        length = value.getArrayLength();
        stream.writeByte((byte) 21);
        stream.writeInt(id);
        stream.checkError();
      }
    } catch (SQLException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public int read() throws IOException {
    load();
    return position < length ? data[position++] & 0xFF : -1;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    load();
    if (position >= length) {
      return len == 0 ? 0 : -1;
    }
    len = Math.min(len, length - position);
    System.arraycopy(data, position, b, off, len);
    position += len;
    return len;
  }

  public int available() throws IOException {
    load();
    return length - position;
  }
}
