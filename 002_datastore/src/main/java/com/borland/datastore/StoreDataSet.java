/*
 * Keeps a data set's rows persisted in a store file and records deleted, updated and inserted rows
 * in side indexes so they can be resolved later. Each write (insertRow, updateStoreRow,
 * deleteStoreRow, restoreStoreRow) checks that the store is writable, builds the needed side index
 * on first use when the set is resolvable, writes through the cursor and row store, then flushes
 * when the store's flush mode is nonzero. Per-row status flags live in a status index, and rows
 * whose flags carry bit 1 go to a separate delete status index. A restructure runs as
 * prepareRestructure, then restructure, then commitRestructure, with a column mapping in between.
 * openData must attach rows before openStores builds the indexes and fetch state, and the side
 * tables share this view's mapping.
 */
package com.borland.datastore;

import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.ValidationException;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

class StoreDataSet extends BaseDataView {
   LockManager txSource;
   DataStoreConnection connection;
   /**
    * Stream lookups use this handle, and setConnection keeps its transaction log in step with the
    * connection.
    */
   IndexListener txHandle;
   /**
    * When true, writeStoreRow runs a unique check on every index before any bytes are written.
    */
   boolean checkUnique;
   DataSetNode storeDescriptor;
   /**
    * Held only while sortOrLocate is sorting, so that cancelOperation can stop the load.
    */
   private ColumnLayout indexLoader;
   /**
    * Held only while restructure is loading, so that cancelOperation can stop it.
    */
   private DataLoader restructureLoader;
   /**
    * Compared with rows.modCount in loadRow to decide whether offsets must be reloaded; it starts
    * at -1.
    */
   private int lastFetchMark = -1;
   /**
    * Row key of the last row fetched or loaded, used by loadRow to detect a repeat request.
    */
   private long currentRow;
   private boolean pendingFlag;
   /**
    * Set by the first openStores call and cleared by closeRows.
    */
   boolean initialized;
   /**
    * Built on demand by ensureDeleteIndex.
    */
   private DataSetStore deleteTable;
   /**
    * Built on demand by ensureUpdateIndex; getOriginalRow reads saved originals from it.
    */
   private DataSetStore updateTable;
   // Status index for rows flagged as deleted.
   IndexAccessor deletedStatusTable;
   /**
    * Created once by ensureStatusIndex; createIndex and findIndex fall back to it when no sort,
    * filter or insert index applies.
    */
   IndexAccessor statusTable;
   /**
    * Key of the row most recently stored by insertRow or insertStoreRow.
    */
   long rowNumber;
   /**
    * Row handed to insertRow; insertStoreRow clears it.
    */
   ReadRow pendingRow;
   /**
    * Reusable buffer that restoreStoreRow fills with a row's saved original values.
    */
   RowVariant[] originalRow;
   /**
    * Created by createFetchState; the write and prepare methods pass removed, modified, capacity
    * and status through it.
    */
   RowPage rowState;
   /**
    * The single matrix opened by getCachedMatrix.
    */
   RowStore cachedMatrix;
   /**
    * Grows by one in addMatrix and shrinks in removeMatrix; it is null whenever no matrix is open.
    */
   RowStore[] matrices;

   /**
    * Yields null when no properties are set.
    */
   public final String getStoreClassName() {
      return super.properties == null ? null : super.properties.storeClassName;
   }

   /**
    * The index is registered on this view whatever view dv names.
    */
   private void addIndexFor(BaseDataView dv, DirectIndex dNew, int opt) {
      this.addIndex(dNew, opt);
   }

   public void addIndex(DirectIndex dNew, int opt) {
      super.addIndex(dNew, opt);
   }

   /**
    * A restructure is pending while a mapping exists, and prepareRestructure creates that mapping.
    */
   public boolean getNeedsRestructure() {
      return this.mapping != null;
   }

   /**
    * Clears the mapping once it has been remapped, then looks up the stream by the data set's
    * store name and saves the mapping, possibly null, into its properties before applying them. A
    * missing stream raises stream-not-found with the connection's file name.
    */
   public void commitRestructure(StorageDataSet ds) throws DataSetException {
      if (this.mapping != null && this.mapping.isRemapped()) {
         super.mapping = null;
      }

      String name = ds.getStoreName();
      StreamProperties cur = super.store.findStreamProperties(this.txHandle, name);
      if (cur == null) {
         DataStoreException.throwStreamNotFound(name, this.connection.fileName);
      }

      cur.columnMap = this.mapping;
      super.store.applyProperties(this.connection, ds, this, cur);
   }

