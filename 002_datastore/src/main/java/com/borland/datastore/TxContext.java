package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * The log files of a TxManager (one per manager): log sequence numbers hold the file number in
 * their high 32 bits and the offset in the low 32. LogCursors read and append through it, and
 * TransactionBlockStore keeps the state of the block being filled here.
 * <p>
 * The log files themselves are not kept by this release: opening a context fails with the
 * engine's "operation not allowed" message. A store without a TxManager never opens one.
 */
class TxContext {
  // state of the log block being filled
  PageBuffer blockRef;
  Position tailRef = new Position();
  byte[] tailCopy;
  long nextKey;
  boolean found;
  boolean fullBlock;
  boolean flipped;
  boolean blockFilled;

  private TxManager manager;
  private IoErrorListener statusRecorder;
  private long position;
  private long commitPos;
  private int counter;

  final void setManager(TxManager manager) {
    this.manager = manager;
  }

  final void setStatusRecorder(IoErrorListener statusRecorder) {
    this.statusRecorder = statusRecorder;
  }

  final long getPosition() {
    return position;
  }

  final long getCommitPos() {
    return commitPos;
  }

  final int getCounter() {
    return counter;
  }

  final Object getTxData() {
    return null;
  }

  final void updatePosition() {
  }

  final void open() throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  final void close() throws DataSetException {
    manager = null;
  }

  final void flush() throws DataSetException {
  }

  final void flushPending() throws DataSetException {
  }

  final void truncate(long position) throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  final long lastLsn() throws DataSetException {
    return position;
  }

  final long lsnAt(long lsn) throws DataSetException {
    DataStoreException.throwUnsupported();
    return lsn;
  }

  final long advance(LogCursor cursor, long lsn) throws DataSetException {
    DataStoreException.throwUnsupported();
    return lsn;
  }

  final long step(LogCursor cursor, long lsn) throws DataSetException {
    DataStoreException.throwUnsupported();
    return lsn;
  }

  final void appendBlock(LogCursor cursor, byte[] bytes, int length) throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  final void flushTo(LogCursor cursor, long lsn, boolean wait) throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  final void releaseCursor(LogCursor cursor) {
  }

  final void reportCorruption() throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  /**
   * The end of the last record appended to the log.
   */
  static final class Position {
    long offset;
  }
}
