package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.ResponseListener;
import com.borland.jb.util.EventMulticaster;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * The shared object behind every connection to one store file. It creates and opens the file,
 * owns its block file, page cache and main StoreFile, counts the connections and shuts the file
 * down when the last one leaves. It is itself a connection (the one DataStoreConnection.open
 * creates in connection mode 3 when no DataStore is open for the file).
 * <p>
 * Block 0 of the file is the store header: bytes 11..14 hold the signature, 15..18 the version,
 * 19..22 the block size in bytes, byte 23 is 1 while the file is open for writing, byte 24 is 1
 * for a transactional store and 25..32 hold the creation time. Block 1 is the first allocation
 * bitmap, block 2 the catalog, and blocks 4 and 5 the two transaction headers (StoreFile).
 * <p>
 * A store becomes transactional only through a TxManager. Wherever that happens (created with
 * one, one installed, a transactional file opened) the licence is asked first, before anything is
 * written, and counted connections are then held to the licensed limit.
 */
public class DataStore extends DataStoreConnection {
  static final int SIGNATURE = 0x44535446;
  /**
   * The file version written by this release: major 4 in bits 16..23. Stores whose version has no
   * major part are of major version 2.
   */
  static final int VERSION = 0x40000;

  /**
   * True once a DataStore was opened while a visual designer runs; data sets bound to a store are
   * then prepared for design through DesignerHelp.
   */
  static boolean designMode;
  /**
   * Open connections in connection mode 0, the ones a licence counts. markClosed lowers it.
   */
  static int openCount;

  BlockStream blockFile;
  BufferCache bufferCache;
  StoreFile storeFile;
  TransactionTable lockManager;
  TxManager txManager;
  IoErrorListener failureListener;
  EventMulticaster responseDispatcher;
  Locale locale;
  int blockSize = 4096;
  /**
   * The block size in kilobytes.
   */
  int pageSize = 4;
  int version = VERSION;
  int majorVersion = VERSION >> 16;
  boolean closing;
  boolean modified;
  /**
   * Accept commit and rollback without a TxManager (DesignerHelp.setCommitOnDemand).
   */
  boolean standalone;
  /**
   * Nonzero when every change is written through at once, which a save interval of 0 asks for.
   */
  int flushMode;
  private boolean fileReadOnly;
  private boolean transactional;
  private boolean verified;
  private String tempDirName;
  /**
   * Bytes that the sorts building indexes share (ColumnLayout); more rows go to temp run files.
   */
  private int maxSortBuffer = 1 << 20;
  /**
   * Above this many rows a statement locks its whole table instead of row by row.
   */
  private int maxRowLocks = 100;
  private DataStore tempStore;
  private int saveInterval = 1000;
  long createTime;
  private Vector subStores;
  private Object txData;
  /**
   * Set once the licence let this store run transactional: its counted connections are then held
   * to the licence's limit.
   */
  private boolean licensed;
  /**
   * The last connection id given out; the log tells the transactions of connections apart by it.
   */
  private int connectionIds;

  public DataStore() {
    dataStore = this;
  }

  // properties

  /**
   * The block size in kilobytes; it applies to files created afterwards.
   */
  public final int getBlockSize() {
    return pageSize;
  }

  public final void setBlockSize(int blockSize) throws DataSetException {
    checkNotOpen();
    if (blockSize < 1 || blockSize > 32)
      blockSize = 4;
    pageSize = blockSize;
    this.blockSize = blockSize * 1024;
  }

  public final boolean isReadOnly() {
    return fileReadOnly;
  }

  public final void setReadOnly(boolean readOnly) throws DataSetException {
    checkNotOpen();
    fileReadOnly = readOnly;
  }

  public final TxManager getTxManager() {
    return txManager;
  }

  /**
   * Only allowed while the store is shut down; the store becomes transactional at its next open.
   */
  public final void setTxManager(TxManager txManager) throws DataSetException {
    checkNotOpen();
    this.txManager = txManager;
  }

  public final String getTempDirName() {
    return tempDirName;
  }

  public final void setTempDirName(String tempDirName) {
    this.tempDirName = tempDirName;
  }

  public final int getMaxSortBuffer() {
    return maxSortBuffer;
  }

  public final int getMaxRowLocks() {
    return maxRowLocks;
  }

  public final void setMaxSortBuffer(int maxSortBuffer) {
    this.maxSortBuffer = maxSortBuffer;
  }