   /**
    * The first call creates a mapping for ds. A later call with a different data set is refused,
    * so only one restructure can be pending per view.
    */
   public void prepareRestructure(StorageDataSet ds) throws DataSetException {
      if (this.mapping == null) {
         this.mapping = new StoreTable(ds);
      } else if (this.mapping.dataSet != ds) {
         DataStoreException.throwCannotRestructure();
      }

   }

   /**
    * Also makes the connection the monitor and copies its transaction log into txHandle; a null
    * connection clears the log.
    */
   final void setConnection(DataStoreConnection conn) {
      this.connection = conn;
      super.monitor = conn;
      this.txHandle.txLog = conn == null ? null : conn.txLog;
   }

   final Column[] getStoreColumns() {
      return this.storeDescriptor.getStorageSet().cloneColumns();
   }

   final DirectIndex getInsertIndex() {
      return this.insertIndex;
   }

   /**
    * A descending descriptor first drops its ascending twin from reverseDescriptor, because
    * sortOrLocate registers descending sorts under that ascending index. The method yields true
    * when the base view dropped an index, otherwise whether the store still holds a stream that
    * matches the descriptor and filter.
    */
   public final boolean dropIndex(SortDescriptor ds, Locale localeRules, RowFilterListener filter, int dataOptions, int indexOptions) throws DataSetException {
      if (ds != null && ds.isDescending()) {
         this.dropIndex(this.reverseDescriptor(ds), localeRules, filter, dataOptions, indexOptions);
      }

      return super.dropIndex(ds, localeRules, filter, dataOptions, indexOptions) ? true : super.store.hasMatchingStream(this.connection, this.storeDescriptor.storeName, ds, filter);
   }

   /**
    * Writes the result cursor opened under this view's name back to the store, but only when one
    * exists.
    */
   public void freeFetchIndex() throws DataSetException {
      RowCursor result = super.store.openResultFor(super.name, this);
      if (result != null) {
         super.store.writeResult(this.connection, super.name, result);
      }

   }

   /**
    * Each field is read into a local first, because restructure and sortOrLocate set it to null in
    * their finally blocks.
    */
   public void cancelOperation() {
      DataLoader cur = this.restructureLoader;
      if (cur != null) {
         cur.cancelLoad();
      }

      ColumnLayout mkIndex = this.indexLoader;
      if (mkIndex != null) {
         mkIndex.cancelLoad();
      }

   }

   /**
    * Copies the rows into target through the pending mapping, running the calc and aggregate
    * listeners, then flushes. The loader stays in a field during the load so cancelOperation can
    * reach it, and it is cleared even if the load fails.
    */
   public MatrixData restructure(StorageDataSet target, CalcFieldsListener auto, CalcAggFieldsListener ag) throws DataSetException {
      try {
         this.restructureLoader = new DataLoader();
         this.restructureLoader.loadData(target, this, this.mapping, auto, ag);
         super.store.flushStore();
         return null;
      } finally {
         this.restructureLoader = null;
      }
   }

   /**
    * When rows are open, a connection is set and mode is not 2, the mode goes to every index, then
    * the insert, delete and update indexes, each matrix, the cached matrix and finally the base
    * view. Separately, any mode other than 1 updates the session's stream flag for this store when
    * a connection is set. For example, mode 2 only sets the flag, and mode 1 only notifies the
    * indexes.
    */
   void moveTo(int mode) throws DataSetException {
      if (super.rows != null && this.connection != null && mode != 2) {
         for(int colCount = 0; colCount < this.indexesLength; ++colCount) {
            this.indexes[colCount].note(mode);
         }

         if (this.insertIndex != null) {
            this.insertIndex.note(mode);
         }

         if (this.deleteIndex != null) {
            this.deleteIndex.note(mode);
         }

         if (this.updateIndex != null) {
            this.updateIndex.note(mode);
         }

         if (this.matrices != null) {
            for(int i = 0; i < this.matrices.length; ++i) {
               ((BaseDataView)this.matrices[i]).moveTo(mode);
            }
         }

         if (this.cachedMatrix != null) {
            ((BaseDataView)this.cachedMatrix).moveTo(mode);
         }

         super.moveTo(mode);
      }

      if (mode != 1 && this.connection != null) {
         this.connection.session.setStreamFlag(this.connection, this.storeDescriptor.storeName, mode);
      }

   }

   /**
    * Clearing initialized lets the next openStores reload the persisted indexes and rebuild the
    * fetch state.
    */
   void closeRows() throws DataSetException {
      this.originalRow = null;
      this.initialized = false;
      this.closeIndexes();
      this.closeMatrices();
      this.closeCachedMatrix();
      super.closeRows();
   }

