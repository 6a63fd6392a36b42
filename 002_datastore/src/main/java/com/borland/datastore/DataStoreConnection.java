package com.borland.datastore;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreClassFactory;
import com.borland.dx.dataset.StoreInternals;
import com.borland.jb.util.EventMulticaster;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The 'DataStoreConnection' is the wrapper around a server or local connection to a datastore file,
 * and implements the 'Store' interface for use in 'StorageDataSet' tables.
 */
public class DataStoreConnection implements Store {
  /**
   * The value is the Class object of DataStoreConnection, shared by every connection. open, close
   * and setReadOnlyTx take it before the connection's own monitor, and that order must be kept
   * wherever both are held.
   */
  static Object classLock = new DataStoreConnection().getClass(); // global lock shared by all connections
  int txIsolation;
  /**
   * Factories are cached by class name. closeAll drops the cache, so factories are created anew
   * after a reopen.
   */
  private Hashtable classFactories;
  private StreamEntry transaction; // lock request used to start a transaction
  int connectionMode;
  boolean designTime;
  boolean committed;
  DataStoreConnection masterConnection;
  StoreFile session; // current client session
  boolean inUse;
  boolean designTimeAllowed; // whether a missing file is reported at design time
  boolean inTransaction; // transaction is started
  IndexListener txContext;
  LogCursor txLog; // transaction log
  StorageDataSet directory; // stream directory dataset
  boolean dirty;
  boolean flagV;
  int txCounter;
  int txSequence; // current transaction step
  int lastCommitId;
  DataStore dataStore; // shared file
  String pathPrefix;
  /**
   * Default is 10000 ms. It can only be changed while closed.
   */
  long lockWaitTime = 10000; // time to wait for locks
  long lastReadOnlyTime; // time of last read-only cache flush/reopen
  /**
   * Default is 5000 ms. Zero makes every read-only commit reload.
   */
  long readOnlyTxDelay = 5000; // ms before cache flushed/reopened in read-only tx
  boolean readOnly; // non-blocking read transaction
  boolean openFlag; // the store is open
  String fileName;
  Internals storeInternals;
  private EventMulticaster accessListeners;
  private String userName; // User name
  int minCacheSize;
  private boolean needsRecovery;
  boolean rowLockWaiting; // waiting for a row lock held by another connection

  public final int getMinCacheSize() {
    return minCacheSize;
  }

  public final void setMinCacheSize(int cache) throws DataSetException {
    // Only allowed while closed. The value is handed to the private DataStore that open may
    // create.
    checkNotOpen();
    minCacheSize = cache;
  }

  /**
   * Release all locks held by the session while in a read-only transaction.
   */

  final synchronized void releaseLocks() throws DataSetException {
    // Only a read-only connection releases its locks here. A writable one keeps them until commit
    // or rollback.
    if (readOnly)
      dataStore.lockManager.releaseFor(this);
  }

  final void addAccessListener(AccessListener listener) {
    accessListeners = EventMulticaster.add(accessListeners, listener);
  }

  final StoreClassFactory loadStoreClassFactory(String className) throws DataSetException {
    // Each factory class is instantiated once per connection and then reused. A failure to load or
    // instantiate it is rethrown as a DataSetException chain.
    if (classFactories == null)
      classFactories = new Hashtable();
    StoreClassFactory factory = (StoreClassFactory)classFactories.get(className);
    if (factory == null) {
      try {
        factory = (StoreClassFactory)Class.forName(className).newInstance();
      }
      catch (Exception x) {
        DataSetException.throwExceptionChain(x);
      }
      classFactories.put(className, factory);
    }
    return factory;
  }

  // table operations

