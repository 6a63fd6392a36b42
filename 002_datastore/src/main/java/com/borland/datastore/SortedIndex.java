package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataIndex;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

/**
 *  Index over a restored row store; rows are addressed by their position in the store.
 */

abstract class SortedIndex extends DataIndex {

  /** value cursor of the row store */
  CachedRowCursor lookupIndex;

  /** key cursor of the row store */
  CachedRowCursor sortIndex;

  RowCursor rowStore;

  /**
    * Search key column ordinals, sorted in ascending order together with sortedRows.
    */
  int sortedOrdinals[];
  RowVariant sortedRows[];

  DataStoreConnection connection;

  String name;

  //- Implemented interface methods  .............................................................

  public void note(int row) throws DataSetException {
    rowStore.handleEvent(row);
  }

  final void sortSearchKeys(){
    // An insertion sort by ordinal that moves sortedRows along with sortedOrdinals, so each key
    // stays paired with its column.
    for(int j, i = 1; i < sortedOrdinals.length; i++) {
      j = i;
      while (j > 0 && sortedOrdinals[j] < sortedOrdinals[j - 1]){
        int temp = sortedOrdinals[j];
        sortedOrdinals[j] = sortedOrdinals[j - 1];
        sortedOrdinals[j - 1] = temp;
        RowVariant temp1 = sortedRows[j];
        sortedRows[j] = sortedRows[j - 1];
        sortedRows[j - 1] = temp1;
        --j;
      }
    }
  }

  final void setSearchKeys(Column columns[], RowVariant search[]){
    // The arrays are reused while the column count is unchanged.
    if(sortedOrdinals == null || sortedOrdinals.length != columns.length){
      sortedOrdinals = new int[columns.length];
      sortedRows = new RowVariant[columns.length];
    }
    for(int i = 0; i < columns.length; i++){
      sortedOrdinals[i] = columns[i].getOrdinal();
      // search is indexed by ordinal, so it must reach the highest column ordinal.
      sortedRows[i] = search[sortedOrdinals[i]]; //select based on ordinal
    }
  }

  public void loadSearchValues(Column columns[], RowVariant variants[]) throws DataSetException{
    setSearchKeys(columns, variants);
    sortSearchKeys();
  }

  public void close() throws DataSetException{
    // After close, rowStore is null, so note and lastRow must not be called again.
    rowStore.closeRow();
    rowStore = null;
  }

  public void updateStore(long row) throws DataSetException {
  }

  public void loadStore(long row) throws DataSetException {
  }

  public boolean addStore(long row) throws DataSetException {
    return false;
  }

  public void deleteStore(long row) throws DataSetException {
  }

  public void delete(long rowId) throws DataSetException{
  }

  public boolean isMaintained(){
    return false;
  }

  /**
    *   Return the highest valid internal index position.
    */
  public final int lastRow(){
    // Returns -1 for an empty store.
    return rowStore.getSize() - 1;
  }

  /**
    * Return the internal index position of the row.
    * @param row long identifier
    * @return internal index position
    */
  public int findClosest(long row) throws DataSetException{
    // Row ids equal store positions; ids beyond int range are truncated by the cast.
    return (int)row;
  }

  /**
    * Return the internal index position of the row.
    * @param row long identifier
    * @return internal index position
    */
  public int findClosest(long row, int partition) throws DataSetException{
    // The partition is ignored.
    return findClosest(row);
  }

  /**
    * Return the store row of the designated slot, which is the slot itself.
    * @param index int index position
    * @return identifier
    */
  public long internalRow(int index) throws DataSetException{
    return index;
  }

  /**
    * @param rows view that holds the restored row store
    */
  SortedIndex(BaseDataView rows, int partition, int properties){
    super(rows, partition, properties);
    // rows.rows must already hold the restored store, since both cursors are taken from it here.
    rowStore = rows.rows;
    sortIndex = rowStore.getKeyCursor();
    lookupIndex = rowStore.getValueCursor();
  }

  int compareRow(RecordBuffer index) throws DataSetException{
    // Always reports less than.
    return -1;
  }
}