   public final void getOriginalVariant(long rowid, int col, Variant value) throws DataSetException {
      ((StoreDataSet)this.updateTable).getOriginalVariant(rowid, col, value);
   }

   public final void getOriginalRow(long rowid, Variant[] values) throws DataSetException {
      this.updateTable.getRowData(rowid, values);
   }

   /**
    * Makes sure the update index exists, then points tableResult at resultSet.
    */
   public void getUpdatedRows(StorageDataSet resultSet, DataSetView tableResult) throws DataSetException {
      if (this.updateIndex == null) {
         this.ensureUpdateIndex();
      }

      tableResult.setStorageDataSet(resultSet);
   }

   private final void copyTableNames(StorageDataSet dsFrom, StorageDataSet dsTo) throws DataSetException {
      MatrixData.setTableName(dsTo, dsFrom.getTableName());
      dsTo.setSchemaName(dsFrom.getSchemaName());
   }

   /**
    * Builds the delete index on demand, copies resultSet's table and schema names onto the delete
    * store's data set, and gives that data set to tableResult.
    */
   public void getDeletedRows(StorageDataSet resultSet, DataSetView tableResult) throws DataSetException {
      if (this.deleteIndex == null) {
         this.ensureDeleteIndex();
      }

      DataSetStore ds = (DataSetStore)this.deleteIndex.getData();
      this.copyTableNames(resultSet, ds.dataSet);
      tableResult.setStorageDataSet(ds.dataSet);
   }

   public int getStatus(long rowNumber) throws DataSetException {
      return this.statusTable.getStatus(rowNumber);
   }

   /**
    * A flag with bit 1 set goes to the delete status index and any other flag to the main one. For
    * example, 9 goes to the delete index and 8 to the main index. createTable sets the delete
    * status index when it builds the delete table.
    */
   public void setStatus(long rowNumber, int statusFlags) throws DataSetException {
      if ((statusFlags & 1) != 0) {
         this.deletedStatusTable.setStatus(rowNumber, statusFlags);
      } else {
         this.statusTable.setStatus(rowNumber, statusFlags);
      }

   }

   public final void getModifiedRows(DataSet changedRows, DataSet insertedRows, DataSet deletedRows) throws DataSetException {
   }

   /**
    * Positions rows on r and reads the row into the cursor's shared variants array. The returned
    * array is the same one the next fetch overwrites.
    */
   final RowVariant[] fetchRow(long r) throws DataSetException {
      super.rows.moveToKey(r);
      super.cursor.readRow(((Cursor)super.cursor).variants);
      this.currentRow = r;
      return ((Cursor)super.cursor).variants;
   }

   /**
    * A repeat request for the same row while rows.modCount still equals lastFetchMark only
    * repositions; any other request also reloads offsets and records the row.
    */
   final void loadRow(long drow) throws DataSetException {
      if (drow == this.currentRow && this.lastFetchMark == super.rows.modCount) {
         super.rows.moveToKey(drow);
      } else {
         super.rows.moveToKey(drow);
         this.reloadOffsets();
         this.currentRow = drow;
      }

   }

   /**
    * Deletes the stored row, removes it from the indexes, then flushes when the flush mode is
    * nonzero.
    */
   public void emptyStoreRow(long r) throws DataSetException {
      this.deleteStoreRow(r);
      this.indexDelete(r);
      if (super.store.dataStore.flushMode != 0) {
         super.store.flushStore();
      }

   }

   /**
    * The delete index is created first when the set is resolvable, so that the removal can be
    * recorded. The row record is then written under key r with removed set.
    */
   public void deleteStoreRow(long r) throws DataSetException {
      super.store.checkWritable();
      if (this.deleteIndex == null && this.resolvable) {
         this.ensureDeleteIndex();
      }

      this.rowState.removed = true;
      super.cursor.writeAsciiLong(r, 0);
      super.rows.insertRow();
      if (super.store.dataStore.flushMode != 0) {
         super.store.flushStore();
      }

   }