  final synchronized boolean startTransaction(boolean shared, boolean force, boolean waitLock) throws DataSetException {
    checkOpen();
    // Without a lock manager there is nothing to acquire, so the call reports success.
    if (dataStore.lockManager != null) {
      session.checkWritable();
      // The transaction entry is reused unless force is set, but its shared flag is reset on every
      // call.
      if (force || transaction == null)
        transaction = new StreamEntry(session.catalog);
      transaction.temporary = shared;
      // With waitLock the two-argument acquire is used. Otherwise a null result means the lock was
      // not granted.
      if (waitLock)
        return (dataStore.lockManager.acquire(this, transaction, 0) != null);
      return (dataStore.lockManager.acquire(this, transaction, 2055) != null);
    }
    return true;
  }

  final boolean beginTransaction() throws DataSetException {
    return startTransaction(false, false, false);
  }

  final boolean beginTransactionWait() throws DataSetException {
    return startTransaction(false, false, true);
  }

  /**
   * Dump current lock status to the specified print stream.
  */
  public final synchronized void dumpLocks(PrintStream out) throws DataSetException {
    checkOpen();
    if (dataStore.lockManager != null)
      dataStore.lockManager.dump(out);
  }

  /**
   * Dump the current log starting from a particular log sequence number.
  */
  public final synchronized void dumpTxLog(PrintStream out, long firstLsn) throws DataSetException {
    checkOpen();
    if (txLog == null)
      TxException.throwTxRequired(fileName);
    txLog.dumpFrom(out, firstLsn);
  }

  /**
   * Mark this file that it needs to undergo recovery.
  */
  final synchronized void markPendingUpdate() throws DataSetException {
    // Only allowed while closed. For a writable connection the next open then fails in
    // checkIntegrity unless the store is shared or standalone. A missing file is also reported
    // even at design time.
    checkNotOpen();
    needsRecovery = true;
    designTimeAllowed = true;
  }

  final DataStore getActiveDataStore() throws DataSetException {
    return dataStore.resolve();
  }

  /**
   * Whether a transaction is currently in progress on this connection.
   */

  public final boolean transactionStarted() {
    return inTransaction;
  }

  private final void onRow(ReadRow row) throws DataSetException {
  }

  /**
   * Low-level copy between stores for interconnected sessions.
   * @param target connection where data contents will be copied to
   * @param flags combination of the COPY_ flags
   * @param out report on lines that do not match
   */

  public final void copyStreams(String tableName, String other, DataStoreConnection target, String patternStream, int flags, PrintStream out) throws DataSetException {
    open();
    // Locks are taken in the order classLock, DataStore, then this connection. The target is
    // opened and joined to a transaction before the catalog copies into it.
    synchronized (classLock) {
    synchronized (dataStore) {
      synchronized (this) {
        target.open();
        target.beginTransaction();
        session.catalog.copyMatchingStreams(this, tableName, other, target, patternStream, flags, out);
      }
    }
    }
  }

  /**
   * Time to wait for locks to be available until conflict error is thrown.
  */
  public final long getLockWaitTime() {
    return lockWaitTime;
  }

  /**
   * Sets time to wait for locks to be available until conflict error is
   * thrown.
  */
  public final void setLockWaitTime(long time) throws DataSetException {
    checkNotOpen();
    lockWaitTime = time;
  }

  /**
   * How often the data is refreshed in 'read-only' transactions.
  */
  public final long getReadOnlyTxDelay() {
    return readOnlyTxDelay;
  }

  /**
   * Delays the timeout before the datastore cache is flushed in 'readonly' mode.
  */

  public final void setReadOnlyTxDelay(long time) throws DataSetException {
    checkNotOpen();
    readOnlyTxDelay = time;
  }

  /**
   * Whether the connection is marked as a read-only transaction.
  */
  public final boolean isReadOnlyTx() {
    return readOnly;
  }

  public final void setReadOnlyTx(boolean readOnly) throws DataSetException {
    // Nothing happens when the mode is unchanged.
    if (this.readOnly != readOnly) {
      // While closed, or on a standalone store, only the flag changes.
      if (openFlag && !dataStore.standalone) {
        synchronized (classLock) {
          synchronized (this) {
            // A pending transaction is confirmed (committed or rolled back) before the mode
            // changes, so no writes carry over into the new mode.
            if (inTransaction) {
              confirmCommit();
              commit();
            }
            // Clearing the timestamp makes the commit below reload at once after switching into
            // read-only mode, instead of waiting out readOnlyTxDelay.
            lastReadOnlyTime = 0;
            this.readOnly = readOnly;
            commit();
          }
        }
      }
      else
        this.readOnly = readOnly;
    }
  }

