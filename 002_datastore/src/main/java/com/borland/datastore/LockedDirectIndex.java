/*
 * All nine fields are filled by the constructor, but the shown methods use only the connection,
 * txLock and the wrapped index. Getters such as getSort, the masks and isMaintained forward
 * without any lock bracket. prepareInsert, lastRow, the one-argument findClosest and internalRow
 * also hold the connection's monitor, so these four cannot interleave on one connection.
 * markStatus leaves through beginOp, which gives the transaction manager a chance to start a
 * checkpoint.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.Index;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;

/**
 * Wraps a DirectIndex so each operation on it runs between txLock.promoteState() and
 * txLock.finishWrite(). Reads such as locate and findClosest are bracketed the same way as writes.
 * Only uniqueCheck uses try/finally; in the other wrappers, when the wrapped call throws,
 * finishWrite is not reached.
 */
class LockedDirectIndex extends DirectIndex {
   private LockManager txLog;
   private TxMatrixData txLock;
   private StoreDataSet txRegistry;
   private BaseDataView lockManager;
   private DataStoreConnection connection;
   private TransactionTable sharedState;
   /**
    * The wrapped index to which the bracketed and plain delegating methods forward.
    */
   private DirectIndex index;
   private StreamEntry owner;
   private int lockTimeout;

   public final MatrixData getData() {
      return this.index.getData();
   }

   public void note(int value) throws DataSetException {
      this.index.note(value);
   }

   // Lets the connection's log check its state, then releases the lock.
   private final void beginOp() throws DataSetException {
      this.connection.dataStore.txManager.checkpointIfNeeded();
      this.txLock.finishWrite();
   }

   private final void endOp() throws DataSetException {
      this.txLock.refreshState();
   }

   public final DirectIndex getIndex() {
      return this.index;
   }

   public RowFilterListener getRowFilterListener() {
      return this.index.getRowFilterListener();
   }

   public int getInvisibleMask() {
      return this.index.getInvisibleMask();
   }

   public int getVisibleMask() {
      return this.index.getVisibleMask();
   }

   public SortDescriptor getSort() {
      return this.index.getSort();
   }

   /**
    * The wrapped index is cast to Index for the row-level calls here and in setInsertPos, lastRow,
    * findClosest and internalRow.
    */
   public long getInternalRow() {
      return ((Index)this.index).getInternalRow();
   }

   public boolean hasRowFilterListener(RowFilterListener listener) {
      return this.index.hasRowFilterListener(listener);
   }

   public void dropIndex() throws DataSetException {
      this.txLock.promoteState();
      this.index.dropIndex();
      this.txLock.finishWrite();
   }

   public boolean isIndexMaintained() {
      return this.index.isIndexMaintained();
   }

   public void setInsertPos(int pos) throws DataSetException {
      this.txLock.promoteState();
      ((Index)this.index).setInsertPos(pos);
      this.txLock.finishWrite();
   }

   public boolean markForUpdate(RowVariant[] values) throws DataSetException {
      this.txLock.promoteState();
      // The wrapped result is held in a local so that finishWrite runs before the value is
      // returned. locate, the resetPending forms, addStore and the row lookups follow the same
      // pattern.
      boolean marked = this.index.markForUpdate(values);
      this.txLock.finishWrite();
      return marked;
   }

   public void uniqueCheck(RowVariant[] values, boolean flag) throws DataSetException {
      this.txLock.promoteState();
      try {
         this.index.uniqueCheck(values, flag);
      } finally {
         this.txLock.finishWrite();
      }
   }

   public void prepareDelete() throws DataSetException {
      this.txLock.promoteState();
      this.index.prepareDelete();
      this.txLock.finishWrite();
   }

   public void prepareUpdate() throws DataSetException {
      this.txLock.promoteState();
      this.index.prepareUpdate();
      this.txLock.finishWrite();
   }

   public void prepareUpdate(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      this.index.prepareUpdate(internalRow);
      this.txLock.finishWrite();
   }

   public void prepareInsert() throws DataSetException {
      // The connection monitor is taken around the whole bracket, so an insert preparation cannot
      // overlap lastRow, findClosest(long) or internalRow on the same connection.
      synchronized(this.connection) {
         this.txLock.promoteState();
         this.index.prepareInsert();
         this.txLock.finishWrite();
      }
   }

   public void resetPendingDeletes(boolean flag) throws DataSetException {
      this.txLock.promoteState();
      this.index.resetPendingDeletes(flag);
      this.txLock.finishWrite();
   }