   /**
    * Variants are mapped and unique checks run before the row is written, so a duplicate is
    * rejected before any bytes change. If insertRow leaves rowState.modified false, or index
    * updates are pending, the row bytes are set and the indexes updated. beginRowAdd runs only in
    * the unmodified case. The original is saved in the update index unless noAddUpdate is set or
    * saveOriginal is off.
    */
   private final void writeStoreRow(long rowNumber, RowVariant[] rowState, Column[] assigned, boolean noAddUpdate) throws DataSetException {
      super.store.checkWritable();
      if (this.updateIndex == null && this.resolvable) {
         this.ensureUpdateIndex();
      }

      this.rowState.variants = this.mapVariants(rowState);
      if (this.checkUnique) {
         for(int k = 0; k < this.indexesLength; ++k) {
            this.indexes[k].uniqueCheck(rowState, true);
         }
      }

      this.rowState.removed = false;
      this.rowState.modified = false;
      super.cursor.writeAsciiLong(rowNumber, 0);
      super.rows.insertRow();
      if (!this.rowState.modified || this.indexUpdateCount > 0) {
         super.cursor.setRowBytes(true, this.rowState.bytes, 0, this.rowState.length);
         if (this.indexUpdateCount > 0) {
            this.indexUpdate(rowNumber);
         }

         if (!this.rowState.modified) {
            super.rows.beginRowAdd(super.cursor, false);
         }
      }

      if (this.saveOriginal && !noAddUpdate) {
         this.updateIndex.addStore(rowNumber);
      }

   }

   /**
    * Reads the saved original into the reusable buffer and marks every column changed so every
    * index is refreshed. It then rewrites the row without saving a new original, drops r from the
    * update index and sets status 8.
    */
   public final void restoreStoreRow(long r) throws DataSetException {
      if (this.originalRow == null) {
         this.originalRow = BaseDataView.createVariants(this.storeDescriptor.getColumns());
      }

      if (this.updateIndex == null) {
         this.ensureUpdateIndex();
      }

      this.getOriginalRow(r, this.originalRow);

      for(int j1 = 0; j1 < this.originalRow.length; ++j1) {
         this.originalRow[j1].changed = true;
      }

      this.markIndexesForUpdate(this.originalRow);
      this.writeStoreRow(r, this.originalRow, (Column[])null, true);
      if (this.updateIndex != null) {
         this.updateIndex.delete(r);
      }

      this.setStatus(r, 8);
      if (super.store.dataStore.flushMode != 0) {
         super.store.flushStore();
      }

   }

   /**
    * Unlike restoreStoreRow, this path records the row's original in the update index when
    * saveOriginal is on.
    */
   public void updateStoreRow(long rowNumber, RowVariant[] storeData, Column[] assigned) throws DataSetException {
      this.writeStoreRow(rowNumber, storeData, assigned, false);
      if (super.store.dataStore.flushMode != 0) {
         super.store.flushStore();
      }

   }

   /**
    * Status 8, which restoreStoreRow leaves behind, lets loaded data overwrite row r in place and
    * take modifyOptions as its status. For example, r=5 with status 8 is rewritten and 5 is
    * returned. A key of -1 or any other status inserts a new row and returns its key.
    */
   public final long replaceLoadedRow(long r, ReadWriteRow original, RowVariant[] loadedData, int modifyOptions) throws DataSetException {
      if (r != -1L && this.getStatus(r) == 8) {
         this.writeStoreRow(r, loadedData, (Column[])null, true);
         this.setStatus(r, modifyOptions);
         if (super.store.dataStore.flushMode != 0) {
            super.store.flushStore();
         }

         return r;
      } else {
         return this.insertRow(original, loadedData, modifyOptions);
      }
   }

   /**
    * Index delete preparation needs the row offsets, so those are read first.
    */
   final void prepareRowDelete() throws DataSetException {
      if (this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         int op;
         for(op = 0; op < this.indexesLength; ++op) {
            this.indexes[op].prepareDelete();
         }
      }

      if (this.resolvable) {
         // The stored status is kept in capacity, and the new status adds bit 1. For example,
         // capacity 6 gives status 7 and takes the bit-4 branch. Bit 4 is checked before bit 2, so
         // a row with both bits set leaves only the insert index.
         this.rowState.capacity = super.cursor.readShort();
         this.rowState.status = (short)(this.rowState.capacity | 1);
         if ((this.rowState.capacity & 6) != 0) {
            if ((this.rowState.capacity & 4) != 0) {
               if (this.insertIndex == null) {
                  this.ensureInsertIndex();
               }

               this.insertIndex.prepareDelete();
               this.insertIndex.deleteStore(-1L);
            } else if ((this.rowState.capacity & 2) != 0) {
               if (this.updateIndex == null) {
                  this.ensureUpdateIndex();
               }

               this.updateIndex.prepareDelete();
               this.updateIndex.deleteStore(super.cursor.readRowKey(0));
            }
         }

         if (this.deleteIndex != null) {
            this.deleteIndex.prepareInsert();
         }
      }

   }