  final IndexListener createTransactionLock() {
    // Only a non-null listener is bound to this connection's log.
    IndexListener list = session.createListener();
    if (list != null)
      list.txLog = txLog;
    return list;
  }

  final void initDesignSet(StorageDataSet set) throws DataSetException {
    if (DataStore.designMode)
      DesignerHelp.initDesignSet(set);
  }

  public Locale getLocale() {
    return dataStore.locale;
  }

  boolean isCommitPending() {
    return false;
  }

  public final boolean rollback() throws DataSetException {
    if (!openFlag)
      checkOpen();
    // Without transaction support, a standalone store returns true and any other store throws.
    if (txContext == null)
      return checkDataStoreOpen();
    boolean released = false;
    synchronized (getLockObject()) {
      synchronized (this) {
        if (inTransaction) {
          // A read-only transaction has nothing to undo and reports false.
          if (readOnly)
            return false;
          session.notifyStage(this, 2);
          // The log is rewound to the last saved position before the store drops the uncommitted
          // work.
          txLog.rewindAndClear(txLog.savedLsn);
          session.notifyStage(this, 3);
          if (session.commitStore(this, false))
            released = true;
          txLog.flushIfFull();
          long lsn = txLog.savedLsn;
          inTransaction = false;
        }
        else
          return false;
      }
    }
    // Exclusive locks are demoted only after both monitors are released.
    if (released)
      dataStore.lockManager.demoteExclusive(this);
    txLog.releaseCursor();
    txLog.resetCursor();
    // Returns true only when an open transaction was rolled back.
    return true;
  }

  /**
   * Commit and rollback synchronize on this value, which is the connection itself.
   */
  final Object getLockObject() {
    return this;
  }

  private final boolean commitInternal(boolean inDoubt) throws DataSetException {
    if (!openFlag)
      checkOpen();
    if (txContext == null)
      return checkDataStoreOpen();
    if (readOnly) {
      if (openFlag) {
        if (readOnlyTxDelay != 0) { // a zero delay flushes on every commit
          long now = System.currentTimeMillis();
          // With the default 5000 ms delay and a last reload at t=100000, a commit at t=103000
          // returns at once and one at t=105000 reloads.
          if (now < lastReadOnlyTime + readOnlyTxDelay)
            return true;
          lastReadOnlyTime = now;
        }
        // Datasets open on the closed streams are collected here and reopened after the connection
        // reconnects, so they read fresh data.
        Vector layUpSet = new Vector();
        // When the session's index is a different object, closing happens under the session
        // owner's lock.
        if (session.index != session) {
          synchronized (session.owner) {
            closeAll(false, layUpSet);
          }
        }
        else
          closeAll(false, layUpSet);
        // closeAll marked the connection closed, so open reconnects to the store.
        open();
        synchronized (session.owner) {
          if (layUpSet != null) {
            int size = layUpSet.size();
            for (int index = 0; index < size; index++)
              ((StorageDataSet)layUpSet.elementAt(index)).open();
          }
        }
        txLog.resetCursor(); // clean up
        return true;
      }
      return false;
    }
    boolean released = false;
    long newLsn;
    synchronized (this) {
      if (!inTransaction)
        return false;
      // When the log is full and nothing was saved past its end, the store is committed without
      // writing an end record.
      if (txLog.isFull() && txLog.savedLsn <= txLog.endLsn) {
        inTransaction = false;
        if (session.commitStore(this, inDoubt))
          dataStore.lockManager.demoteExclusive(this);
        return true;
      }
      session.notifyStage(this, 1);
      if (session.commitStore(this, inDoubt))
        released = true;
      txLog.logEnd();
      // The position after the end record is captured inside the monitor for use after it is
      // released.
      newLsn = txLog.nextLsn;
      inTransaction = false;
    }
    // Only a commit that wrote past the flushed end releases the cursor and flushes. Connection
    // mode 2 skips the flush.
    if (txLog.endLsn < newLsn)
      txLog.releaseCursor();
    if (released)
      dataStore.lockManager.demoteExclusive(this);
    if (txLog.endLsn < newLsn && connectionMode != 2)
      txLog.flushTo(newLsn, true);
    txLog.resetCursor();
    return true;
  }

