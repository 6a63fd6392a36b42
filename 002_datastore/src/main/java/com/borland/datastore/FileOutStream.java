/*
 * Adapts a FileStream to OutputStream: writes pass straight through, a single byte is sent through
 * a one-element scratch array, and close closes the FileStream and then drops the reference, so
 * the instance cannot be used after close.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

public class FileOutStream extends OutputStream {
  private FileStream stream;
  private byte[] singleByte;

  public final void close() throws IOException {
    this.stream.close();
    this.stream = null;
  }

  public void write(byte[] bytes, int offset, int length) throws IOException {
    this.stream.write(bytes, offset, length);
  }

  public void write(int value) throws IOException {
    this.singleByte[0] = (byte)value;
    this.write(this.singleByte, 0, 1);
  }

  FileOutStream(FileStream stream) throws DataSetException {
    this.singleByte = new byte[1];
    this.stream = stream;
  }
}