   /**
    * The new status comes from saveRow applied to the stored one. When saveOriginal is on, bit 2
    * is added. An earlier update entry is removed before prepareInsert, so the saved copy is
    * replaced rather than stacked.
    */
   final void prepareRowUpdate() throws DataSetException {
      this.rowState.capacity = super.cursor.readShort();
      this.rowState.status = (short)this.saveRow(this.rowState.capacity & '\uffff');
      int i;
      if (this.indexUpdateCount > 0 && this.indexesLength > 0) {
         super.cursor.getRowOffsets();

         for(i = 0; i < this.indexesLength; ++i) {
            this.indexes[i].prepareUpdate();
         }
      }

      if (this.saveOriginal) {
         this.rowState.status |= 2;
         if (this.updateIndex != null) {
            if ((this.rowState.capacity & 2) != 0) {
               this.updateIndex.deleteStore(super.cursor.readRowKey(0));
            }

            this.updateIndex.prepareInsert();
         }
      }

   }

   /**
    * Adds rowNumber to each maintained index in order. A rejected add on a unique sort rolls back
    * the indexes already updated and raises a duplicate-key error. Rejections on other sorts do
    * not stop the loop.
    */
   private final void registerIndexes(int modOptions, long rowNumber) throws DataSetException {
      for(int i = 0; i < this.indexesLength; ++i) {
         DirectIndex index = this.indexes[i];
         if (index.isIndexMaintained()) {
            index.prepareInsert();
            if (!index.addStore(rowNumber)) {
               SortDescriptor sd = index.getSort();
               if (sd != null && sd.isUnique()) {
                  // Undo the insert in the indexes already updated before reporting the duplicate.
                  for(int k = 0; k < i; ++k) {
                     index = this.indexes[k];
                     index.prepareInsert();
                     index.deleteStore(0L);
                  }

                  ValidationException.duplicateKey(this.storeDescriptor.getStorageSet(), ((SortedIndex2)this.indexes[i]).getSort());
               }
            }
         }
      }

      // Bit 4 in modOptions marks an inserted row, which the insert index tracks.
      if (this.insertIndex != null && (modOptions & 4) != 0) {
         this.insertIndex.prepareInsert();
      }

   }

   /**
    * Returns true as soon as any index carries a row filter listener.
    */
   final boolean hasRowFilters() throws DataSetException {
      for(int j = 0; j < this.indexesLength; ++j) {
         if (this.indexes[j].getRowFilterListener() != null) {
            return true;
         }
      }

      return false;
   }

   /**
    * Keeps the update and delete tables on the same mapping as this view, so that their rows map
    * the same way.
    */
   final void setMapping(StoreTable newMapping) {
      super.mapping = newMapping;
      if (this.updateTable != null) {
         ((BaseDataView)this.updateTable).mapping = newMapping;
      }

      if (this.deleteTable != null) {
         ((BaseDataView)this.deleteTable).mapping = newMapping;
      }

   }

   /**
    * Without a mapping, the row number comes back unchanged.
    */
   final int mapRowNumber(int row) {
      return super.mapping == null ? row : super.mapping.indexOf(row);
   }

   /**
    * Used when the row bytes are already in place. It records the key, clears pendingRow, adds the
    * row to the insert index when bit 4 is set, and flushes. If beginRowAdd reports false, an
    * update-failed error is raised.
    */
   final void insertStoreRow(long rowNumber, int modOptions) throws DataSetException {
      super.store.checkWritable();
      this.rowNumber = rowNumber;
      this.pendingRow = null;
      if (super.rows.beginRowAdd(super.cursor, false)) {
         if (this.insertIndex != null && (modOptions & 4) != 0) {
            this.insertIndex.addStore(this.rowNumber);
         }

         if (super.store.dataStore.flushMode != 0) {
            super.store.flushStore();
         }
      } else {
         DataStoreException.throwUpdateFailed();
      }

   }

   /**
    * Variants are mapped only while a restructure is pending. The row is stored with modOptions as
    * its status, and registerIndexes may raise a duplicate key before beginRowAdd commits the row.
    * For example, modOptions 4 on a resolvable set builds the insert index if needed and adds the
    * new key to it.
    */
   public final long insertRow(ReadRow addRow, RowVariant[] rowState, int modOptions) throws DataSetException {
      super.store.checkWritable();
      if (this.insertIndex == null && this.resolvable && (modOptions & 4) != 0) {
         this.ensureInsertIndex();
      }

      if (super.mapping != null) {
         rowState = this.mapVariants(rowState);
      }

      this.rowNumber = super.rows.storeVariantRow(rowState, (short)modOptions);
      this.pendingRow = addRow;
      this.registerIndexes(modOptions, this.rowNumber);
      if (super.rows.beginRowAdd(super.cursor, false)) {
         if (this.insertIndex != null && (modOptions & 4) != 0) {
            this.insertIndex.addStore(this.rowNumber);
         }

         if (super.store.dataStore.flushMode != 0) {
            super.store.flushStore();
         }

         return this.rowNumber;
      } else {
         DataStoreException.throwUpdateFailed();
         return 0L;
      }
   }

