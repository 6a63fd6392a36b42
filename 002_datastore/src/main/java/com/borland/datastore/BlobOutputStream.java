/*
 * Buffers written bytes in smallBuffer until threshold is reached, then switches to direct mode.
 * In direct mode it takes a blob id from the owning IndexInfo and writes into row buffers that the
 * owner hands over through writeStreamChunk and setBuffer. Each full chunk is committed through
 * commitLength before the next buffer is requested, and close commits the last partial chunk.
 * writePos is always the index of the last byte written, so -1 means nothing has been written yet.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.OutputStream;

class BlobOutputStream extends OutputStream {
  private int threshold;

  private Cursor cursor;
  private IndexInfo owner;
  private int chunkIndex;
  private int chunkEnd;
  private int chunkStart;
  private int totalWritten;
  private boolean directMode;
  byte[] smallBuffer;
  private byte[] buffer;
  private int bufferLimit;
  int lengthHint;
  long blobId;
  private int writePos;

  /**
   * The owner's writeStreamChunk calls back into setBuffer, which resets buffer, writePos and
   * bufferLimit, so chunkStart and chunkEnd must be set after that call. The first flush passes
   * part index 0, because chunkIndex starts at -1.
   */
  private void flushChunk() throws IOException {
    try {
      int length = this.writePos - this.chunkStart;
      this.totalWritten += length;
      if (length > 0) {
        this.owner.commitLength(length);
      }

      this.owner.writeStreamChunk(this, ++this.chunkIndex);
      this.chunkStart = this.writePos;
      this.chunkEnd = this.writePos + this.bufferLimit;
    }
    catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  void setBuffer(byte[] buffer, int pos) {
    this.writePos = pos - 1;
    this.buffer = buffer;
    // The owner's rowCount is the number of payload bytes one chunk row can hold.
    this.bufferLimit = ((DataViewBase) this.owner).rowCount;
  }

  int size() {
    // In direct mode only the bytes already flushed are counted; in buffered mode writePos is
    // inclusive, so it adds 1.
    return this.directMode ? this.totalWritten : this.writePos + 1;
  }

  public void close() throws IOException {
    // In buffered mode nothing is flushed, and the bytes stay in smallBuffer for the caller.
    if (this.directMode && this.writePos > this.chunkStart) {
      this.flushChunk();
    }

  }

  public void write(byte[] wb, int offset, int length) throws IOException {
    int room;
    int count;

    if (this.directMode) {
      // Free bytes in the current chunk; with chunkEnd 99 and writePos 89 the room is 10.
      room = this.chunkEnd - this.writePos;
      if (room == 0) {
        this.flushChunk();
        room = this.chunkEnd - this.writePos;
      }

      // Fills each chunk exactly to chunkEnd and flushes it, so that only the tail shorter than
      // one chunk's room is left for the copy below.
      while (length > room) {
        System.arraycopy(wb, offset, this.buffer, this.writePos + 1, room);
        length -= room;
        offset += room;
        this.writePos = this.chunkEnd;
        this.flushChunk();
        room = this.chunkEnd - this.writePos;
      }

      // Tails under 20 bytes are copied byte by byte; longer ones use System.arraycopy.
      if (length < 20) {
        --offset;

        for (count = length + 1; --count > 0; ) {
          this.buffer[++this.writePos] = wb[++offset];
        }
      }
      else {
        System.arraycopy(wb, offset, this.buffer, this.writePos + 1, length);
        this.writePos += length;
      }
    }
    else {
      // Crossing the threshold moves the buffered bytes into the store first; this call is then
      // repeated in direct mode.
      if (this.writePos + length >= this.threshold) {
        this.startStore();
        this.write(wb, offset, length);
      }
      else {
        System.arraycopy(wb, offset, this.smallBuffer, this.writePos + 1, length);
        this.writePos += length;
      }
    }

  }

  private void startStore() throws IOException {
    int length = this.writePos + 1;
    // An attached cursor gets a fresh id and length hint -1; otherwise the id and hint already set
    // are kept.
    if (this.cursor.attached) {
      try {
        this.blobId = this.owner.nextId();
      }
      catch (DataSetException e) {
        throw new IOException(e.getMessage());
      }

      this.lengthHint = -1;
    }

    // The length is taken before initialize resets writePos to -1. directMode is forced on
    // afterwards because initialize only enables it for thresholds below 1, and the buffered bytes
    // are then replayed through the direct path.
    this.initialize(this.cursor, this.owner, this.blobId, this.lengthHint);
    this.directMode = true;
    this.write(this.smallBuffer, 0, length);
  }

  public void write(int value) throws IOException {
    if (this.directMode) {
      if (this.writePos >= this.chunkEnd) {
        this.flushChunk();
      }

      this.buffer[++this.writePos] = (byte) value;
    }
    else if (this.writePos + 1 >= this.threshold) {
      this.startStore();
      this.write(value);
    }
    else {
      this.smallBuffer[++this.writePos] = (byte) value;
    }

  }

  final void initialize(Cursor cursor, IndexInfo owner, long blobId, int lengthHint) {
    this.cursor = cursor;
    this.owner = owner;
    this.blobId = blobId;
    this.lengthHint = lengthHint;
    this.chunkIndex = -1;
    this.writePos = this.chunkEnd = this.chunkStart = -1;
    this.totalWritten = 0;
    // A threshold of 0 or less skips buffering, and no smallBuffer is allocated for it.
    this.directMode = this.threshold < 1;
  }

  BlobOutputStream(int threshold) {
    this.threshold = threshold;
    if (threshold > 0) {
      this.smallBuffer = new byte[threshold];
    }
  }
}
