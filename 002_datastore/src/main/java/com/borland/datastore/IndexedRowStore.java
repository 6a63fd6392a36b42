package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 <H3>StoreDataSet implementation</H3>:<br>
<br>
 IndexedRowStore: A rowstore kept in step with the cursor of a StoreDataSet.<br>
<br>
 see also {@link IndexAccessor}

 */
class IndexedRowStore extends IndexAccessor {
  /**
   * Inserts mark status bit 0x01 only when this flag is -16382.
   */
  private int storeFlag;
  StoreDataSet owner;

  public final void prepareDelete() throws DataSetException {
    // The index entry at the owner cursor's current row key is removed.
    long keyPosition = ((BaseDataView) owner).cursor.readRowKey(0);
    super.rowStore.seekAndInsert(keyPosition);
  }

  public final void prepareInsert() throws DataSetException {
    super.sortIndex.copyRowFrom(((BaseDataView) owner).cursor, true);
    if (storeFlag == -16382) {
      super.sortIndex.setShortHeader((short) (super.sortIndex.getShortHeader() | 0x01));
    }
  }

  /**
   * Adds the current index entry to the row store.
   *
   * @param keyPosition The row
   */
  public boolean addStore(long keyPosition) throws DataSetException {
    // keyPosition is ignored, and the result is always true.
    super.rowStore.beginRowAdd(super.sortIndex, false);
    return true;
  }

  /**
   * Marks a delete and drops the row store's cached position.
   *
   * @param keyPosition The row
   */
  public void deleteStore(long keyPosition) throws DataSetException {
    // Unlike delete, the index entry is left in place.
    super.table.rowState.removed = true;
    super.rowStore.flushBuffers();
  }

  /**
   * Marks a delete, removes the row from the index and drops the cached position.
   *
   * @param keyPosition The row to remove from the index
   */
  public void delete(long keyPosition) throws DataSetException {
    super.table.rowState.removed = true;
    super.rowStore.seekAndInsert(keyPosition);
    super.rowStore.flushBuffers();
  }

  IndexedRowStore(StoreDataSet owner, StoreDataSet loader, int storeFlag, int changeCount, int deleteCount)
    throws DataSetException {
    super(loader, changeCount, deleteCount);
    this.owner = owner;
    this.storeFlag = storeFlag;
  }
}