   /**
    * Builds a non-resolvable TableDataSet under the same store name, wrapped in a DataSetStore.
    * Its columns come from the mapped table during a restructure and from the descriptor
    * otherwise. After opening it, an IndexedRowStore over it is registered on this view and shares
    * the mapping.
    */
   private final DataSetStore createTable(StoreDataSet subject, int indexType, int dataOptions, int supports) throws DataSetException {
      TableDataSet tbl = new TableDataSet();
      tbl.setStoreName(this.storeDescriptor.storeName);
      tbl.setResolvable(false);
      DataSetStore store = new DataSetStore(this.connection, super.store, this, subject, tbl, indexType, dataOptions, supports);
      tbl.setStore(store);
      if (super.mapping == null) {
         tbl.setColumns(this.storeDescriptor.cloneColumns());
      } else {
         tbl.setColumns(((StorageDataSet)super.mapping.table).cloneColumns());
      }

      tbl.open();
      IndexedRowStore ix = new IndexedRowStore(this, store, indexType, dataOptions, supports);
      this.addIndexFor(store, ix, dataOptions);
      store.mapping = super.mapping;
      // -16382 is the delete index type.
      if (indexType == -16382) {
         this.deletedStatusTable = ix;
      }

      return store;
   }

   private final void ensureDeleteIndex() throws DataSetException {
      this.deleteTable = this.createTable((StoreDataSet)null, -16382, 1, 0);
   }

   /**
    * When the update table's cursor has a reader, this view's reader is chained to it through
    * nextWriter.
    */
   private final void ensureUpdateIndex() throws DataSetException {
      this.updateTable = this.createTable(this, -16380, 2, 1);
      IndexInfo newWriter = ((Cursor)((BaseDataView)this.updateTable).cursor).reader;
      if (newWriter != null) {
         ((Cursor)super.cursor).reader.nextWriter = newWriter;
      }

   }

   /**
    * A persisted insert index is loaded first, and a new sorted result with no key columns is
    * created only if none was found.
    */
   private final void ensureInsertIndex() throws DataSetException {
      if (this.insertIndex == null) {
         super.store.loadIndexes(this, -16381);
      }

      if (this.insertIndex == null) {
         SortDescriptor ds = new SortDescriptor(new String[0]);
         RowCursor ix = super.store.createSortedResult(this.connection, this.storeDescriptor, ds, (RowFilterListener)null, 4, 1, -16381, this.txHandle);
         this.addIndexFor(this, new SortedIndex2(this.storeDescriptor, this, ix, (String)null, (RowFilterListener)null, ds, 4, 1), 4);
      }

   }

   /**
    * Builds the delete index if needed and returns its data.
    */
   final StoreDataSet getDeleteStore() throws DataSetException {
      this.openPersistentIndex(1);
      return (StoreDataSet)this.deleteIndex.getData();
   }

   static final StoreDataSet fromSet(StorageDataSet ds) {
      return (StoreDataSet)MatrixData.getData(ds).getData();
   }

   /**
    * Builds the update index if needed and returns its data.
    */
   final StoreDataSet getUpdateStore() throws DataSetException {
      this.openPersistentIndex(2);
      return (StoreDataSet)this.updateIndex.getData();
   }

   /**
    * Codes 1, 2 and 4 select the delete, update and insert indexes, matching the status bits used
    * by prepareRowDelete. Any other code does nothing.
    */
   public final void openPersistentIndex(int idx) throws DataSetException {
      switch(idx) {
      case 1:
         if (this.deleteIndex == null) {
            this.ensureDeleteIndex();
         }
         break;
      case 2:
         if (this.updateIndex == null) {
            this.ensureUpdateIndex();
         }
         break;
      case 4:
         if (this.insertIndex == null) {
            this.ensureInsertIndex();
         }
         break;
      default:
         break;
      }

   }

   /**
    * The fetch state is sized to the cursor's variants array.
    */
   final void createFetchState() {
      this.rowState = new RowPage(super.cursor, ((Cursor)super.cursor).variants.length, this);
   }

   /**
    * Does its work only on the first call, returning true then and false afterwards until
    * closeRows resets the state.
    */
   boolean openStores() throws DataSetException {
      if (!this.initialized) {
         this.ensureStatusIndex();
         super.store.loadIndexes(this, -16377);
         super.store.loadIndexes(this, -16379);
         this.createFetchState();
         this.initialized = true;
         return true;
      } else {
         return false;
      }
   }

