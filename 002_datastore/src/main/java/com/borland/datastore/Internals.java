/*
 * Implements the dataset store hooks for a DataStoreConnection: most operations open the
 * connection where needed and then delegate to its session, passing the connection along. A
 * dataset's duplicates are kept in a separate store named after its store name with "$DUPS$"
 * appended; getDuplicates opens that store as a TableDataSet, and deleteDuplicates removes it. As
 * a wakeable listener it forwards wake-ups to the store when one is set. It treats another
 * Internals as the same listener when both connections name the same absolute file.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.TableDataSet;

import java.io.File;
import java.util.Locale;

public class Internals implements WakeableListener, StoreInternals {
  DataStore store;
  DataStoreConnection connection;

  public final boolean isSortable(Column column) {
    return true;
  }

  public static final void flush(DataStoreConnection connection) throws DataSetException {
    connection.releaseLocks();
  }

  public Object getOpenMonitor(StorageDataSet dataSet) throws DataSetException {
    this.connection.open();
    return this.connection.getLockObject();
  }

  /**
   * The named set is removed before the store is deleted, and both steps use the same derived
   * name.
   */
  public void deleteDuplicates(StorageDataSet dataSet) throws DataSetException {
    String name = dataSet.getStoreName() + "$DUPS$";
    this.connection.session.removeNamedSet(this.connection, name);
    this.connection.session.deleteStore(this.connection, name);
  }

  public StorageDataSet getDuplicates(StorageDataSet dataSet) throws DataSetException {
    String name = dataSet.getStoreName() + "$DUPS$";
    // -32768 is passed unchanged as checkStream's third argument; when no duplicates store exists
    // the method returns null.
    if (this.connection.session.checkStream(this.connection, name, -32768)) {
      TableDataSet duplicates = new TableDataSet();
      duplicates.setStore(this.connection);
      duplicates.setStoreName(name);
      duplicates.open();
      return duplicates;
    } else {
      return null;
    }
  }

  public final boolean findListener(WakeableListener listener) throws DataSetException {
    // Both paths are made absolute first, so a relative and an absolute name for the same file
    // match; listeners that are not Internals never match.
    return listener instanceof Internals && new File(connection.fileName).getAbsoluteFile().equals(new File(((Internals)listener).connection.fileName).getAbsoluteFile());
  }

  public void wakeUp() {
    if (this.store != null) {
      this.store.wakeUp();
    }

  }

  public Locale getLocale() {
    // Returns null while the connection has no session.
    return this.connection.session != null ? this.connection.session.getLocale() : null;
  }

  public boolean isDataStore() {
    // These internals always belong to a datastore.
    return true;
  }

  public boolean isReadOnly() {
    return this.connection.session.isReadOnly();
  }

  public boolean exists(StorageDataSet dataSet) throws DataSetException {
    this.connection.open();
    return this.connection.session.checkStream(this.connection, dataSet.getStoreName(), -32768);
  }

  public StorageDataSet[] empty(StorageDataSet dataSet) throws DataSetException {
    this.connection.open();
    return this.connection.session.closeMatchingStores(this.connection, dataSet);
  }

  public void rename(String oldName, String newName) throws DataSetException {
    this.connection.session.renameStore(this.connection, oldName, newName);
  }

  public void updateProperties(StorageDataSet dataSet) throws DataSetException {
    // The transaction is begun first so that the attach runs inside it.
    this.connection.beginTransaction();
    this.connection.session.attachData(this.connection, dataSet);
  }

  public void attach(StorageDataSet dataSet) throws DataSetException {
    this.connection.initDesignSet(dataSet);
  }

  /**
   * The connection is opened before its monitor is taken, and the lock is held only while the
   * session opens the matrix data.
   */
  public MatrixData open(StorageDataSet dataSet, MatrixData data, int first, int second, AggManager aggManager, boolean flag) throws DataSetException {
    this.connection.open();
    synchronized(this.connection) {
      return this.connection.session.openMatrixData(this.connection, dataSet, data, first, second, aggManager, flag);
    }
  }

  public void open() throws DataSetException {
    this.connection.open();
  }

  Internals(DataStoreConnection connection) {
    this.connection = connection;
  }
}
