/*
 * Routes each MatrixData call for one table to the shared BaseDataView in data, taking the table's
 * stream lock through the connection before the call goes through. Writes and createIndex wrap the
 * delegated call in try/finally so finishWrite runs whether or not it throws. Reads lock at the
 * connection-adjusted level from the level field, while writes always pass one fixed level, so
 * setLevel changes only reads. The static openData does the same read locking for a view that is
 * not yet built, before the table data is opened. getRowCount, getStatus and closeDataSet take no
 * lock.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * The data of a table on a writable transactional store as one connection sees it: every call
 * goes to the shared table data inside that connection's transaction. A write first raises the
 * table's lock to exclusive (promoteState), and each call ends by letting the log flush when it
 * is full (finishWrite); reads only refresh the shared lock (refreshState).
 */
class TxMatrixData extends MatrixData {
  DataStoreConnection connection;
  StoreDataSet storeSet;
  BaseDataView data;
  LockManager transactions;
  StreamEntry lock;
  /**
   * Level passed through connection.adjustIsolation by refreshState. promoteState ignores it, and
   * the static openData takes its own level, so this field only shapes reads made after
   * construction.
   */
  private int level = 1047;

  final void setLevel(int level) {
    this.level = level;
  }

  /**
   * Requires storeSet to be a BaseDataView; any other StoreDataSet makes every locking call fail
   * with a ClassCastException.
   */
  private final String tableName() {
    return ((BaseDataView) storeSet).name;
  }

  /**
   * The fixed level here does not depend on setLevel, so every write locks the same way whatever
   * isolation reads use.
   */
  final void promoteState() throws DataSetException {
    connection.lockStream(tableName(), lock, 1, 4103, 0);
  }

  final void refreshState() throws DataSetException {
    connection.lockStream(tableName(), lock, 1, connection.adjustIsolation(level), 0);
  }

  /**
   * With no transaction log on the connection there is nothing to flush, so this does nothing.
   */
  final void finishWrite() throws DataSetException {
    if (connection.txLog != null)
      connection.txLog.flushIfFull();
  }

  /**
   * Opens the shared table data under the table's lock at the given level.
   */
  static final void openData(DataStoreConnection connection, StoreDataSet storeSet, StorageDataSet table,
                             boolean resolveCollation, StreamEntry lock, int level) throws DataSetException {
    // Locks before storeSet.openData so the table data is opened under the lock; it repeats
    // refreshState inline because no TxMatrixData exists yet.
    connection.lockStream(((BaseDataView) storeSet).name, lock, 1, connection.adjustIsolation(level), 0);
    storeSet.openData(table, resolveCollation);
  }

  public MatrixData getData() {
    return data;
  }

  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter,
                                 DataRow masterRow, RowVariant[] masterValues, int visibleMask, int invisibleMask)
      throws DataSetException {
    // createIndex locks only at the read level yet still ends with finishWrite, since building an
    // index goes through the same shared data as a write.
    refreshState();
    try {
      return data.createIndex(dataSet, sort, filter, masterRow, masterValues, visibleMask, invisibleMask);
    }
    finally {
      finishWrite();
    }
  }

  public long insertRow(ReadRow row, RowVariant[] values, int status) throws DataSetException {
    // The lock is taken outside the try block, so if locking throws, finishWrite is skipped and
    // the shared data is never touched.
    promoteState();
    try {
      return data.insertRow(row, values, status);
    }
    finally {
      finishWrite();
    }
  }

  public void updateStoreRow(long internalRow, RowVariant[] values, Column[] changedColumns) throws DataSetException {
    promoteState();
    try {
      data.updateStoreRow(internalRow, values, changedColumns);
    }
    finally {
      finishWrite();
    }
  }

  public void deleteStoreRow(long internalRow) throws DataSetException {
    promoteState();
    try {
      data.deleteStoreRow(internalRow);
    }
    finally {
      finishWrite();
    }
  }

  public void emptyStoreRow(long internalRow) throws DataSetException {
    promoteState();
    try {
      data.emptyStoreRow(internalRow);
    }
    finally {
      finishWrite();
    }
  }

  public void restoreStoreRow(long internalRow) throws DataSetException {
    promoteState();
    try {
      data.restoreStoreRow(internalRow);
    }
    finally {
      finishWrite();
    }
  }

  public void openData(StorageDataSet dataSet, boolean adaptRows) throws DataSetException {
    // Unlike the writes, opening has no finishWrite step; only the read lock is refreshed.
    refreshState();
    data.openData(dataSet, adaptRows);
  }

  public void getVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
    refreshState();
    data.getVariant(internalRow, ordinal, value);
  }

  public void getRowData(long internalRow, Variant[] row) throws DataSetException {
    refreshState();
    data.getRowData(internalRow, row);
  }

  public int getRowCount() {
    // Returns the shared data's count with no lock, so it may not match what a locked read would
    // see.
    return data.getRowCount();
  }

  public int getStatus(long internalRow) throws DataSetException {
    return data.getStatus(internalRow);
  }

  public void setStatus(long internalRow, int status) throws DataSetException {
    promoteState();
    try {
      data.setStatus(internalRow, status);
    }
    finally {
      finishWrite();
    }
  }

  public MatrixData closeDataSet(StorageDataSet dataSet, int command, AggManager aggManager,
                                 StorageDataSet other, int mode, boolean force) throws DataSetException {
    // Closing goes straight to the shared data with neither a lock nor a log check.
    return data.closeDataSet(dataSet, command, aggManager, other, mode, force);
  }

  TxMatrixData(DataStoreConnection connection, StoreDataSet storeSet, BaseDataView data, LockManager transactions,
               StreamEntry lock) {
    this.connection = connection;
    this.storeSet = storeSet;
    this.data = data;
    this.transactions = transactions;
    this.lock = lock;
  }
}
