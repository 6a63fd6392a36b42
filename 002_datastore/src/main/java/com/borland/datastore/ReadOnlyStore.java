package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;
import com.borland.dx.dataset.StoreInternals;
import com.borland.dx.dataset.Variant;

import java.util.Locale;

/**
 <H3>Read-only DataView implementation</H3>:<br>
<br>
 ReadOnlyStore: A DataView implementation intended for read-only views of the rows of a store file.<br>
<br>
 see also {@link DataStoreConnection}

 */
class ReadOnlyStore extends BaseDataView implements StoreInternals, Store {
  RowBuffer index;
  int rowNumber;
  private int lastRow = -1;
  private int cursorRow;

  /**
   * Returns the lock object of the connection that owns this store.
   *
   * @return the "open monitor" of the dataset.
   * @throws DataSetException
   */
  public Object getOpenMonitor(StorageDataSet dataSet) throws DataSetException {
    // The owning store is cast to DataStoreConnection, so a store of any other type fails here
    // with a ClassCastException.
    DataStoreConnection connection = (DataStoreConnection) super.store.dataStore;
    return connection.getLockObject();
  }

  /**
   * Every column can be sorted.
   *
   * @param column Column that needs to be checked.
   * @return always true
   */
  public final boolean isSortable(Column column) {
    return true;
  }

  public void deleteDuplicates(StorageDataSet dataSet) throws DataSetException {
    unsupported();
  }

  public StorageDataSet getDuplicates(StorageDataSet dataSet) throws DataSetException {
    // Duplicate lookup is not offered; callers get null rather than an empty dataset.
    return null;
  }

  /**
   * This store is its own store internals.
   *
   * @return this store
   */
  public StoreInternals getStoreInternals() {
    return this;
  }

  /**
   * A read-only store never reports an existing resource.
   *
   * @param dataSet The dataset to check.
   * @return always false
   */
  public final boolean exists(StorageDataSet dataSet) {
    return false;
  }

  /**
   * Opening a dataset returns this store.
   *
   * @param dataSet The dataset to open
   * @return this store
   */
  public Store opening(StorageDataSet dataSet) {
    return this;
  }

  public Locale getLocale() {
    return super.store.getLocale();
  }

  /**
   * This view is not a data store.
   */
  public boolean isDataStore() {
    return false;
  }

  /**
   * This store is read-only.
   */
  public boolean isReadOnly() {
    return true;
  }

  /**
   * Return the value at location specified into <B>value</B>.
   *
   * @param dataSet The dataset requesting the value.
   * @param rowOffset The row to get the value.
   * @param column The column to get the value from.
   * @param value Receives the value.
   */
  final void fetchVariant(DataSet dataSet, long rowOffset, int column, Variant value) throws DataSetException {
    super.getVariant(rowOffset, column, value);
  }

  /**
   * Positions the rows on the offset and maps the values into the cursor's variants array. The
   * same array is returned on every call, so a caller must copy values it needs before the next
   * fetch.
   */
  final RowVariant[] fetchRow(long rowOffset) throws DataSetException {
    // The offset is narrowed to int, so only offsets within int range address the intended row.
    super.rows.moveTo((int) rowOffset);
    super.cursor.readRow(((Cursor) super.cursor).variants);
    // Remembered so loadRow can tell whether it is asked for the row fetched last.
    cursorRow = (int) rowOffset;
    return ((Cursor) super.cursor).variants;
  }

  /**
   * Row writes are ignored without an error, while emptyStoreRow, deleteStoreRow and insertRow
   * throw through unsupported().
   */
  public void restoreStoreRow(long rowOffset) {}

  public void updateStoreRow(long rowOffset, RowVariant[] values, Column[] columns)
      throws DataSetException {}

  /**
   * Writes of single values are dropped without an error.
   */
  final void storeVariant(long rowOffset, int column, Variant value) {
    //not allowed
  }

  public void emptyStoreRow(long rowOffset) throws DataSetException {
    unsupported();
  }

  public void deleteStoreRow(long rowOffset) throws DataSetException {
    unsupported();
  }

  public long insertRow(ReadRow accessor, RowVariant[] values, int recordPosition)
      throws DataSetException {
    unsupported();
    return 0;
  }

  /**
   * Restructuring throws here, before any of the column methods below are reached; those column
   * methods change nothing.
   */
  public void prepareRestructure(StorageDataSet dataSet) throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  public final void moveColumn(int column, int newPosition) throws DataSetException {
  }

  public final void changeColumn(int column, Column oldCol, Column newCol) throws DataSetException {
  }

  public final void dropColumn(int column) throws DataSetException {
  }

  public final void addColumn(Column newColumn) throws DataSetException {
  }

  public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort,
                                 RowFilterListener hasFilterListener, DataRow masterRow,
                                 RowVariant[] masterVariants, int currentIndex, int newIndex)
      throws DataSetException {
    // Sort, filter and master arguments are ignored; every index is a PrimaryIndex over this
    // store.
    return new PrimaryIndex(this);
  }

  public void delete(StorageDataSet dataSet) throws DataSetException {
    unsupported();
  }

  public MatrixData closeDataSet(StorageDataSet dataSet, int openFlags, AggManager aggs,
                                 StorageDataSet helper, int columnCount, boolean isEditDataSet)
      throws DataSetException {
    return null;
  }

  public void attach(StorageDataSet dataSet) throws DataSetException {
  }

  public StorageDataSet[] empty(StorageDataSet dataSet) throws DataSetException {
    unsupported();
    return null;
  }

  public void rename(String oldResource, String newResource) throws DataSetException {
    unsupported();
  }

  public void updateProperties(StorageDataSet dataSet) throws DataSetException {
    unsupported();
  }

  /**
   * Returns this store as the matrix data of the dataset.
   *
   * @param dataSet The dataset to open.
   * @return this store
   * @throws DataSetException
   */
  public MatrixData open(StorageDataSet dataSet, MatrixData accessor, int openFlags, int analyze,
                         AggManager autoAggregations, boolean isEditDataSet)
      throws DataSetException {
    return this;
  }

  final void loadRow(long rowOffset) throws DataSetException {
    // The cheap moveTo is used only when both the row and the rows' modification count match the
    // remembered values. Otherwise the row is located again and the offsets reloaded.
    if (rowOffset == cursorRow && lastRow == super.rows.modCount) {
      super.rows.moveTo((int) rowOffset);
    }
    else {
      super.rows.moveToRow((int) rowOffset);
      super.reloadOffsets();
      cursorRow = (int) rowOffset;
    }
  }

  public void openData(StorageDataSet dataSet, boolean includeStructure)
      throws DataSetException {
  }

  public void open() throws DataSetException {
    unsupported();
  }

  /**
   * Columns are initialised from the owner store before the key cursor is taken from the rows;
   * rowNumber starts at -1.
   */
  ReadOnlyStore(StoreFile store) throws DataSetException {
    super(store, null, store.getCatalog());
    rowNumber = -1;
    super.attachRows(store.getCatalog());
    super.cursor = super.rows.getKeyCursor();
  }

}
