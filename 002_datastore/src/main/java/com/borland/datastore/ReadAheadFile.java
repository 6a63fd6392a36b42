/*
 * Reads a file of records, each preceded by a two-byte big-endian length, keeping the current
 * record's start in pos and its length in value. Data arrives in 16384-byte blocks placed after a
 * reserved prefix of lookahead + 2 bytes. When fewer than lookahead bytes remain, advance copies
 * the tail into the prefix of the spare array, swaps the two arrays and reads the next block
 * behind it, so a record near the boundary stays contiguous. openFile must run before advance;
 * deleteFile closes the stream and removes the file.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class ReadAheadFile {
  String path;
  int pos;
  int value;
  byte[] buffer;
  private byte[] spare;
  private FileInputStream input;
  private int bufferStart;
  private int bytesRead;
  private int limit;
  ReadAheadFile next;
  private int markOffset;
  private int lookahead;
  /**
   * Steps past the current record and the next length prefix, and returns false when no record
   * starts before limit. Refilling happens only while the last read returned a full 16384 bytes.
   * With lookahead 100 and i = 60, the 62 bytes from pos - 2 go to spare[40..101], pos becomes 42,
   * and the new block lands from index 102.
   */
  final boolean advance() throws DataSetException {
    pos += value + 2;
    int i = limit - pos;

    if ((i < lookahead) && (bytesRead == 16384)) { //Time to read some more
      System.arraycopy(buffer, pos - 2, spare, bufferStart - i - 2, i + 2);
      pos = bufferStart - i;
      byte[] swap = buffer;
      buffer = spare;
      spare = swap;
      try {
        bytesRead = input.read(buffer, bufferStart, 16384);
      }
      catch (IOException e) {
        DataSetException.IOException(e);
      }
      if (bytesRead > 0) {
        limit = bufferStart + bytesRead;
      }
      else {
        limit = bufferStart;
      }
    }
    if (limit > pos) {
      value = (((int)buffer[pos - 2] & 0xff) << 8);
      value |= ((int)buffer[pos - 1] & 0xff);
      return true;
    }
    return false;
  }

  final void deleteFile() throws DataSetException {
    pos = -1;
    limit = -1;
    try {
      if (input != null) {
        input.close();
        input = null;
      }
      new File(path).delete();
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
  }

  /**
   * When nothing is read, bufferStart and limit become 0, and the next advance then returns false.
   */
  final void openFile() throws DataSetException {
    try {
      input = new FileInputStream(path);
      bytesRead = input.read(buffer, bufferStart, 16384);
      limit = bufferStart + bytesRead;
      if (limit <= bufferStart) {
        bufferStart = 0;
        limit = 0;
      }
      pos = bufferStart + 2;
      value = (((int)buffer[pos - 2] & 0xff) << 8);
      value |= ((int)buffer[pos - 1] & 0xff);
    }
    catch (IOException e) {
      DataSetException.IOException(e);
    }
  }

  /**
   * Both arrays hold the lookahead + 2 byte prefix plus one 16384-byte block; no file is opened
   * until openFile.
   */
  ReadAheadFile(String path, int lookahead) {
    bufferStart = lookahead + 2;
    this.lookahead = lookahead;
    this.path = path;
    buffer = new byte[bufferStart + 16384];
    spare = new byte[bufferStart + 16384];
  }
}