  /**
   * Milliseconds between writes of changed cache blocks; 0 writes every change at once.
   */
  public final int getSaveInterval() {
    return saveInterval;
  }

  public final void setSaveInterval(int saveInterval) throws DataSetException {
    checkNotOpen();
    this.saveInterval = saveInterval;
  }

  public final void setLocale(Locale locale) throws DataSetException {
    checkNotOpen();
    this.locale = locale;
  }

  public final synchronized void addResponseListener(ResponseListener listener) {
    responseDispatcher = EventMulticaster.add(responseDispatcher, listener);
  }

  public final synchronized void removeResponseListener(ResponseListener listener) {
    responseDispatcher = EventMulticaster.remove(responseDispatcher, listener);
  }

  final EventMulticaster getListeners() {
    return responseDispatcher;
  }

  /**
   * The length of the open store file in bytes.
   */
  public final long fileLength() throws DataSetException {
    checkOpen();
    return blockFile.getFileLength();
  }

  // kinds of streams and sizes of rows

  /**
   * Streams whose rows carry a row id and a status ahead of their columns: tables (-32768) and
   * their side tables, the even types of the 0xC000 group (-16382, -16380, -16378). The odd ones
   * are indexes and blob stores.
   */
  static final boolean isTableStream(int type) {
    return type == -32768 || (type & 0xC001) == 0xC000;
  }

  /**
   * Streams that hand out their own row keys (RowCursor.nextKey), which are the table streams.
   */
  static final boolean isVarLength(int type) {
    return isTableStream(type);
  }

  /**
   * The widest row a stream of the given block size takes. Two of them must fit a block after the
   * 49-byte root header, the end marker and their lengths, so that a full block splits in two and
   * every leaf but the last holds at least two rows (as StreamVerifier checks).
   */
  static final int maxKeyLength(int blockSize, boolean compact) {
    int usable = blockSize - 1 - RecordBlock.headerSizeFor(compact, true) - 2;
    return (usable - 1) / 2;
  }

  /**
   * Locales whose strings sort in binary order; strings of those need no collator. Only the
   * absence of a locale does.
   */
  static final boolean usesBinaryOrder(Locale locale) {
    return locale == null;
  }

  static final boolean supportsPreCollation(Locale locale) {
    return usesBinaryOrder(locale);
  }

  static final boolean supportsLocale(Locale locale) {
    return usesBinaryOrder(locale);
  }

  // state

  final boolean isTransactional() {
    return transactional;
  }

  /**
   * Shared stores take connections from several users: transactional and read-only ones.
   */
  final boolean isShared() {
    return transactional || fileReadOnly;
  }

  final boolean isStoreOpen() {
    return storeFile != null && storeFile.isOpen();
  }

  final void ensureOpen() throws DataSetException {
    if (!isStoreOpen())
      DataStoreException.throwNotOpen(fileName, getUserName());
  }

  /**
   * The store that takes the query engine's temp tables and blobs, so that they neither show in
   * this store's directory nor need it writable: a store in the temp directory, made on first use
   * and deleted at shutdown.
   */
  final DataStore resolve() throws DataSetException {
    ensureOpen();
    // classLock first, as create and shutdown take it.
    synchronized (classLock) {
      if (tempStore == null) {
        DataStore store = new DataStore();
        try {
          File file = File.createTempFile("temp", ".jds", tempDirName == null ? null : new File(tempDirName));
          file.delete();
          store.setFileName(file.getPath());
        }
        catch (IOException e) {
          DataSetException.IOException(e);
        }
        store.setUserName(getUserName());
        store.create();
        tempStore = store;
      }
      return tempStore;
    }
  }

  final void setVerified(boolean verified) {
    this.verified = verified;
  }

  /**
   * The connections attached to the main store file, the DataStore itself not counted.
   */
  final int activeConnectionCount() {
    int count = 0;
    if (storeFile != null)
      for (DataStoreConnection conn = storeFile.connections; conn != null; conn = conn.masterConnection)
        if (conn != this)
          count++;
    return count;
  }

  final int getCount() {
    return openCount;
  }

  // the licence

  /**
   * Asked before a store becomes, opens or runs as transactional.
   */
  private final void checkLicense() throws DataSetException {
    if (!JDataStoreInfo.isLicensed(false))
      DataStoreException.throwUnlicensed();
    licensed = true;
  }