  /**
   * Commits the log changes to file.
  */
  public final boolean commit() throws DataSetException {
    return commitInternal(false);
  }

  private final boolean checkDataStoreOpen() throws DataSetException {
    // Use without a transaction is accepted only on a standalone store.
    if (dataStore != null && dataStore.standalone)
      return true;
    TxException.throwTxRequired(fileName);
    return false;
  }

  /**
   * Asks whether a pending transaction is committed or rolled back.
  */

  private final void confirmCommit() throws DataSetException {
    if (dataStore.responseDispatcher == null)
      commitInternal(true);
    else {
      ResponseEvent rev = new ResponseEvent(this, 12, Res.bundle.format(75, userName));
      // The event is preset to OK, so listeners that leave it untouched get a commit. Only a
      // refusal rolls back.
      rev.ok();
      dataStore.responseDispatcher.dispatch(rev);
      if (rev.isOk())
        commitInternal(true);
      else
        rollback();
    }
  }

  final void startTransactionIfNeeded() throws DataSetException {
    if (!inTransaction) {
      committed = false; //這個變數用來判斷物件是否已被commited掉
      // A connection opened without a transaction log cannot write and throws here.
      if (!openFlag)
        checkOpen();
      if (txLog == null)
        TxException.throwNotTransactional(fileName, userName);
      // The header carries the next sequence number and is written before the transaction counts
      // as started. Starting from 0, the first header carries 1.
      txLog.logHeader(++txSequence, lastCommitId);
      inTransaction = true;
    }
  }

  /**
   * Mark or log a savepoint.
   */
  final synchronized void advanceSavepoint() throws DataSetException {
    if (!openFlag)
      checkOpen();
    // Each savepoint takes a new sequence number but keeps the last commit id. Nothing checks that
    // a transaction is running.
    txLog.logHeader(++txSequence, lastCommitId);
  }

  /**
   * Renames a pair of streams to the new name.
   * @param oldName old name of stream pair
   * @param stream new name of stream pair
   */

  public final void renameStream(String oldName, String stream) throws DataSetException {
    session.renameStore(this, oldName, stream);
  }

  /**
   * Tells whether a table stream exists in the datastore.
   */
  public final boolean tableExists(String tableName) throws DataSetException {
    return session.checkStream(this, tableName, -32768);
  }

  /**
   * Tells whether a file stream exists in the datastore.
   */

  public final boolean fileExists(String stream) throws DataSetException {
    return session.checkStream(this, stream, 8192);
  }

  /**
   * Returns the datastore this connection belongs to. This is useful in multithreaded
   * access for finding the shared resource for synchronization.
   */

  public final DataStore getDataStore() {
    return dataStore;
  }

  /**
   * Drops the index stream described by the given directory entry.
   */

  public final synchronized boolean dropIndexStream(ReadRow entry) throws DataSetException {
    open();
    return session.removeByRow(this, entry);
  }

  /**
   * Get the detailed properties of a stream in the datastore.
   */

  public final synchronized StreamProperties getStreamProperties(ReadRow entry) throws DataSetException {
    open();
    return session.findPropertiesByRow(this, entry);
  }

  /**
   * Sort a stream by the given criteria to a given target.
   *
   * @param sortTemplate describes the fields and casing of the sort template for the stream.
   * @see com.borland.dx.dataset.SortDescriptor
   */

  public void sortTable(String from, String target, SortDescriptor sortTemplate) throws DataSetException {
    open();
    session.sortInto(this, from, target, sortTemplate);
  }

