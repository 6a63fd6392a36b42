/*
 * Stores blob data as rows keyed by a long id, a short type or column code and an int part number,
 * with the payload in a fourth column. Incoming streams are split into parts of at most rowCount
 * bytes, and blob references are copied into this index or into a chained nextWriter. The four
 * rowVariants built by load are shared by all methods and are overwritten on every call. Most
 * entry points call ensureOpen first when the index is not yet prepared.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

import java.io.InputStream;

class IndexInfo extends DataViewBase {
  /**
   * OP_UPDATE is passed to writeVariants where writeStreamChunk passes a literal 3, which is the
   * number of key variants.
   */
  private static final int OP_UPDATE = 3;
  private static final int OP_INSERT = 3;
  private static final int OP_DELETE = 2;
  static final int MODE_STREAM = 1;
  
  private static final int OP_NONE = 0;
  private boolean opened;
  /**
   * Used only when there is no keyInfo; the first id it produces is 0.
   */
  private long lastId = -1L;
  static final int NO_VALUE = -1;
  /**
   * Incremented by writeBlobRecord; writeBlobStream compares it across a write to detect that the
   * shared variants were reused in between.
   */
  private int changeCount;
  Object value;
  IndexInfo nextWriter;
  IndexInfo parent;
  RowCursor keyInfo;

  final void setValue(Object object) {
    this.value = object;
  }

  final void setKeyInfo(RowCursor rs) {
    this.keyInfo = rs;
  }

  /**
   * Advances the key index by one chunk's length and starts adding the row. Without keyInfo, lazy
   * mode is always true.
   */
  final synchronized void commitLength(int length) throws DataSetException {
    this.keyIndex.advance(length);
    this.rowStore.beginRowAdd( ( (RowCursor)rowStore).cursor, keyInfo == null ? true : keyInfo.lazyMode);
  }

  /**
   * Positions the key index on the stream's blob id, length hint and part index, then hands its
   * row bytes at rowPos to the stream as the next buffer to fill.
   */
  final synchronized void writeStreamChunk(BlobOutputStream stream,
                                           int index) throws DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }
    this.rowVariants[0].setLong(stream.blobId);
    this.rowVariants[1].setShort( (short) stream.lengthHint);
    this.rowVariants[2].setInt(index);
    this.keyIndex.writeVariants(this.rowVariants, 0, 3);
    stream.setBuffer(this.keyIndex.rowBytes, this.keyIndex.rowPos);
  }

  final synchronized boolean writeBlobRecord(ChunkedBlobStream chunk,
                                             int index) throws
      DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }
    ++this.changeCount;
    this.rowVariants[0].setLong(chunk.offset);
    this.rowVariants[1].setShort( (short) chunk.chunkLength);
    this.rowVariants[2].setInt(index);
    // The lookup counts as found only when the result is 513. In that case the part is read into
    // the chunk, and the modCount and block id it came from are recorded on it.
    this.dataIndex.writeVariants(this.rowVariants, 0, OP_UPDATE);
    int result = this.rowStore.beginRowAddCursor(this.dataIndex);
    if (result != 513) {
      return false;
    }
    else {
      this.dataIndex.readBlob(3, chunk, index);
      chunk.expectedMod = this.rowStore.modCount;
      chunk.blockKey = ( (RowCursor)this.rowStore).rowBuffer.blockId;
      return true;
    }
  }

  final synchronized boolean writeBlobData(KeyElement element, byte[] wb, int offset,
                                           int length, long id, int type,
                                           boolean flag) throws
      DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }

    this.rowVariants[0].setLong(id);
    this.rowVariants[1].setShort( (short) type);
    this.rowVariants[3].setAssignedNull();

    // Part numbers start at 0, and each part carries at most rowCount bytes. With rowCount 100 and
    // length 250, parts 0, 1 and 2 receive 100, 100 and 50 bytes. Every part row must already
    // exist, or the method returns false.
    for (int end = length + offset, part = -1; end > offset; offset += length) {
      this.rowVariants[2].setInt( ++part);
      this.keyIndex.writeVariants(this.rowVariants, 0, OP_UPDATE);
      int result = this.rowStore.findRow(false);
      if (result != 513) {
        return false;
      }

      this.keyIndex.clearData();
      length = end - offset;
      if (length > this.rowCount) {
        length = this.rowCount;
      }

      if (!this.keyIndex.writeData(element, OP_UPDATE, wb, offset, length, flag)) {
        return false;
      }
    }

    return true;
  }

  private final void writeIndexEntry(long id, int type,
                                     int length) throws DataSetException {
    this.rowVariants[0].setLong(id);
    this.rowVariants[1].setShort( (short) type);
    // The last flag is true when the blob needs more than one part row.
    this.rowStore.fetchRows(this.rowVariants, 2, length > this.rowCount);
  }

  final void appendRow(long id, int type,
                       int length) throws DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }

    // With a chained writer, entries are written through writeBlobRef instead.
    if (this.nextWriter == null) {
      this.writeIndexEntry(id, type, length);
    }

  }

  private final boolean existsRow(long id,
                                  int type) throws DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }

    this.rowVariants[0].setLong(id);
    this.rowVariants[1].setShort( (short) type);
    // Only part 0 is probed; if it is present, the blob is counted as stored.
    this.rowVariants[2].setInt(0);
    this.keyIndex.writeVariants(this.rowVariants, 0, OP_UPDATE);
    return this.rowStore.findRow(false) == 513;
  }

  final int writeBlobId(byte[] rb, int pos, long id,
                        int length) {
    // The blob header is written first, then its first byte is overwritten with type 12, which
    // marks a reference by id; the id is packed as ASCII after the 5-byte header.
    Packer.packBlobHeader(rb, pos, length);
    rb[pos] = (byte) 12;
    pos += 5;
    return Packer.packAsciiLong(rb, pos, id, true) + 5;
  }

  final int writeBlobFromStream(byte[] rb, int pos,
                                InputStream stream) throws DataSetException {
    long id = nextId();
    // Stores the stream under a fresh id with type -1, then writes a reference that carries the
    // stored length.
    return writeBlobId(rb, pos, id, writeBlobStream(id, -1, stream));
  }

  final long nextId() throws DataSetException {
    long key;
    if (this.keyInfo == null) {
      key = ++lastId;
    }
    else {
      key = keyInfo.nextKey();
    }
    return key;
  }

  final int readBlobRef(IndexInfo source, KeyElement element, byte[] data,
                        int pos, byte[] rb, int targetPos) throws
      DataSetException {
    if (!prepared) {
      ensureOpen();
    }
    byte type;
    type = data[pos];
    int length = Packer.getBlobLength(data, pos);
    ChunkedBlobStream chunk = newBlobRecord();
    // Type 12 references hold their own blob id; otherwise the blob is located by the source row's
    // key and the element's typeCode.
    if (type == 12) {
      chunk.init(source, Packer.readBlobId(data, pos), -1, length);
    }
    else {
      chunk.init(source, element.cursor.readRowKey(0), element.typeCode, length);
    }
    return writeBlobFromStream(rb, targetPos, chunk);
  }

  final void writeBlobRef(byte[] ref, int pos, long id, int type,
                          int length) throws DataSetException {
    if (!prepared) {
      ensureOpen();
    }
    // Before this index records the entry, the blob is copied into the chained writer unless that
    // writer already holds part 0 of it.
    if (nextWriter != null) {
      if (ref[pos] == 12) {
        id = Packer.readBlobId(ref, pos);
        type = -1;
      }
      if (!nextWriter.existsRow(id, type)) {
        ChunkedBlobStream bobject = newBlobRecord();
        bobject.init(this, id, type, length);
        nextWriter.writeBlobStream(id, type, bobject);
      }
    }
    writeIndexEntry(id, type, length);
  }

  final ChunkedBlobStream newBlobRecord() {
    // The transaction wrapper is used only when a transaction is set and the opened flag is false.
    return ( (this.transaction == null) || opened) ? new ChunkedBlobStream() :
        new TxDataStreamWrapper(this.transaction);
  }

  final synchronized int writeBlobStream(long id, int type,
                                         InputStream stream) throws
      DataSetException {
    if (!this.prepared) {
      this.ensureOpen();
    }
    int total = 0;
    this.rowVariants[0].setLong(id);
    this.rowVariants[1].setShort( (short) type);
    this.rowVariants[3].setInputStream(stream);

    // Each pass writes one part row; the payload variant pulls up to one row's width from the
    // stream. With a width of 100 and a 250-byte stream, parts 0 to 2 carry 100, 100 and 50 bytes,
    // part 3 reads nothing, the loop ends without adding that row, and 250 is returned.
    for (
        int count, written = 0, part = -1; ;
        ) {
      this.rowVariants[2].setInt( ++part);
      count = this.changeCount;
      this.keyIndex.writeVariants(this.rowVariants, 0, this.rowVariants.length);
      // a blob record was written meanwhile, so the key values are set again
      if (count != this.changeCount) {
        this.rowVariants[0].setLong(id);
        this.rowVariants[1].setShort( (short) type);
        this.rowVariants[3].setInputStream(stream);
      }

      if (this.currentRow.bytesRead < 1) {
        break;
      }

      total += this.currentRow.bytesRead;

      written += this.rowCount;
      this.rowStore.beginRowAdd(this.keyIndex, keyInfo == null ? true : keyInfo.
                      lazyMode);
    }

    // The stream is detached so that the shared variant does not keep it after this call.
    this.rowVariants[3].setInputStream(null);
    return total;
  }

  void load(StoreFile layout) throws DataSetException {
    // The variants match the three key columns set as long, short and int, followed by the untyped
    // payload column.
    this.rowVariants = new RowVariant[4];
    this.rowVariants[0] = new RowVariant(5);
    this.rowVariants[1] = new RowVariant(3);
    this.rowVariants[2] = new RowVariant(4);
    this.rowVariants[3] = new RowVariant();
  }

  static final StreamProperties createStreamProperties(StoreFile layout, int flags,
      String name, int id,
      int first, int second,
      int third) throws
      DataSetException {
    StreamProperties p = new StreamProperties(layout, name, -16383, flags | 8, id, 0,
                                              null, -1, first, second,
                                              null, 0L, third);
    KeyElement[] elems = new KeyElement[4];
    elems[0] = new LongCodec();
    elems[1] = new ShortType();
    elems[2] = new AsciiIntType();

    // The payload width is the maximum key length for the block size minus the encoded lengths of
    // the three key codecs, so one part row fits within that limit.
    int rem = DataStore.maxKeyLength(layout.getBlockLength(), true);
    for (int i = -1; ++i < elems.length - 1; ) {
      rem -= elems[i].computeLength();
    }
    elems[3] = new BinaryStreamCodec(rem);
    p.codecs = elems;
    p.keyCount = 3;
    p.widthValue = rem;
    return p;
  }

  IndexInfo(StreamProperties properties, IndexListener listener, boolean o) throws
      DataSetException {
    super(properties, listener);
    opened = o;
  }

  /**
   * True when the blob stored under id and column (column -1: id is a blob id) holds the length
   * bytes of key from start.
   */
  final synchronized boolean matchesBlob(KeyElement element, byte[] key, int start, int length,
                                         long id, int column, boolean caseless) throws DataSetException {
    // Reads up to length bytes; a short read returns false. With caseless set, each byte is
    // treated as a Latin-1 char and the two values are compared in upper case.
    ChunkedBlobStream blob = newBlobRecord();
    blob.init(this, id, column, length);
    byte[] stored = new byte[length];
    int read = 0;
    try {
      int n;
      while (read < length && (n = blob.read(stored, read, length - read)) > 0) {
        read += n;
      }
    }
    catch (java.io.IOException e) {
      DataSetException.IOException(e);
    }
    if (read != length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (stored[i] != key[start + i]
          && !(caseless && Character.toUpperCase((char) (stored[i] & 0xff)) == Character.toUpperCase((char) (key[start + i] & 0xff)))) {
        return false;
      }
    }
    return true;
  }
}