  /**
   * Starts the TxManager: opens its log files and brings the store back to its last commit when
   * the log goes on past the last checkpoint.
   */
  private final void startTransactions() throws DataSetException {
    if (lockManager == null)
      lockManager = new TransactionTable();
    transactional = true;
    if (!txManager.isOpen()) {
      TxRunner.executeTx(this, txManager);
      recover();
    }
  }

  /**
   * Brings the store back to its last commit when the log goes on past the last checkpoint, as it
   * does after a crash: the listeners are told (response code 11) and asked (code 10) first, then
   * the log is redone from the checkpoint and the transactions it leaves open are undone
   * (LogCursor.recover). A checkpoint follows.
   */
  private final void recover() throws DataSetException {
    long start = txManager.activeState.endTime;
    if (start < txManager.logManager.lastLsn()) {
      if (responseDispatcher != null) {
        ResponseEvent event = new ResponseEvent(this, 11, Res.bundle.format(44, fileName));
        event.ok();
        responseDispatcher.dispatch(event);
      }
      if (!txManager.journal.dispatchResponse(Res.bundle.format(37, fileName)))
        TxException.throwRecoveryDenied(fileName);
      session = storeFile;
      attachLog(this, storeFile);
      try {
        txLog.recover(start, txManager.logManager.lastLsn());
      }
      finally {
        txLog = null;
        txContext = null;
        session = null;
      }
      // the catalog is read again from the recovered pages
      storeFile.catalog.closeRow();
      storeFile.catalog = null;
      storeFile.attach(this);
    }
    attach(txManager);
  }

  /**
   * A checkpoint, taken by the TxManager's checkpoint thread (TxRunner.attach), after recovery and
   * at shutdown: the log and then every changed page go to disk, and the header blocks record the
   * settings and where recovery would start: the end of the log, or the first record of the oldest
   * transaction still open.
   */
  final synchronized void attach(TxManager manager) throws DataSetException {
    TxContext log = txManager == null ? null : txManager.logManager;
    if (log == null || storeFile == null)
      return;
    long start = log.getPosition();
    for (DataStoreConnection conn = storeFile.connections; conn != null; conn = conn.masterConnection)
      if (conn.inTransaction && conn.txLog != null && conn.txLog.txLsn != 0L && conn.txLog.txLsn < start)
        start = conn.txLog.txLsn;
    log.flush();
    sync();
    TxSettings settings = txManager.activeState;
    settings.endTime = start;
    settings.accessTime = System.currentTimeMillis();
    txManager.journal.addTx(settings);
  }

  // create, open, shut down

  /**
   * Creates a new, empty store file and opens it. A file of that name must not exist yet.
   */
  public final void create() throws DataSetException {
    if (txManager != null && txManager.isEnabled())
      checkLicense();
    createStore();
  }

  /**
   * The work of create, behind its licence check.
   */
  final void createStore() throws DataSetException {
    synchronized (classLock) {
      synchronized (this) {
        checkNotOpen();
        if (fileName == null)
          DataStoreException.throwDataStoreNotFound(fileName);
        boolean withTx = txManager != null && txManager.isEnabled();
        if (new File(fileName).exists())
          DataStoreException.throwDataStoreExists(fileName);
        createFile(withTx);
        shutdown(false);
        openStore();
      }
    }
  }

  /**
   * Opens the store file and connects the DataStore to it, behind the licence check that open
   * makes for transactional stores.
   */
  final void openStore() throws DataSetException {
    synchronized (classLock) {
      synchronized (this) {
        checkNotOpen();
        if (fileName == null)
          DataStoreException.throwDataStoreNotFound(fileName);
        if (storeFile == null)
          openFile(false);
      }
      open();
    }
  }

  private final void createFile(boolean withTx) throws DataSetException {
    blockFile = new BlockStream(null, fileName, "rw", true);
    try {
      version = VERSION;
      majorVersion = version >> 16;
      createTime = System.currentTimeMillis();
      transactional = withTx;
      writeHeader(true);
      openCache();
      storeFile = new StoreFile();
      storeFile.initWith(this, storeFile, null, false);
      storeFile.create(this);
      if (withTx)
        startTransactions();
      sync();
    }
    catch (DataSetException e) {
      closeFile();
      throw e;
    }
  }