  // administrative functions

  public final StoreInternals getStoreInternals() {
    if (storeInternals == null)
      storeInternals = new Internals(this);
    return storeInternals;
  }

  /**
   * Restores a deleted stream described by the given directory entry.
   */

  public final synchronized boolean undeleteStream(ReadRow entry) throws DataSetException {
    // Restoring, writing, deleting and creating streams all join a transaction first. Reading and
    // opening do not.
    open();
    beginTransaction();
    return session.hasRow(this, entry);
  }

  /**
   * Reads the stream with the given name as a Java object.
   */

  public final synchronized Object readObject(String name) throws DataSetException, IOException, ClassNotFoundException {
    open();
    return session.readObject(this, name);
  }

  /**
   * Writes a Java object into the stream with the given name.
   */

  public final synchronized void writeObject(String name, Object content) throws DataSetException, IOException {
    open();
    beginTransaction();
    session.writeObject(this, name, content);
  }

  /**
   * Removes a previously defined stream. It can be restored with {@link #undeleteStream}.
   */

  public final synchronized void deleteStream(String name) throws DataSetException {
    open();
    beginTransaction();
    session.deleteStore(this, name);
  }

  /**
   * Creates a new stream for the specified name and returns the stream from this
   * routine.
   * @param name the name of the stream for the new file
   * @return the new FileStream object
   * @see #openFileStream
   * @see #closeStream
   * @see #readObject
   * @see #writeObject
   */

  public final synchronized FileStream createFileStream(String name) throws DataSetException {
    open();
    beginTransaction();
    lockStream(name, null, 8, 4103, 0);
    return session.createStream(this, name, txContext);
  }

  /**
   * Locks a table stream for the current transaction.
   */

  public final synchronized void lockTableStream(String name) throws DataSetException {
    lockStream(name, null, 1, 4103, 0);
  }

  /**
   * Opens an existing stream for the specified name and returns the stream
   * from this routine.
   * @param name the name of the stream to open
   * @return the FileStream object
   * @see #createFileStream
   * @see #closeStream
   * @see #readObject
   * @see #writeObject
   */

  public final synchronized FileStream openFileStream(String name) throws DataSetException {
    open();
    lockStream(name, null, 8, 4103, 0);
    return session.openFileStream(this, name);
  }

  /**
   * Locks a stream and optionally updates its stream entry.
   */

  final synchronized LockManager lockStream(String name, StreamEntry entry, int type, int id, int flags) throws DataSetException {
    // Returns null and locks nothing when the connection lacks transaction support or is
    // read-only. Otherwise a transaction is started implicitly.
    if (txContext != null && !readOnly) {
      startTransactionIfNeeded();
      if (entry == null)
        entry = new StreamEntry(name, type);
      // The flags reach the lock manager through the entry's size field, replacing any size a
      // passed entry held.
      entry.size = flags;
      return dataStore.lockManager.acquire(this, entry, id);
    }
    return null;
  }

  final int adjustIsolation(int id) {
    if (txIsolation == 8)
      id = 4103;
    return id;
  }

  public void finalize() {
    // Errors from closing in a finalizer are dropped, since no caller exists to receive them.
    if (openFlag) {
      try {
        close();
      }
      catch (Exception x) {
      }
    }
  }

  /**
   * Closes the stream with the given name.
   *
   * @see #createFileStream
   * @see #openFileStream
   * @see #readObject
   * @see #writeObject
   */

  public final synchronized void closeStream(String id) throws DataSetException {
      open();
      session.closeNamed(this, id);
  }

  /**
   * Closes the dataset on the stream directory.
   */

  public final synchronized void closeDirectory() throws DataSetException {
    checkOpen();
    if (directory != null) {
      directory.close();
      directory = null;
    }
  }

