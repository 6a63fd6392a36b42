/*
 * Serves a StorageDataSet as a result view over tables held by a parent StoreDataSet, with most
 * Store maintenance calls either refused through unsupported() or answered with fixed values. The
 * six-argument open either hands a row-range request straight to the store file, or does the full
 * path: look the table up in the catalog, attach result rows, link the blob reader to the parent's
 * reader, lock the table when a connection is set, and wrap the matrix. Row status reads and
 * writes go to the owner's status table, and the owner is this object unless the constructor was
 * given another.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;

import java.util.Locale;

class DataSetStore extends StoreDataSet implements StoreInternals, Store {
  StorageDataSet dataSet;

  private StoreDataSet parent;
  private StoreDataSet owner;
  private int direction;
  private int limit;

  private int openMode;

  public boolean isReadOnly () {
    return false;
  }

  public boolean exists (StorageDataSet dataSet) throws DataSetException {
    return false;
  }

  public void rename (String oldName, String newName) throws DataSetException {
    unsupported();
  }

  public StorageDataSet[] empty (StorageDataSet dataSet) throws DataSetException {
    unsupported();
    return null;
  }

  public Locale getLocale () { return store.getLocale(); }

  public boolean canCalc () { return false; }

  public Object getDataMonitor() { return parent.getDataMonitor(); }

  public void updateProperties (StorageDataSet dataSet) throws DataSetException {
    unsupported();
  }

  public StorageDataSet getDuplicates (StorageDataSet dataSet) throws DataSetException {
    return null;
  }

  public void deleteDuplicates (StorageDataSet dataSet) throws DataSetException {
  }

  public void attach (StorageDataSet dataSet) throws DataSetException { }

  public Store opening (StorageDataSet dataSet) { return this; }
  public void open () throws DataSetException { unsupported(); }
  /**
   * The lock object comes from the connection when one is set; otherwise the store's data store,
   * cast to a connection, supplies it.
   */
  public Object getOpenMonitor (StorageDataSet dataSet) throws DataSetException {
    if (connection == null)
      return ((DataStoreConnection)store.dataStore).getLockObject();
    else
      return connection.getLockObject();
  }
  public StoreInternals getStoreInternals () { return this; }

  public boolean isDataStore () { return false; }
  public final boolean isSortable (Column column) { return true; }

  boolean isResolvable () { return false; }

  /**
   * Status calls go to the owner's table, so several views built with one owner share row status.
   */
  public final void setStatus (long row, int mask) throws DataSetException {
    owner.statusTable.setStatus (row, mask);
  }

  public final int getStatus (long row) throws DataSetException {
    return owner.statusTable.getStatus (row);
  }

  /**
   * The fetch state is created only on the first call, and later calls do nothing; the result is
   * false in both cases.
   */
  boolean openStores () throws DataSetException {
    if (!initialized) {
      initialized = true;
      createFetchState();
    }
    return false;
  }

  public MatrixData open (StorageDataSet storageDataSet,
                          MatrixData cursor,
                          int firstRow, int lastRow,
                          AggManager aggManager, boolean isKeyOnly) throws DataSetException {
    // A lastRow above -1 marks a row-range request, which the store file answers itself with no
    // catalog lookup, blob linking or table lock.
    if (lastRow > -1)
      return store.openMatrixData (connection, storageDataSet, cursor,
                               firstRow, lastRow, aggManager, isKeyOnly);

    // The lookup runs under the parent's transaction handle and may return null; properties load
    // only when an entry was found.
    properties  = store.catalog.findStreamByType (parent.txHandle, storageDataSet.getStoreName(), openMode);

    if (properties != null)
      store.loadProperties (properties, properties.type, parent.txHandle);
    // A table missing from the catalog of a transactional store marks the connection committed
    // and begins a new transaction.
    if (properties == null && store.dataStore.isTransactional()) {
      new StreamEntry (name, 1);
      DataStoreConnection txConnection = connection != null
        ? (DataStoreConnection)connection : (DataStoreConnection)store.dataStore;
      txConnection.committed = true;
      txConnection.beginTransaction();
    }

    // Open Cursor
    IndexInfo blob;
    // The openMode, direction and limit stored by the constructor shape the result set that is
    // attached here.
    attachRows (store.resultForSet (storageDataSet, this, openMode,
                                  direction, limit, isKeyOnly, parent.connection, parent.txHandle));

    initColumns (((ReadRow)storageDataSet).getColumns());

    // Reset blob parent
    blob = ((Cursor)this.cursor).reader;
    // Only a cursor that has a blob reader gets it linked to the parent cursor's reader.
    if (blob != null)
      blob.parent = ((Cursor)parent.cursor).reader;

    // Get lock on the table
    LockManager tableLock = null;
    String tableName = storageDataSet.getStoreName();
    StreamEntry entry = null;
    // Without a connection no lock is taken, and wrapMatrix gets a null lock and a null entry.
    if (connection != null) {
      entry = new StreamEntry (tableName, 1);
      tableLock = connection.lockStream (tableName, entry,
                                         1,
                                         connection.adjustIsolation (1047),
                                         0);
      // The lock keeps a reference back to the parent store.
      tableLock.tableLock = parent;
    }

    // The fetch state must exist before the matrix is wrapped and returned.
    openStores();
    return store.wrapMatrix (connection, parent, this, tableLock, entry);
  }

  /**
   * A null owner makes this object its own owner; the view is also marked not resolvable.
   */
  DataSetStore (DataStoreConnection connection, StoreFile validStore, StoreDataSet parent, StoreDataSet owner,
                StorageDataSet resultView, int openMode,
                int direction, int limit) throws DataSetException {
    super (validStore, parent.txHandle, resultView.getStoreName(), parent.getDataMonitor());
    this.connection = connection;
    this.parent = parent;
    if (owner == null) owner = this;
    this.direction = direction;
    this.limit = limit;
    this.openMode = openMode;
    this.owner = owner;
    this.dataSet = resultView;
    ((IndexData) this).resolvable = false;
  }
}