  /**
   * Opens the file for the first connection and counts each connection in mode 0.
   */
  final synchronized StoreFile openSession(DataStoreConnection connection, Object unused) throws DataSetException {
    if (storeFile == null)
      openFile(true);
    if (connection.connectionMode == 0) {
      if (licensed && transactional && !JDataStoreInfo.isWithinLimit(openCount))
        DataStoreException.throwConnectionCountExceeded();
      openCount++;
    }
    if (transactional && txManager != null && txManager.isOpen()) {
      if (connection != this && connection.readOnly)
        return openSnapshot(connection);
      attachLog(connection, storeFile);
    }
    return storeFile;
  }

  /**
   * Gives the connection its own cursor on the log.
   */
  private final void attachLog(DataStoreConnection connection, StoreFile file) throws DataSetException {
    String user = connection.getUserName();
    connection.setTransactionLog(new LogCursor(connection, file, txManager.logManager, locale, 2 * blockSize,
                                               user == null ? "" : user));
    connection.lastCommitId = ++connectionIds;
  }

  /**
   * The store file a read-only transaction reads: the pages as they were at the current end of the
   * log, rebuilt from the log where they have changed since (LogCursor.findVersion).
   */
  private final StoreFile openSnapshot(DataStoreConnection connection) throws DataSetException {
    StoreFile file = new StoreFile();
    file.initWith(this, storeFile, storeFile, true);
    file.owner = new Object();
    file.logCursor = new LogCursor(connection, file, txManager.logManager, locale, 2 * blockSize, "");
    file.position = txManager.logManager.getPosition();
    LogCursor.computeRange(connection, storeFile, storeFile, file, file.position);
    file.attach(this);
    attachLog(connection, file);
    if (subStores == null)
      subStores = new Vector();
    subStores.addElement(file);
    return file;
  }

  private final void openFile(boolean checkLicense) throws DataSetException {
    File file = new File(fileName);
    if (!file.exists()) {
      // At design time a missing file is made, unless markPendingUpdate asked for the error.
      if (designTime && !designTimeAllowed) {
        createFile(false);
        designMode = true;
        return;
      }
      DataStoreException.throwDataStoreNotFound(fileName);
    }
    if (file.length() < 64)
      DataStoreException.throwDataStoreInvalid(fileName);
    blockFile = new BlockStream(responseDispatcher, fileName, fileReadOnly ? "r" : "rw", false);
    try {
      readHeader();
      if (transactional || txManager != null && txManager.isEnabled()) {
        // nothing is written to a store that runs transactional before its licence is known
        if (checkLicense)
          checkLicense();
        // the TxManager settings are kept in the file
        if (txManager == null && !fileReadOnly)
          txManager = new TxManager();
        transactional = true;
      }
      if (!fileReadOnly)
        writeHeader(true);
      openCache();
      storeFile = new StoreFile();
      storeFile.initWith(this, storeFile, null, false);
      storeFile.attach(this);
      if (transactional && txManager != null)
        startTransactions();
      designMode = designTime;
    }
    catch (DataSetException e) {
      closeFile();
      throw e;
    }
  }

  private final void readHeader() throws DataSetException {
    byte[] head = new byte[64];
    blockFile.readRaw(0L, head, 0, head.length);
    int size = Packer.unpackInt(head, 19);
    if (Packer.unpackInt(head, 11) != SIGNATURE || size < 1024 || size > 32768 || (size & 1023) != 0)
      DataStoreException.throwDataStoreInvalid(fileName);
    int fileVersion = Packer.unpackInt(head, 15);
    if ((fileVersion & 0xff0000) == 0)
      fileVersion |= 0x20000;
    if ((fileVersion >> 16) > (VERSION >> 16))
      DataStoreException.throwNewerVersion(fileName);
    blockSize = size;
    pageSize = size / 1024;
    version = fileVersion;
    majorVersion = version >> 16;
    byte[] data = BufferCache.newBuffer(blockSize);
    blockFile.readVerified(0L, data, 0, blockSize);
    transactional = data[24] != 0;
    createTime = Packer.readLong(data, 25);
    // a writable open of a file that is still marked open asks the listeners first
    if (data[23] != 0 && !fileReadOnly && responseDispatcher != null) {
      ResponseEvent event = new ResponseEvent(this, 5, Res.bundle.format(36, fileName));
      event.ok();
      responseDispatcher.dispatch(event);
      if (!event.isOk())
        DataStoreException.throwAlreadyOpen(fileName);
    }
  }

