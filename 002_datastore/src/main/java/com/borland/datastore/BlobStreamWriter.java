/*
 * Stores a blob as a table of fixed-width blocks keyed by block number and serves the FileStream
 * objects that read and write it. Open streams form a singly linked list through their owner
 * field. linkStream pushes a stream at the head, and releaseStream unlinks one; once none remain,
 * it removes the view from the session and resets the table. writeBytes splits data into blocks of
 * rowCount bytes, patching the loaded block when it can and otherwise writing whole blocks through
 * the key index. positionStream loads the block for a key, and handleEvent saves and restores
 * stream positions around events.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

import java.io.IOException;

class BlobStreamWriter extends DataViewBase {

  private final static int BLOB_LENGTH_GET = 0;
  private final static int BLOB_LENGTH_SET = 1;
  static final int blockLengthMinimum = 1;

  private FileStream streams;
  StreamEntry transaction2;

  /**
   * The connection whose transaction holds the stream lock; LockManager clears it on release.
   */
  DataStoreConnection owner;
  /**
   * Key of the block last loaded by positionStream, or -1 when none; resetting it forces the next
   * positionStream to look the block up again.
   */
  int cachedPosition = -1;
  /**
   * Current blob length in bytes, taken from the properties' byteLength and grown by writeBytes.
   */
  int blobLength;

  void handleEvent(int event) throws DataSetException {
    switch (event) {
      case 1:
        // Copies the tracked length into the row store before passing the event on.
        rowStore.byteLength = blobLength;
        rowStore.handleEvent(event);
        break;
      case 2: {
        FileStream s = streams;
        try {
          for (; s != null; s = s.owner) {
            // Saves each stream's position as blob length minus the bytes still available, so
            // events 3 and 4 can seek back to it. Example: blobLength 1000 with 300 available
            // saves 700.
            s.savedPosition = blobLength - s.available();
          }
        }
        catch (IOException ex) {
          DataSetException.IOException(ex);
        }
        break;
      }
      case 3:
      case 4:
        // The event is passed on, the view attached to the session's transaction and positions
        // restored only when the stream lock on this table is granted; otherwise this connection's
        // streams are closed.
        if (connection.dataStore.lockManager.acquire(connection, new StreamEntry(super.tableName, 8), 0) != null) {
          rowStore.handleEvent(event);
          super.session.attachStream(super.transaction, this);
          FileStream s = streams;
          // Dropping the cached key makes the next positionStream reload its block.
          cachedPosition = -1;
          try {
            for (; s != null; s = s.owner) {
              // Streams past the new end are moved back inside it
              if (s.savedPosition > rowStore.byteLength) {
                // Example: with byteLength 500, a saved position of 700 seeks to 499.
                s.seek(rowStore.byteLength - 1);
              }
              else {
                s.seek(s.savedPosition);
              }
            }
          }
          catch (IOException ex) {
            DataSetException.IOException(ex);
          }
          break;
        }
        closeStreams(connection);
        break;
      default:
        break;
    }
  }

  /**
   * Writes the tracked length back to the row store, forgets the cached block and closes the view.
   */
  private final synchronized void resetPosition() throws DataSetException {
    if (rowStore != null) {
      rowStore.byteLength = blobLength;
    }
    this.cachedPosition = -1;
    super.close(true);
  }

  synchronized void closeStreams(DataStoreConnection con) throws
      DataSetException {
    // A null connection closes every linked stream, otherwise only that connection's; an
    // IOException ends the walk and is handed to DataSetException.IOException.
    try {
      for (FileStream s = streams; s != null; s = s.owner) {
        if (con == null || s.connection == con) {
          s.close();
        }
      }
    }
    catch (IOException ex) {
      DataSetException.IOException(ex);
    }
  }

  /**
   * Unlinks a closed stream.  When no streams remain, the table is released
   * and reset.
   *
   * @param stream FileStream
   * @throws DataSetException
   */
  final synchronized void releaseStream(FileStream stream) throws
      DataSetException {
    unlinkStream(stream);
    if (streams == null) {
      if (super.session != null) {
        super.session.removeView(connection, tableName);
      }
      resetPosition();
      transaction2 = null;
    }
  }

  /**
   * Walks the list while keeping the previous node; a stream that is not in the list leaves it
   * unchanged, and removing the head moves streams to its successor.
   */
  private final void unlinkStream(FileStream stream) {
    FileStream s = streams;
    FileStream prior = streams;
    while (s != null) {
      if (s == stream) {
        prior.owner = s.owner;
        if (s == streams) {
          streams = s.owner;
        }
        break;
      }
      prior = s;
      s = s.owner;
    }
  }

  /**
   * Pushes the stream at the head and chains the earlier head through the stream's owner field.
   */
  final void linkStream(FileStream s) {
    if (this.streams != null) {
      s.owner = this.streams;
    }
    this.streams = s;
  }

  final synchronized void writeBytes(FileStream stream, byte[] data,
                                     int offset, final int length) throws
      IOException, DataSetException {
    if (!prepared) {
      ensureOpen();
    }
    final int end = offset + length;
    
    boolean normal = true;
    int remaining = length;
    boolean first = true;
    // index is the blob offset where the write starts, blobLength minus what remains in the
    // stream's block, and key is its block number. Example: rowCount 100, blobLength 250 and
    // remainingInBlock 0 give index 250 and key 2, starting 50 bytes into that block.
    int index = (blobLength - stream.remainingInBlock());
    int key = index / rowCount;
    rowStore.ensureIdle();
    // Each pass fills at most one block. While advanceBlock succeeds, bytes are patched into the
    // loaded block buffer, up to the space left in it. After the first failure, this block and all
    // later ones are written whole through writeBlock, up to rowCount bytes each.
    while (end > offset) {
      int space = 0;
      if (normal && stream.advanceBlock(key, first ? index % rowCount : 0, first)) {
        rowStore.markModified();
        // Space left is the block's available size minus the stream's offset from the block start.
        int avail = ((BlobStream) stream).blockAvail - (stream.pos - ((BlobStream) stream).blockStart);
        space = (avail <= remaining) ? avail : remaining;
        // With a transaction log, the bytes are logged before they go into the buffer (undo) and
        // again once they are there (redo).
        if (((TxOperation) rowStore).txLog != null) {
          if (normal) {
            ((TxOperation) rowStore).txLog.txLog.logInsert(
                ((RowCursor) rowStore).rowBuffer.block, stream.pos + 1, space);
          }
        }
        System.arraycopy(data, offset, stream.buffer, stream.pos + 1, space);
        if (((TxOperation) rowStore).txLog != null)
          ((TxOperation) rowStore).txLog.txLog.logDelete(((RowCursor)rowStore).rowBuffer.block, stream.pos + 1, space);
        stream.pos += space;
        if (stream.pos > stream.blockEnd) {
          stream.blockEnd = stream.pos;
        }
      }
      else {
        space = (rowCount > remaining) ? remaining : rowCount;
        rowStore.clearChanged();
        writeBlock(stream, key, data, offset, space);
        rowStore.ensureIdle();
        normal = false;
      }
      first = false;
      offset += space;
      remaining -= space;
      ++key;
    }
    rowStore.clearChanged();

    // blobLength only grows. Example: index 250 and length 120 give 370, replacing a blobLength of
    // 300 but not one of 400.
    int end2 = (index + length) ;
    if (end2 > blobLength) {
      blobLength = end2;
    }
    // After block writes, the stream is repositioned at the end of the write.
    if (!normal) {
      stream.seek(end2);
      if (stream.remainingInBlock()!=0){
        stream.seek( end2);
        stream.remainingInBlock();
      }
    }
  }

  /**
   * Writes a whole block through the key index.
   */
  private final void writeBlock(FileStream stream, int key, byte[] data,
                                int offset, int length) throws DataSetException {
    // The block number goes into the first variant as the key. The bytes follow through the key
    // index and are added to the row store as a row, and the stream records the block number.
    rowVariants[0].setInt(key);
    keyIndex.writeVariants(rowVariants, 0, 1);
    keyIndex.writeBytes(data, offset, length, rowCount);
    rowStore.beginRowAdd(keyIndex, true);
    ((BlobStream) stream).blockIndex = key;
  }

  final synchronized boolean positionStream(FileStream stream, int key) throws
      DataSetException {
    if (!prepared) {
      ensureOpen();
    }

    // The loaded block is reused only when the key equals cachedPosition and the row buffer still
    // holds the stream's block. Otherwise the key is looked up in the data index, and anything but
    // 513 from beginRowAddCursor returns false.
    if (key != cachedPosition ||
        ( ((RowCursor) rowStore).rowBuffer.blockId != ((BlobStream) stream).blockKey) ||
        ( ((BlobStream) stream).blockKey < 0)) {
      rowVariants[0].setInt(key);
      dataIndex.writeVariants(rowVariants, 0, 1);
      if (rowStore.beginRowAddCursor(dataIndex) != 513) {
        return false;
      }
    }
    dataIndex.readBlob(1, stream, key);
    // On success the stream records the row store's modCount, the block id and the key.
    stream.expectedMod = rowStore.modCount;
    ((BlobStream) stream).blockKey = ((RowCursor) rowStore).rowBuffer.blockId;
    ((BlobStream) stream).blockIndex = key;
    this.cachedPosition = key;
    return true;
  }

  void load(StoreFile file) throws DataSetException {
    // The first variant, of type 4, holds the block number; the second is created untyped.
    rowVariants = new RowVariant[2];
    rowVariants[0] = new RowVariant(4);
    rowVariants[1] = new RowVariant();
  }

  final static StreamProperties createProperties(StoreFile definition, int tableType,
                                                 String tableName,
                                                 int reserveBlocks, int blockLength,
                                                 int pageShift, int oldLen)
      throws DataSetException {
    StreamProperties ret = new StreamProperties(definition,
                                             tableName,
                                             8192,
                                             tableType | 8,
                                             reserveBlocks,
                                             0,
                                             null, -1,
                                             blockLength, pageShift, null, 0L,
                                             0);

    KeyElement[] keyIb = new KeyElement[2];
    keyIb[0] = new AsciiIntType();
    // Subtracting the lengths of all key parts before the last leaves the width of the last,
    // binary, part, which also sets widthValue and maxGap.
    int rows = DataStore.maxKeyLength(definition.getBlockLength(), true);
    int non = -1;
    while (++non < keyIb.length - 1) {
      rows -= keyIb[non].computeLength();
    }
    keyIb[1] = new BinaryStreamCodec(rows);

    ret.codecs = keyIb;
    ret.keyCount = 1;
    ret.widthValue = rows;
    // A copy keeps the byte length when its parts hold at most one part's width more.
    ret.maxGap = rows;
    // oldLen becomes byteLength, which the constructor copies into blobLength.
    ret.byteLength = oldLen;

    return ret;
  }

  BlobStreamWriter(StreamProperties definition, IndexListener index) throws
      DataSetException {
    super(definition, index);
    blobLength = definition.byteLength;
  }

}