   public boolean resetPendingDelete(long internalRow, boolean flag) throws DataSetException {
      this.txLock.promoteState();
      boolean reset = this.index.resetPendingDelete(internalRow, flag);
      this.txLock.finishWrite();
      return reset;
   }

   public void resetPending(boolean flag) throws DataSetException {
      this.txLock.promoteState();
      this.index.resetPending(flag);
      this.txLock.finishWrite();
   }

   public boolean resetPending(long internalRow, boolean flag) throws DataSetException {
      this.txLock.promoteState();
      boolean reset = this.index.resetPending(internalRow, flag);
      this.txLock.finishWrite();
      return reset;
   }

   /**
    * Unlike its neighbours, this wrapper ends through beginOp. After the status change,
    * checkpointIfNeeded may start a checkpoint thread before the lock is released.
    */
   public void markStatus(int row, int mask, boolean set) throws DataSetException {
      this.txLock.promoteState();
      this.index.markStatus(row, mask, set);
      this.beginOp();
   }

   public void sort() throws DataSetException {
      this.txLock.promoteState();
      this.index.sort();
      this.txLock.finishWrite();
   }

   public int locate(int startRow, Column[] columns, RowVariant[] values, int options) throws DataSetException {
      this.txLock.promoteState();
      int row = this.index.locate(startRow, columns, values, options);
      this.txLock.finishWrite();
      return row;
   }

   public int locate(int startRow, int options) throws DataSetException {
      this.txLock.promoteState();
      int row = this.index.locate(startRow, options);
      this.txLock.finishWrite();
      return row;
   }

   public void loadSearchValues(Column[] columns, RowVariant[] values) throws DataSetException {
      this.txLock.promoteState();
      this.index.loadSearchValues(columns, values);
      this.txLock.finishWrite();
   }

   public void close() throws DataSetException {
      this.txLock.promoteState();
      this.index.close();
      this.txLock.finishWrite();
   }

   public void updateStore(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      this.index.updateStore(internalRow);
      this.txLock.finishWrite();
   }

   public void loadStore(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      this.index.loadStore(internalRow);
      this.txLock.finishWrite();
   }

   public boolean addStore(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      boolean added = this.index.addStore(internalRow);
      this.txLock.finishWrite();
      return added;
   }

   public void deleteStore(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      this.index.deleteStore(internalRow);
      this.txLock.finishWrite();
   }

   public void delete(long internalRow) throws DataSetException {
      this.txLock.promoteState();
      this.index.delete(internalRow);
      this.txLock.finishWrite();
   }

   /**
    * Answers false directly, without asking the wrapped index.
    */
   public boolean isInverted() {
      return false;
   }

   public boolean isMaintained() {
      return this.index.isMaintained();
   }

   public int lastRow() throws DataSetException {
      synchronized(this.connection) {
         this.txLock.promoteState();
         int row = ((Index)this.index).lastRow();
         this.txLock.finishWrite();
         return row;
      }
   }

   /**
    * Only this one-argument form holds the connection monitor; the two-argument form below takes
    * just the lock bracket.
    */
   public int findClosest(long internalRow) throws DataSetException {
      synchronized(this.connection) {
         this.txLock.promoteState();
         int row = ((Index)this.index).findClosest(internalRow);
         this.txLock.finishWrite();
         return row;
      }
   }

   public int findClosest(long internalRow, int startRow) throws DataSetException {
      this.txLock.promoteState();
      int row = ((Index)this.index).findClosest(internalRow, startRow);
      this.txLock.finishWrite();
      return row;
   }

   public long internalRow(int row) throws DataSetException {
      synchronized(this.connection) {
         this.txLock.promoteState();
         long internalRow = ((Index)this.index).internalRow(row);
         this.txLock.finishWrite();
         return internalRow;
      }
   }

   /**
    * sharedState is taken from the connection's data store rather than passed in, and lockTimeout
    * comes from the connection's adjustIsolation.
    */
   LockedDirectIndex(DataStoreConnection connection, TxMatrixData txLock, StoreDataSet txRegistry, BaseDataView lockManager, DirectIndex index, StreamEntry owner) {
      this.lockManager = lockManager;
      this.txLock = txLock;
      this.txRegistry = txRegistry;
      this.connection = connection;
      this.index = index;
      this.sharedState = connection.dataStore.lockManager;
      this.owner = owner;
      this.lockTimeout = connection.adjustIsolation(1047);
   }
}