  /**
   * Writes block 0, marked open or closed.
   */
  private final void writeHeader(boolean open) throws DataSetException {
    byte[] data = BufferCache.newBuffer(blockSize);
    Packer.writeLong(data, 1, System.currentTimeMillis());
    data[10] = (byte) 0x80;
    Packer.packInt(data, 11, SIGNATURE);
    Packer.packInt(data, 15, version);
    Packer.packInt(data, 19, blockSize);
    data[23] = (byte) (open ? 1 : 0);
    data[24] = (byte) (transactional ? 1 : 0);
    Packer.writeLong(data, 25, createTime);
    blockFile.writeVerified(0L, data, 0, blockSize);
  }

  private final void openCache() {
    bufferCache = BufferCache.ensureInstance(getMinCacheSize());
    Internals internals = (Internals) getStoreInternals();
    internals.store = this;
    bufferCache.addPage(internals, saveInterval > 0 ? saveInterval : 1000);
    flushMode = saveInterval == 0 ? 1 : 0;
  }

  private final void closeFile() throws DataSetException {
    if (tempStore != null) {
      DataStore store = tempStore;
      tempStore = null;
      store.shutdown();
      new File(store.getFileName()).delete();
    }
    if (bufferCache != null) {
      bufferCache.removePage(storeInternals);
      bufferCache = null;
      BufferCache.tryRelease();
    }
    if (blockFile != null) {
      BlockStream file = blockFile;
      blockFile = null;
      file.closeFiles();
    }
    storeFile = null;
  }

  /**
   * Closes every connection and the file. Forced, the connections stay listed so that they can
   * be opened again.
   */
  final synchronized void shutdown(boolean force) throws DataSetException {
    if (closing)
      return;
    closing = true;
    try {
      if (storeFile != null) {
        storeFile.closeConnections(force);
        if (isOpen())
          closeAll(force, null);
        if (subStores != null)
          for (int i = subStores.size() - 1; i >= 0; i--)
            ((StoreFile) subStores.elementAt(i)).closeConnections(force);
        if (txManager != null && transactional) {
          attach(txManager);
          txManager.shutdown();
        }
        storeFile.closeStore(true);
        if (blockFile != null && !fileReadOnly) {
          writeHeader(false);
          blockFile.syncFile();
        }
      }
    }
    finally {
      closeFile();
      closing = false;
    }
  }

  /**
   * Closes all connections to the store and the store file.
   */
  public final void shutdown() throws DataSetException {
    synchronized (classLock) {
      shutdown(false);
    }
  }

  // writing

  /**
   * Writes every changed page of the main store file.
   */
  final void flush() throws DataSetException {
    if (storeFile != null && bufferCache != null && !fileReadOnly)
      bufferCache.evictAll(storeFile);
  }

  final void save() throws DataSetException {
    flush();
  }

  /**
   * Writes the changed pages and forces them to the disk.
   */
  final void sync() throws DataSetException {
    flush();
    if (blockFile != null && !fileReadOnly)
      blockFile.syncFile();
  }

  /**
   * Called every save interval by the cache's scheduler. The changes of a transactional store are
   * kept by its log; its pages go out with checkpoints and when the cache needs room.
   */
  final void wakeUp() {
    try {
      synchronized (this) {
        if (isStoreOpen() && !closing && !transactional)
          flush();
      }
    }
    catch (DataSetException e) {
    }
  }

  /**
   * The log position after the given text is written to the log; 0 without a TxManager.
   */
  final long writeBuffer(StringBuffer text) {
    TxContext context = txManager == null ? null : txManager.logManager;
    return context == null ? 0L : context.getPosition();
  }

  /**
   * The data the log context keeps for the store, handed over when a TxManager starts.
   */
  final void setTxData(Object data) {
    txData = data;
  }

  // store files of read-only transactions

  final synchronized StoreFile getStoreFile(long position) {
    StoreFile oldest = null;
    if (subStores != null)
      for (int i = 0; i < subStores.size(); i++) {
        StoreFile file = (StoreFile) subStores.elementAt(i);
        if (file.position <= position && (oldest == null || file.position < oldest.position))
          oldest = file;
      }
    return oldest;
  }

  final synchronized void removeStoreFile(StoreFile file) {
    if (subStores != null)
      subStores.removeElement(file);
  }
}