  public final StorageDataSet openDirectory() throws DataSetException {
    synchronized (this) {
      open(); // late-bind a connection
      // The directory dataset is built once and reused until closeDirectory. It is opened again on
      // every call, outside the connection's monitor.
      if (directory == null)
        synchronized (getLockObject()) {
          directory = session.getInfoSet(this);
        }
    }
    ((DataSet)directory).open();
    return directory;
  }

  /**
   * COPY_ values are single bits and may be combined, e.g. COPY_OVERWRITE | COPY_IGNORE_ERRORS is
   * 5.
   */
  public static final int COPY_IGNORE_ERRORS = 4;
  public static final int COPY_CASE_SENSITIVE = 2;
  public static final int COPY_OVERWRITE = 1;

  /**
   * This returns a cursor for a table stream.
   */
  final CachedRowCursor openTableStream(String name, Column[] columns, int type) throws DataSetException {
    return session.createEmptyStorage(this, name, columns, type);
  }

  final CachedRowCursor getStreamLock(String name) throws DataSetException {
    return session.openStorage(this, name);
  }

  final void markClosed() {
    openFlag = false;
    // Only mode 0 connections count toward DataStore.openCount. The count is clamped, so an extra
    // close cannot drive it below zero.
    if (connectionMode == 0) {
      DataStore.openCount--;
      if (DataStore.openCount < 0)
        DataStore.openCount = 0;
    }
  }

  final synchronized void closeAll(boolean open, Vector layUpSet) throws DataSetException {
    if (openFlag) {
      // Listeners are told about the close before any stream is closed.
      if (accessListeners != null)
        accessListeners.dispatch(new AccessEvent(this, 2, 1));
      session.closeAllFor(this, open, layUpSet);
      closeDirectory();
      // A pending transaction is confirmed while the log is still open, since commit and rollback
      // write to it.
      if (inTransaction)
        confirmCommit();
      if (txLog != null)
        txLog.close();
      txLog = null;
      txContext = null;
      session.detachConnection(this, open);
      // The connection is marked closed last because closeDirectory above requires it to be open.
      markClosed();
      classFactories = null;
    }
  }

  /**
   * Closes this connection and its open streams.
   */
  public void close() throws DataSetException {
    synchronized (classLock) {
      if (openFlag) {
        synchronized (getLockObject()) {
          // openFlag is tested again under the lock object, so two threads closing at once close
          // only once.
          if (openFlag)
            closeAll(false, null);
        }
      }
    }
  }

  final void setTransactionLog(LogCursor log) {
    txLog = log;
    txContext = new IndexListener();
    txContext.txLog = txLog;
  }

  private final void connectToDataStore() throws DataSetException {
    // A shared store needs a non-empty user name on every connection other than the DataStore
    // itself.
    if (this != dataStore && dataStore.isShared()) {
      if (userName == null || userName.length() < 1)
        TxException.throwInvalidUserName(userName);
    }
    synchronized (dataStore) {
      session = dataStore.openSession(this, null);
      openFlag = true;
      // A writable connection registers while the DataStore is locked. A read-only one registers
      // only after checkIntegrity, which closes it and throws unless the store is shared.
      if (!readOnly)
        session.registerConnection(this);
    }
    if (readOnly) {
      checkIntegrity();
      session.registerConnection(this);
    }
  }

  final boolean ensureFileExists() throws DataSetException {
    File file = new File(fileName);
    if (!file.exists()) {
      // At design time a missing file is ignored unless markPendingUpdate allowed reporting it.
      if (!designTimeAllowed && Beans.isDesignTime())
        return false;
      DataStoreException.throwDataStoreNotFound(fileName);
    }
    return true;
  }

  final void checkIntegrity() throws DataSetException {
    // A read-only connection fails unless the store is shared. One needing recovery fails unless
    // the store is shared or standalone. The connection is closed before the exception.
    if ((needsRecovery || readOnly)
        && (!dataStore.standalone || readOnly) && !dataStore.isShared()) {
      close();
      TxException.throwTxRequiredDetail(fileName);
    }
  }