   /**
    * A descending sort reuses an existing ascending index when one is found, so no new sort is
    * run. Otherwise the ascending order is sorted and flushed. For a reverse request, that
    * ascending index is registered on this view so later calls find it, and it is then wrapped
    * with the descending descriptor.
    */
   private SortedIndex sortOrLocate(StorageDataSet forDataSet, SortDescriptor descriptor, RowFilterListener filter, DataRow baseRow, RowVariant[] current, int dataOptions, int indexOptions) throws DataSetException {
      try {
         // A descending sort without an index name is served by the ascending index, wrapped in reverse order.
         boolean reverse = descriptor != null && descriptor.isDescending() && descriptor.getIndexName() == null;
         SortDescriptor sortDescriptor = descriptor;
         if (reverse) {
            sortDescriptor = this.reverseDescriptor(descriptor);
            SortedIndex ascendingIndex = (SortedIndex2)this.findIndex(sortDescriptor, forDataSet.getLocale(), filter, dataOptions, indexOptions);
            if (ascendingIndex != null) {
               return new SortedIndex2(this.storeDescriptor, this, ascendingIndex.rowStore, ascendingIndex.name, (RowFilterListener)null, descriptor, dataOptions, indexOptions);
            }
         }

         this.indexLoader = new ColumnLayout();
         SortedIndex index = this.indexLoader.sort(this.connection, super.store, forDataSet, sortDescriptor, filter, baseRow, current, dataOptions, indexOptions);
         super.store.flushStore();
         if (!reverse) {
            return index;
         }

         this.addIndexFor(this, index, dataOptions);
         SortedIndex revIx = new SortedIndex2(this.storeDescriptor, this, index.rowStore, index.name, (RowFilterListener)null, descriptor, dataOptions, indexOptions);
         return revIx;
      } finally {
         this.indexLoader = null;
      }
   }

   /**
    * Passing null for the descending flags yields an ascending copy that keeps the name, keys,
    * case rule, uniqueness and locale.
    */
   private final SortDescriptor reverseDescriptor(SortDescriptor ds) {
      SortDescriptor rds = new SortDescriptor(ds.getIndexName(), ds.getKeys(), (boolean[])null, ds.isCaseInsensitive(), ds.isUnique(), ds.getLocaleName());
      return rds;
   }

   /**
    * Created on first use and kept after that.
    */
   private final void ensureStatusIndex() throws DataSetException {
      if (this.statusTable == null) {
         this.statusTable = new IndexAccessor(this, 14, 17);
      }

   }

   /**
    * dataOptions 1 and 2 both yield the status index, and 4 yields the insert index, built if
    * needed. Any other value sorts or filters when a descriptor or listener is given and otherwise
    * falls back to the status index.
    */
   public DirectIndex createIndex(StorageDataSet forDataSet, SortDescriptor descriptor, RowFilterListener listener, DataRow locateRow, RowVariant[] dataStoreRow, int dataOptions, int indexOptions) throws DataSetException {
      this.ensureStatusIndex();
      if (dataOptions == 1) {
         return this.statusTable;
      } else if (dataOptions == 2) {
         return this.statusTable;
      } else if (dataOptions == 4) {
         this.ensureInsertIndex();
         return this.insertIndex;
      } else {
         if (descriptor != null || listener != null) {
            DirectIndex ix = this.sortOrLocate(forDataSet, descriptor, listener, locateRow, dataStoreRow, dataOptions, indexOptions);
            if (ix != null) {
               return ix;
            }
         }

         return this.statusTable;
      }
   }

   /**
    * Like createIndex but builds nothing: an absent insert index, or any sort or filter, is left
    * to the base lookup.
    */
   public DirectIndex findIndex(SortDescriptor descriptor, Locale localeRules, RowFilterListener filter, int dataOptions, int indexOptions) {
      if (dataOptions == 1) {
         return this.statusTable;
      } else if (dataOptions == 2) {
         return this.statusTable;
      } else if (dataOptions == 4) {
         if (this.insertIndex != null) {
            return this.insertIndex;
         }
      } else if (descriptor == null && filter == null) {
         return this.statusTable;
      }

      return super.findIndex(descriptor, localeRules, filter, dataOptions, indexOptions);
   }

   void onSortChanged(SortDescriptor ds) throws DataSetException {
   }

