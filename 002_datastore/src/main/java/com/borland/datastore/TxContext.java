package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.File;
import java.util.Vector;

/**
 * The log files of a TxManager (one per manager). A log sequence number (LSN) holds the file
 * number in its high 32 bits and the byte position in that file in the low 32. LogCursors append
 * their records and read them back through it; TransactionBlockStore keeps the blocks of one file
 * and leaves the state of the block being filled here (blockRef .. blockFilled).
 * <p>
 * For a store "dir/orders.jds" the files are "orders_LOGA_0000000000", "orders_LOGA_0000000001"
 * .. in the A log directory (the store's directory unless the TxManager names another) and, with
 * a B log directory, their duplexed copies "orders_LOGB_0000000000" .. there. A file is started
 * when the next record would make the current one larger than the maximum log size. Each file
 * begins with a link record at byte 9 that holds the end LSN of the file before it (0 in the
 * first), so its first record is at byte 22. The store's header blocks keep the settings and the
 * LSN recovery starts from (TxSettings.endTime), which every checkpoint moves on; files before it
 * are deleted (truncate). A log block reaches the disk when the cache lets it go, or with the
 * tail of the log when a commit flushes it (flushTo), which soft commit leaves to checkpoints.
 * When RecordStatus is on, the status of log I/O goes to "orders_STATUS" in the A directory.
 */
