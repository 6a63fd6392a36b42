package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

/**
 * Base class for views over a restored row store.
 */
abstract class DataViewBase {

  int rowCount;

  /** codec of the last key column */
  BinaryStreamCodec currentRow;

  RowVariant rowVariants[];
  RowCursor rowStore;
  CachedRowCursor keyIndex;
  CachedRowCursor dataIndex;
  StoreFile session;
  StreamProperties properties;
  String tableName;
  DataStoreConnection connection;
  int position;
  boolean active, prepared;
  private int flags, cursorRow;
  IndexListener transaction;

  /**
    * Return the number of rows in the restored row store.
    */
  int getStoreRowCount() {
    if(rowStore == null)
      return 0;
    return rowStore.getSize();
  }

  void reposition(int rowIndex) throws DataSetException {
  }

  /**
    *   Set the current position; it is kept locally while the row store is closed.
    */
  final void setPosition(int value) {
    // The position is the row store's size in blocks (the catalog's BlobLength). While a row store
    // is open it lives on its RowCursor; otherwise it lives in cursorRow. close copies it back and
    // ensureOpen hands it on, so the position survives a reopen.
    if(rowStore == null)
      cursorRow = value;
    else
      rowStore.sourceOrdinal = value;
  }

  /**
    *  Return the position
    */
  final int getPosition() {
    if(rowStore == null)
      return cursorRow;
    return rowStore.sourceOrdinal;
  }

  void close(boolean full) throws DataSetException {
    if(rowStore != null){
      cursorRow = rowStore.sourceOrdinal;  //save position for the next open
      // Only a full close of an active view releases the store to the session. A partial close
      // keeps session and properties, so ensureOpen can restore the store later.
      if(full && active)
        session.syncTimes(transaction, rowStore);
      rowStore.closeRow();
      if(full){
        session = null;
        properties = null;
      }
      rowStore = null;
      keyIndex = null;
      dataIndex = null;
      rowVariants = null;
      currentRow = null;
      prepared = false;
    }
  }

  final int getRowCount() throws DataSetException {
    if(!prepared)
      ensureOpen();
    return rowCount;
  }

  abstract void load(StoreFile session) throws DataSetException;

  final private void attach() throws DataSetException {
    load(session);
    keyIndex = rowStore.getKeyCursor();
    dataIndex = rowStore.getValueCursor();
    prepared = true;
    // load must leave rowVariants non-null and non-empty; its length picks the last key codec.
    currentRow = (BinaryStreamCodec)keyIndex.getKeyElements()[rowVariants.length - 1];
  }

  /**
    *  Make sure that the row store is open.
    */
  final void ensureOpen() throws DataSetException {
    if(!prepared){
      // After a full close the session is null, so the view can no longer be reopened.
      if(session == null)
        DataStoreException.throwStreamClosed();

      rowStore = new RowCursor();
      rowStore.restore(properties, transaction);
      rowStore.sourceOrdinal = cursorRow;
      attach();
    }
  }

  /**
    *  Clear the underlying row store.
    * @throws DataSetException
    */
  final void flush() throws DataSetException{
    if(session != null){
      ensureOpen();
      rowStore.clearRows();
    }
  }

  /**
    * Report whether the view has rows or not.
    */
  final boolean isEmpty() throws DataSetException {
    // Without a session this does not open a store; a view with no store loaded counts as empty.
    if(session == null)
      return rowStore == null || rowStore.depth == 0;
    ensureOpen();
    return rowStore.depth == 0;
  }

  final RowCursor getStore()throws DataSetException {
    ensureOpen();
    return rowStore;
  }

  final void reset() throws DataSetException {
    // Unlike ensureOpen, this opens a fresh stream instead of restoring one, and it does not check
    // prepared.
    rowStore = new RowCursor();
    rowStore.openStream(properties, transaction);
    attach();
  }

   DataViewBase(StreamProperties properties, IndexListener transaction) throws DataSetException {
    session = properties.storeFile;
    this.properties = properties;
    this.tableName = properties.name;
    this.cursorRow = properties.cursorRow;
    this.transaction = transaction;
    // getRowCount returns this cached count, not the current store size.
    rowCount = properties.widthValue;
  }
}