   /**
    * Copies the existing matrices into an array one slot longer and puts the new one at the end.
    */
   final RowStore addMatrix(Column[] columns, int state, RowCursor rfs) throws DataSetException {
      RowStore ms = new RowStore(super.store, super.monitor, columns, state, super.name, rfs);
      int mc = this.matrices == null ? 0 : this.matrices.length;
      RowStore[] newArray = new RowStore[mc + 1];
      if (mc > 0) {
         System.arraycopy(this.matrices, 0, newArray, 0, mc);
      }

      this.matrices = newArray;
      this.matrices[mc] = ms;
      return ms;
   }

   private final void closeMatrices() throws DataSetException {
      if (this.matrices != null) {
         for(int i1 = 0; i1 < this.matrices.length; ++i1) {
            this.matrices[i1].closeRows();
         }

         this.matrices = null;
      }

   }

   /**
    * A matrix matches when it has the same column count and the same names in the same order, and
    * the first match is returned. For example, stored columns A,B match a set with A,B but not one
    * with B,A.
    */
   final RowStore findMatrix(StorageDataSet ds) {
      if (this.matrices != null) {
         for(int i = 0; i < this.matrices.length; ++i) {
            Column[] cs = this.matrices[i].columns;
            if (cs.length == ((ReadRow)ds).getColumnCount()) {
               Column[] dsColumns = ((ReadRow)ds).getColumns();

               int j;
               for(j = 0; j < cs.length && cs[j].getColumnName().equals(dsColumns[j].getColumnName()); ++j) {
               }

               if (j >= cs.length) {
                  return this.matrices[i];
               }
            }
         }
      }

      return null;
   }

   final MatrixData closeCachedMatrix() throws DataSetException {
      if (this.cachedMatrix != null) {
         this.cachedMatrix.closeRows();
         this.cachedMatrix = null;
      }

      return null;
   }

   /**
    * Opened once from fill at start; later calls return the same matrix whatever arguments they
    * pass.
    */
   final MatrixData getCachedMatrix(StorageDataSet fill, MatrixData base, int start) throws DataSetException {
      if (this.cachedMatrix == null) {
         RowCursor rfs = super.store.openResultForSet(fill, start, this);
         this.cachedMatrix = new RowStore(super.store, super.monitor, ((ReadRow)fill).getColumns(), start, super.name, rfs);
      }

      return this.cachedMatrix;
   }

   /**
    * Returns the closed matrix, or null when no matrix matches.
    */
   final MatrixData closeMatrix(StorageDataSet ds) throws DataSetException {
      RowStore ms = this.findMatrix(ds);
      if (ms != null) {
         ms.closeRows();
         this.removeMatrix(ms);
      }

      return ms;
   }

   /**
    * ms must already be in matrices, as closeMatrix ensures through findMatrix. The array becomes
    * null when its last matrix is removed.
    */
   private final void removeMatrix(RowStore ms) {
      RowStore[] newArray = new RowStore[this.matrices.length - 1];
      int n = 0;
      for(int i = 0; i < this.matrices.length; ++i) {
         if (this.matrices[i] != ms) {
            newArray[n++] = this.matrices[i];
         }
      }

      this.matrices = newArray.length == 0 ? null : newArray;
   }

   /**
    * Reuses a matrix with matching columns and otherwise opens a new result and adds it.
    */
   final MatrixData openMatrix(StorageDataSet ds, MatrixData base, int refresh) throws DataSetException {
      RowStore ms = this.findMatrix(ds);
      if (ms == null) {
         RowCursor rfs = super.store.createResultForSet(ds, refresh, -16379, this);
         ms = this.addMatrix(((ReadRow)ds).getColumns(), refresh, rfs);
      }

      return ms;
   }

   boolean isResolvable() {
      return true;
   }

   /**
    * Does nothing while rows are attached. The set is resolvable only when both this view and
    * forThisSet are resolvable.
    */
   public final void openData(StorageDataSet forThisSet, boolean adaptRows) throws DataSetException {
      if (super.rows == null) {
         this.attachRows(super.store.resultForSet(forThisSet, this, -32768, 0, 0, adaptRows, (DataStoreConnection)forThisSet.getStore(), this.txHandle));
         this.initColumns(((ReadRow)forThisSet).getColumns());
         ((RowCursor)super.rows).tableRef = this;
         this.resolvable = this.isResolvable() && forThisSet.isResolvable();
      }

   }

   StoreDataSet(StoreFile store, IndexListener txHandle, String subName, Object owner) throws DataSetException {
      super(store, subName, owner);
      this.txHandle = txHandle;
   }

   /**
    * The stored ordinal of a data set column; they differ while a restructure is pending.
    */
   final int mapOrdinal(int ordinal) {
      return super.mapping == null ? ordinal : super.mapping.getMapping(ordinal);
   }
}