class TxContext {
  static final int FIRST_RECORD = 22;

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
  private DataStore store;
  /**
   * The page cache the log blocks are kept in. Log work locks it first, as the cache does when it
   * has the log written before a page (StoreFile.canUpdate), so the two are always taken in that
   * order.
   */
  private Object lock = this;
  /**
   * The file appended to, and the older files open for reading, least recently used first.
   */
  private TransactionBlockStore tail;
  private int tailFile;
  private Vector readers = new Vector();
  private String aBase;
  private String bBase;
  private int blockSize;
  private int maxLogSize;
  private int maxOpenLogs;
  /**
   * The end of the log, and the end of the part on disk.
   */
  private long position;
  private long commitPos;
  /**
   * Writes of the log's tail so far.
   */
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
    return this;
  }

  final void updatePosition() {
    position = tailRef.offset;
  }

  private static final String logName(String base, int file) {
    String number = Integer.toString(file);
    while (number.length() < 10)
      number = "0" + number;
    return base + number;
  }

  /**
   * Settles the settings (those not given to the TxManager come from the store's header blocks,
   * then the defaults), finds the log files and opens the last one for appending after its last
   * whole block; a store without a log starts one. The manager's activeState.endTime is then
   * where recovery starts.
   */
  final void open() throws DataSetException {
    store = manager.journal.store;
    lock = store.bufferCache;
    String fileName = store.getFileName();
    TxSettings settings = manager.activeState;
    TxSettings saved = manager.committedState;
    boolean hasSaved = saved != null && saved.modifiedTime != 0;
    if (hasSaved && saved.hostName != null && saved.hostName.length() == 0)
      saved.hostName = null;
    String bDir = manager.getBLogDir();
    if (hasSaved) {
      if (settings.memoryLimit == 0)
        settings.memoryLimit = saved.memoryLimit;
      if (settings.maxDepth == 0)
        settings.maxDepth = saved.maxDepth;
      if (settings.pageSize == 0)
        settings.pageSize = saved.pageSize;
      if (settings.cacheSize == 0)
        settings.cacheSize = saved.cacheSize;
      if (settings.mode == -1)
        settings.mode = saved.mode;
      if (settings.hostName == null)
        settings.hostName = saved.hostName;
      else if (saved.hostName != null && !new File(settings.hostName).equals(new File(saved.hostName))
               && new File(saved.hostName).isDirectory())
        TxException.throwAmbiguousLogdir(fileName, saved.hostName, settings.hostName);
      if (bDir == null)
        bDir = saved.userName;
      settings.modifiedTime = saved.modifiedTime;
    }
    else
      settings.modifiedTime = System.currentTimeMillis();
    if (settings.memoryLimit < TxManager.MIN_LOG_SIZE)
      settings.memoryLimit = settings.memoryLimit == 0 ? TxManager.DEFAULT_LOG_SIZE : TxManager.MIN_LOG_SIZE;
    if (settings.maxDepth < TxManager.MIN_OPEN_LOGS)
      settings.maxDepth = settings.maxDepth == 0 ? TxManager.DEFAULT_OPEN_LOGS : TxManager.MIN_OPEN_LOGS;
    if (settings.maxDepth > TxManager.MAX_OPEN_LOGS)
      settings.maxDepth = TxManager.MAX_OPEN_LOGS;
    if (settings.pageSize < TxManager.MIN_LOG_BLOCK_SIZE * 1024)
      settings.pageSize = TxManager.DEFAULT_LOG_BLOCK_SIZE * 1024;
    if (settings.pageSize > TxManager.MAX_LOG_BLOCK_SIZE * 1024)
      settings.pageSize = TxManager.MAX_LOG_BLOCK_SIZE * 1024;
    if (settings.cacheSize < TxManager.MIN_CHECK_FREQUENCY)
      settings.cacheSize = settings.cacheSize == 0 ? TxManager.DEFAULT_CHECK_FREQUENCY : TxManager.MIN_CHECK_FREQUENCY;
    if (settings.mode == -1)
      settings.mode = 0;
    settings.userName = bDir;
    manager.setBLogDir(bDir);
    if (bDir != null && settings.hostName == null)
      TxException.throwNeedLogdir(fileName);
    File storeFile = new File(fileName).getAbsoluteFile();
    String aDir = settings.hostName == null ? storeFile.getParent() : settings.hostName;
    if (bDir != null && (!new File(aDir).isDirectory() || !new File(bDir).isDirectory()))
      TxException.throwLogdirMismatch(fileName);
    String base = storeFile.getName();
    if (base.toLowerCase().endsWith(".jds"))
      base = base.substring(0, base.length() - 4);
    aBase = new File(aDir, base + "_LOGA_").getPath();
    bBase = bDir == null ? null : new File(bDir, base + "_LOGB_").getPath();
    blockSize = settings.pageSize;
    maxLogSize = settings.memoryLimit;
    maxOpenLogs = settings.maxDepth;
    tailCopy = new byte[blockSize];
    if (statusRecorder != null)
      statusRecorder.open(new File(aDir, base + "_STATUS").getPath());

    long start = hasSaved ? saved.endTime : 0L;
    if (start == 0L) {
      newLog(0, 0L);
      start = position;
    }
    else {
      int first = (int) (start >>> 32);
      if (!new File(logName(aBase, first)).exists())
        TxException.throwMissingCheckpointFile(logName(aBase, first));
      int last = first;
      while (new File(logName(aBase, last + 1)).exists())
        last++;
      tail = openLog(last);
      tailFile = last;
      tail.current.hits = 0;
      long end = tail.recover(((long) last << 32) | 9L, false);
      position = tail.appendRecord(end, 0L, false);
    }
    tailRef.offset = position;
    commitPos = position;
    settings.endTime = start;
  }

  /**
   * A TransactionBlockStore for the given log file, not yet opened.
   */
  private final TransactionBlockStore logStore(int file) throws DataSetException {
    TransactionBlockStore log = new TransactionBlockStore();
    log.setBlockSize(blockSize);
    log.setFileId(store.createTime);
    log.setStoreIndex(file);
    log.setStoreId(maxLogSize);
    log.setPrimaryName(logName(aBase, file));
    if (bBase != null)
      log.setMirrorName(logName(bBase, file));
    log.setStoreName("rw");
    log.setOwner(this);
    log.setListener(store.responseDispatcher);
    return log;
  }

  private final TransactionBlockStore openLog(int file) throws DataSetException {
    if (!new File(logName(aBase, file)).exists())
      TxException.throwMissingLogFile(logName(aBase, file));
    TransactionBlockStore log = logStore(file);
    log.open();
    log.setJournal(statusRecorder);
    return log;
  }

  /**
   * Starts a new log file after the tail, linked to the end of the one before.
   */
  private final void newLog(int file, long link) throws DataSetException {
    TransactionBlockStore log = logStore(file);
    log.openStreams();
    log.setJournal(statusRecorder);
    log.current.hits = 0;
    position = log.appendRecord(((long) file << 32) | 9L, link, true);
    tail = log;
    tailFile = file;
  }

  /**
   * The log file holding the given LSN, opened for reading when it is an older one. At most
   * maxOpenLogs files stay open.
   */
  private final TransactionBlockStore logFor(long lsn) throws DataSetException {
    int file = (int) (lsn >>> 32);
    if (file == tailFile)
      return tail;
    for (int i = 0; i < readers.size(); i++) {
      TransactionBlockStore log = (TransactionBlockStore) readers.elementAt(i);
      if (log.storeIndex == file) {
        readers.removeElementAt(i);
        readers.addElement(log);
        return log;
      }
    }
    if (file > tailFile)
      TxException.throwInvalidLsn(logName(aBase, file), lsn);
    TransactionBlockStore log = openLog(file);
    readers.addElement(log);
    while (readers.size() > maxOpenLogs - 1)
      closeLog((TransactionBlockStore) readers.elementAt(0));
    return log;
  }

  private final void closeLog(TransactionBlockStore log) throws DataSetException {
    readers.removeElement(log);
    log.close(this);
    BufferCache cache = BufferCache.getInstance();
    if (cache != null)
      cache.discardPages(log, null);
  }

  /**
   * Keeps the cursor's block of the given log in the cache while the cursor reads it.
   */
  private final TransactionBlockStore pin(LogCursor cursor, long lsn) throws DataSetException {
    TransactionBlockStore log = logFor(lsn);
    BlockCacheEntry holder = cursor.cursorHolder;
    if (holder.header != log) {
      if (holder.header != null)
        holder.header.removeFromLockList(holder);
      holder.header = log;
      log.pushLock(holder);
    }
    return log;
  }

  /**
   * The end LSN of an older log file: the link at the start of the next one.
   */
  private final long endOf(LogCursor cursor, int file) throws DataSetException {
    long first = ((long) (file + 1) << 32) | FIRST_RECORD;
    return pin(cursor, first).readRecordRef(cursor, first, true);
  }

  final long lastLsn() throws DataSetException {
    return position;
  }

  /**
   * The first record of the log file holding lsn, from which records can be read forward.
   */
  final long lsnAt(long lsn) throws DataSetException {
    return (lsn & 0xffffffff00000000L) | FIRST_RECORD;
  }

  /**
   * Reads the record before the one at lsn into the cursor and returns its LSN; 0 at the start of
   * the log.
   */
  final long advance(LogCursor cursor, long lsn) throws DataSetException {
    synchronized (lock) {
      if ((int) lsn <= FIRST_RECORD) {
        long link = pin(cursor, lsn).readRecordRef(cursor, (lsn & 0xffffffff00000000L) | FIRST_RECORD, true);
        if (link <= 0L)
          return 0L;
        lsn = link;
      }
      long prior = pin(cursor, lsn).readRecordRef(cursor, lsn, true);
      if (prior > 0L)
        pin(cursor, prior).readRecordLength(cursor, prior, true);
      return prior;
    }
  }

  /**
   * Reads the record at lsn into the cursor and returns the LSN of the next one, or 0 when the log
   * ends at lsn.
   */
  final long step(LogCursor cursor, long lsn) throws DataSetException {
    synchronized (lock) {
      if (lsn <= 0L || lsn >= position)
        return 0L;
      int file = (int) (lsn >>> 32);
      if (file != tailFile && lsn == endOf(cursor, file)) {
        lsn = ((long) (file + 1) << 32) | FIRST_RECORD;
        file++;
        if (lsn >= position)
          return 0L;
      }
      int end = pin(cursor, lsn).readRecordLength(cursor, lsn, true);
      if (end <= 0)
        return 0L;
      long next = ((long) file << 32) | (end & 0xffffffffL);
      if (file != tailFile && next == endOf(cursor, file))
        next = ((long) (file + 1) << 32) | FIRST_RECORD;
      return next;
    }
  }

  /**
   * Appends the cursor's finished record. The cursor learns its LSN (the record's prior LSN for
   * the next one, and the first LSN of a transaction) and the end of the log.
   */
  final void appendBlock(LogCursor cursor, byte[] bytes, int length) throws DataSetException {
    synchronized (lock) {
      if (!tail.hasSpace(length)) {
        writeTail();
        readers.addElement(tail);
        newLog(tailFile + 1, position);
      }
      blockFilled = false;
      tail.appendBytes(bytes, length, this, cursor);
      long lsn = cursor.startPos;
      cursor.savedLsn = lsn;
      cursor.nextLsn = cursor.endPos;
      if (cursor.txStartTime == 0L)
        cursor.txLsn = lsn;
      cursor.txStartTime = lsn;
      position = cursor.endPos;
    }
  }

  /**
   * Writes the log up to its end and forces it to disk: the full blocks in order, then a copy of
   * the block being filled, which goes alternately to its own place and to the next one so that a
   * write cut short leaves the last copy whole (TransactionBlockStore.locate).
   */
  private final void writeTail() throws DataSetException {
    if (tail == null || commitPos >= position)
      return;
    tail.locate(position, this, true);
    tail.syncTx(this);
    tail.syncStreams();
    counter++;
    commitPos = position;
  }

  /**
   * Makes the log durable up to lsn at a commit; with soft commit the disk write waits for the
   * next checkpoint. A checkpoint is started when the log has grown enough since the last.
   */
  final void flushTo(LogCursor cursor, long lsn, boolean wait) throws DataSetException {
    synchronized (lock) {
      if (lsn > commitPos && wait && !manager.isSoftCommit())
        writeTail();
    }
    if (lsn > cursor.endLsn)
      cursor.endLsn = lsn;
    manager.checkpointIfNeeded();
  }

  final void flush() throws DataSetException {
    synchronized (lock) {
      writeTail();
    }
  }

  final void flushPending() throws DataSetException {
    flush();
  }

  final void releaseCursor(LogCursor cursor) {
    BlockCacheEntry holder = cursor.cursorHolder;
    if (holder.header != null)
      holder.header.removeFromLockList(holder);
  }

  /**
   * Deletes the log files wholly before the one holding lsn.
   */
  final void truncate(long lsn) throws DataSetException {
    synchronized (lock) {
      int file = (int) (lsn >>> 32);
      for (int i = readers.size() - 1; i >= 0; i--) {
        TransactionBlockStore log = (TransactionBlockStore) readers.elementAt(i);
        if (log.storeIndex < file)
          closeLog(log);
      }
      for (int old = file - 1; old >= 0 && new File(logName(aBase, old)).exists(); old--) {
        new File(logName(aBase, old)).delete();
        if (bBase != null)
          new File(logName(bBase, old)).delete();
      }
    }
  }

  final void reportCorruption() throws DataSetException {
    DataStoreException.throwWriteBlockError(store.getFileName());
  }

  /**
   * Writes the tail and closes every log file.
   */
  final void close() throws DataSetException {
    synchronized (lock) {
      while (readers.size() > 0)
        closeLog((TransactionBlockStore) readers.elementAt(0));
      if (tail != null) {
        tail.close(this);
        BufferCache cache = BufferCache.getInstance();
        if (cache != null)
          cache.discardPages(tail, null);
        tail = null;
      }
      manager = null;
    }
  }

  /**
   * The end of the last record appended to the log.
   */
  static final class Position {
    long offset;
  }
}
