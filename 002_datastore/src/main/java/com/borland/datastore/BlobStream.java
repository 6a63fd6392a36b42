/*
 * Streams a blob whose bytes are split into fixed-size blocks, each brought into a shared row
 * buffer by a subclass's fetchBlock, with loadBlock recording where that block's bytes lie in the
 * buffer. Position is kept as pos, the buffer index of the last byte consumed, between blockStart
 * (one before the block's first byte) and blockEnd (its last byte). Before using a loaded block,
 * reads compare the row store's modCount and buffer blockId with expectedMod and blockKey, and
 * refetch the block when either differs. seek, mark and reset work in absolute offsets, which are
 * turned into a block number and an offset inside it.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;
import java.io.InputStream;

public abstract class BlobStream extends InputStream {
  /*package*/ DataViewBase dataSource;
  /*package*/ int blockIndex;
  /*package*/ int blockStart;
  /*package*/ int blockEnd;
  /*package*/ int blockKey;
  /*package*/ byte[] buffer;
  /*package*/ int pos;
  /*package*/ int blockAvail;
  /*package*/ int expectedMod;
  private int blockSize;
  private int length;
  private int markPos;
  private DataViewBase ownerHandle;

  int getLength() {
    return length;
  }

  final void loadBlock(RowBuffer rowBuffer, int index) {
    blockIndex = index;
    // pos starts one before the block's first byte, so the first read takes the byte at offset
    // itself.
    pos = rowBuffer.offset - 1;
    buffer = rowBuffer.data;
    blockStart = pos;
    // Bytes left in the blob from this block on, capped at blockSize; e.g. length 100, blockSize
    // 40, index 2 gives 20, so blockEnd = blockStart + 20, the index of the block's last byte.
    blockEnd = getLength() - index * blockSize;
    if (blockEnd > blockSize)
      blockEnd = blockStart + blockSize;
    else
      blockEnd += blockStart;

    blockAvail = rowBuffer.getEnd() - rowBuffer.offset;
  }

  String decodeString(StringDecoder decoder) throws DataSetException {
    try {
      while (available() > 0) {
        if (advanceBlock(blockIndex + 1, 0, blockIndex < 0)) {
          decoder.decode(buffer, pos + 1, blockEnd - pos);
          pos = blockEnd;
        } else
          break;
      }
    } catch (IOException ex) {
      DataSetException.IOException(ex);
    }
    return decoder.getDecodedString();
  }

  final void checkOpen() throws IOException {
    throw new IOException(Res.bundle.getString(38));
  }

  private final boolean isSeekable(int blockno, int pos) {
    if (blockno > -1) {
      if (blockIndex == -1 || blockno == 0 || (blockno < blockIndex))
        return true;
    }
    return false;
  }

  final boolean advanceBlock(int blockno, int pos, boolean newRead) throws IOException {
    if (dataSource.session == null)
      checkOpen();

    if (blockno > -1) {
      // A block shorter than blockSize is the last one, so a sequential advance past it returns
      // false and the read ends.
      if (newRead || blockno == 0 || blockEnd - blockStart == blockSize) {
        try {
          if (fetchBlock(blockno)) {
            this.pos += pos;
            return true;
          }
        } catch (DataSetException ex) {
          throw new IOException(ex.getMessage());
        }
      }
    }
    return false;
  }

  abstract boolean fetchBlock(int blockno) throws DataSetException;

  final void initialize(DataViewBase source, int length) throws DataSetException {
    dataSource = source;
    ownerHandle = source;
    this.length = length;
    blockSize = source.getRowCount();
    blockIndex = -1;
    blockStart = pos = blockEnd = blockKey = -1;
  }

  public void seek(int pos) throws IOException {
    if (dataSource.session == null)
      checkOpen();

    if (pos < 0)
      pos = 0;

    blockIndex = this.pos = blockEnd = -1;
    int p = pos % blockSize;
    int blockno = pos / blockSize;
    // An offset on a block boundary stays at the end of the previous block: with blockSize 40,
    // offset 80 gives block 1 with p 40, so the next read moves on to block 2.
    if (p == 0 && pos > 0) {
      --blockno;
      p = blockSize;
    }
    advanceBlock(blockno, p, true);
  }

  final int remainingInBlock() {
    if (blockIndex < 0)
      return getLength();
    else
      return getLength() - blockIndex * blockSize - ((pos > blockEnd) ? blockEnd : pos) + blockStart;
  }

  public int available() throws IOException {
    if (dataSource.session == null)
      checkOpen();

    return remainingInBlock();
  }

  /**
   * Returns true if the blob input stream is still open.
   * @return true if the underlying source is open.
   */
  public boolean isOpen() {
    return dataSource.session != null;
  }

  private final void reloadBlock() throws IOException {
    // Refetches the current block at the same in-block offset, since the shared buffer may now
    // hold other data.
    --pos;
    advanceBlock(blockIndex, pos - blockStart, true);
    ++pos;
  }

  public int read(byte b[], int off, int len) throws IOException {
    if (dataSource.session == null)
      checkOpen();
    int startLen = len;
    while (len > 0) {
      if (pos + 1 > blockEnd) {
        if (!advanceBlock(blockIndex + 1, 0, isStale()))
          break;
      } else {
        if (dataSource.rowStore.modCount != expectedMod ||
            ((RowCursor)dataSource.rowStore).rowBuffer.blockId != blockKey)
          reloadBlock();
      }

      int l = blockEnd - pos;
      if (l > len)
        l = len;
      System.arraycopy(buffer, pos + 1, b, off, l);
      off += l;
      len -= l;
      pos += l;
    }

    // Returns -1 only when bytes were asked for and none could be read; a zero-length request
    // returns 0.
    return startLen == len && startLen > 0 ? -1 : startLen - len;
  }

  private final boolean isStale() {
    return dataSource.rowStore.modCount != expectedMod || ((RowCursor)dataSource.rowStore).rowBuffer.blockId != blockKey;
  }

  public int read() throws IOException {
    if (dataSource.session == null)
      checkOpen();
    if (++pos > blockEnd) {
      if (!advanceBlock(blockIndex + 1, 0, isStale()))
        return -1;
      ++pos;
    } else {
      if (dataSource.rowStore.modCount != expectedMod || ((RowCursor)dataSource.rowStore).rowBuffer.blockId != blockKey)
        reloadBlock();
    }
    return buffer[pos] & 0xff;
  }

  public void mark(int limit) {
    // The limit is ignored; the absolute offset is stored, and reset seeks back to it.
    markPos = getLength() - remainingInBlock();
  }

  public boolean markSupported() {
    return true;
  }

  public void reset() throws IOException {
    seek(markPos);
  }
}