  public final void open() throws DataSetException {
    if (!openFlag) {
      BufferCache bc;
      synchronized (classLock) {
        synchronized (this) {
          // Transaction state from any earlier session is discarded before connecting.
          txLog = null;
          txContext = null;
          inTransaction = false;
          bc = BufferCache.getInstance(); // shared cache, may be null
          if (fileName == null)
            DataStoreException.throwDataStoreNotFound(fileName);
          getStoreInternals(); // so that connections can be later compared by datastore name
          if (bc != null) { // see if connection already started
            // If the shared cache already holds a connection to the same file, its DataStore is
            // reused instead of opening the file again.
            Internals ci = (Internals)bc.findPage(storeInternals);
            if (ci != null) {
              dataStore = ((DataStoreConnection)ci.connection).dataStore;
              if (dataStore != null) {
                connectToDataStore();
                checkIntegrity();
                return;
              }
            }
          }
          // A connection that is not itself the DataStore, or is read-only, opens its own
          // DataStore in connection mode 3 with this connection's file, user and cache size.
          if (dataStore != this || readOnly) {
            ensureFileExists();
            dataStore = new DataStore();
            dataStore.setFileName(fileName);
            dataStore.setUserName(userName);
            dataStore.setMinCacheSize(minCacheSize);
            ((DataStoreConnection)dataStore).connectionMode = 3;
            dataStore.open();
          }
          connectToDataStore();
        }
        checkIntegrity();
      }
    }
  }

  public final boolean isOpen() {
    return openFlag;
  }

  public final int getTxIsolation() {
    return txIsolation;
  }

  public final void setTxIsolation(int txIsolation) {
    // Any other value is ignored, so the isolation stays at the constructor's 8.
    if (txIsolation == 8)
      this.txIsolation = txIsolation;
  }

  /**
   * Returns the file version; a missing major version is reported as 2.
   */

  public final synchronized int getVersion() throws DataSetException {
    checkOpen();
    int version = dataStore.version;
    // A stored version of 0x000105 is reported as 0x020105, while 0x030105 is returned unchanged.
    if ((version & 0xff0000) == 0)
      version |= 0x20000;
    return version;
  }

  public static final String getProductVersion() {
    // Each part is zero-padded, major and minor to two digits and release to four, giving
    // "04.00.0000".
    String major = "4";
    while (major.length() < 2) major = "0" + major;
    String minor = "0";
    while (minor.length() < 2) minor = "0" + minor;
    String release = "0";
    while (release.length() < 4) release = "0" + release;
    return major + "." + minor + "." + release;
  }

  /**
   * Sets the datastore file name, adding the ".jds" extension when it is missing.
   **/

  public final synchronized void setFileName(String fileName) throws DataSetException {
    checkNotOpen();
    if (fileName != null && fileName.length() > 0) {
      // The check ignores case, so "orders" becomes "orders.jds" and "ORDERS.JDS" is kept. Null
      // and empty names are stored unchanged.
      if (!fileName.toLowerCase().endsWith(".jds")) // here only JDS extension
        fileName += ".jds";
    }
    this.fileName = fileName;
  }

  public final String getFileName() {
    return fileName;
  }

  final void checkOpen() throws DataSetException {
    if (!openFlag)
      DataStoreException.throwNotOpen(fileName, userName);
  }

  final void checkNotOpen() throws DataSetException {
    if (openFlag)
      DataStoreException.throwDataStoreOpen(fileName);
  }

  public final String getUserName() {
    return userName;
  }

  /**
   * Sets the user name. If the connection is open it is closed and opened
   * as the new user.
    */

  public final void setUserName(String userName) throws DataSetException {
    boolean wasOpen = false;
    // An open connection is closed with open=true and reopened under the new user. A closed one
    // just stores the name.
    if (isOpen()) {
      wasOpen = true;
      closeAll(true, null);
    }
    this.userName = userName;
    if (wasOpen)
      open();
  }

  public DataStoreConnection() {
    // Design-time state is captured once, at construction.
    designTime = Beans.isDesignTime();
    txIsolation = 8;
  }
}
