/*
 * Adapts a store table, read through a row cursor and its key cursor, to the IndexData interface
 * that a StorageDataSet uses. attachRows must run before initColumns, because initColumns takes
 * the key cursor from the attached rows and builds its variants. getVariant and getRowData then
 * read rows under the shared monitor and translate column positions through the optional
 * StoreTable mapping. Subclasses supply fetchRow and loadRow. Change tracking and restructure
 * calls get defaults, no-ops or an unsupported error, while column edits go to the mapping.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Base class for index data views backed by a DataStore cursor.
 */
abstract class BaseDataView extends IndexData {

  StreamProperties properties;
  /**
   * Lock held by getRowData and getVariant; the constructor falls back to this view when no
   * monitor is given.
   */
  Object monitor;
  String name;
  StoreFile store;

  /**
   * Key cursor of the attached rows, set by initColumns; getVariant reads column values from it
   * after loadRow.
   */
  CachedRowCursor cursor;

  /**
   * Set by attachRows and cleared by closeRows; getRowCount and getVariant read its size.
   */
  RowCursor rows;
  /**
   * Optional column mapping; when null, data set columns match cursor columns one to one.
   */
  StoreTable mapping;

  public void getOriginalVariant(long rowId, int column, Variant variant)
      throws DataSetException {
    unsupported();
  }

  /**
   * Besides storing the rows, passes this view's data monitor to the cursor's reader when that
   * reader exists.
   */
  final void attachRows(RowCursor res) {
    this.rows = res;
    if ((((Cursor)res.cursor).reader) != null) {
      ((Cursor)res.cursor).reader.setValue(getDataMonitor());
    }
  }

  void moveTo(int rowCursor) throws DataSetException {
    rows.handleEvent(rowCursor);
  }

  final void reloadOffsets() throws DataSetException {
    cursor.bumpGeneration();
    cursor.getRowOffsets();
  }

  /**
   * Columns are not applied here; the same view is returned unchanged.
   */
  public final MatrixData setColumns(StorageDataSet set, Column[] cols) throws DataSetException {
    return this;
  }

  /**
   * Closes the replacement data set first, then gets the matrix from the store file, and closes
   * the aggregate manager last; the fourth argument to getMatrix is true only when storeFlags
   * equals 7.
   */
  public MatrixData closeDataSet(StorageDataSet set, int open, AggManager agg,
                                 StorageDataSet newDs, int storeFlags, boolean refresh) throws DataSetException {
    if (newDs != null) {
      newDs.close();
    }
    MatrixData ret = store.getMatrix(set, open , storeFlags, (storeFlags == 7), refresh);
    if (agg != null) {
      agg.close();
    }
    return ret;
  }

  void setMapping(StoreTable newMapping) {

  }

  StoreTable getMapping() {
    return mapping;
  }

  /**
   * Checks the column types and creates the cursor variants.  With a column
   * mapping the variants are created from the mapped table's columns,
   * otherwise from the given columns.
   */
  final void initColumns(Column[] cols) throws DataSetException {
    int c;
    // Every column is checked before the cursor is taken from rows, and rows must already be set
    // by attachRows.
    for (c = 0; c < cols.length; c++) {
      Column col = cols[c];
      if (!validColumnType(col)) {
        DataSetException.invalidColumnType(col);
      }
    }
    cursor = rows.getKeyCursor();
    if (mapping == null) {
      ((Cursor) cursor).variants = createVariants(cols);
    } else {
      ((Cursor) cursor).variants = createVariants(((ReadRow) mapping.table).getColumns());
    }
  }

  public boolean getNeedsRestructure() {
    return false;
  }

  public void commitRestructure(StorageDataSet set) throws DataSetException {
  }

  public void prepareRestructure(StorageDataSet set) throws DataSetException {

  }

  /**
   * Without a mapping the input array itself is returned; otherwise the result of mapping.mapRows
   * over the input and the cursor's variants is returned.
   */
  final RowVariant[] mapVariants(RowVariant[] input) throws DataSetException {
    if (mapping == null) {
      return input;
    }
    return mapping.mapRows(input, ((Cursor) cursor).variants);
  }

  /**
   * Column edits are forwarded to the mapping; changeColumn and addColumn check the new column's
   * type first.
   */
  public void moveColumn(int fromIndex, int toIndex) throws DataSetException {
    mapping.moveColumn(fromIndex, toIndex);
  }

  public void changeColumn(int index, Column source, Column dest)
      throws DataSetException {
    checkColumn(dest);
    mapping.refreshColumn(index, dest);
  }

  public void dropColumn(int index) throws DataSetException {
    mapping.removeColumn(index);
  }

  public void addColumn(Column col) throws DataSetException {
    checkColumn(col);
    mapping.addColumn(col);
  }

  static final void checkColumn(Column col) throws DataSetException {
    if (!isSupportedType(col)) {
      DataSetException.invalidColumnType(col);
    }
  }

  public MatrixData restructure(StorageDataSet set, CalcFieldsListener calcFields, CalcAggFieldsListener calcAggs) throws DataSetException {
    unsupported();
    return null;
  }

  /**
   * Clearing rows after closing makes a second call do nothing; getRowCount and getVariant need
   * rows attached again afterwards.
   */
  void closeRows() throws DataSetException {
    if (rows != null) {
      rows.closeRow();
      rows = null;
    }
  }

  /**
   * Data type codes accepted by this view; every other type is rejected by checkColumn and by
   * initColumns through validColumnType.
   */
  private static final boolean isSupportedType(Column col) {
    switch (col.getDataType()) {
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
        return true;

      default:
        return false;
    }
  }

  public final boolean validColumnType(Column col) {
    return isSupportedType(col);
  }

  public final boolean copyStreams() {
    return false;
  }

  /**
   * Row status and original rows are not tracked here: the setters do nothing, getStatus gives 0
   * and getOriginalRowId gives -1.
   */
  public void setStatus(long key, int status)
          throws DataSetException {

  }

  public int getStatus(long row)
          throws DataSetException {
    return 0;
  }

  public int getOriginalRowId(long row) {
    return -1;
  }

  public void setResolved(long key, boolean resolved) {

  }

  public void getOriginalRow(long key, Variant[] row) throws DataSetException {

  }

  public void getModifiedRows(DataSet req, DataSet conflict, DataSet dsDatabase) throws
          DataSetException {

  }

  public final int getRowCount() {
    return rows.getSize();
  }

  public void getDeletedRows(DataSet deleted) throws DataSetException {
  }

  final RowCursor getRows() {
    return rows;
  }

  /**
   * Fetches the row by key under the monitor. Without a mapping, values are copied column by
   * column into row, unless fetchRow returned that very array. With a mapping, the mapping writes
   * into row, so its elements must be RowVariant instances.
   */
  public void getRowData(long key, Variant[] row)
      throws DataSetException {
    synchronized (monitor) {
      RowVariant[] vars = fetchRow(key);
      if (mapping == null) {
        if (row != vars) {
          for (int c = 0; c < row.length; c++) {
            row[c].setVariant(vars[c]);
          }
        }
      } else {
        mapping.mapRows(vars, (RowVariant[]) row);
      }
    }
  }

  /**
   * An empty row set, or a data set column whose map entry is -1 or lower, yields an unassigned
   * null. Example: with columnMap {2, -1}, column 0 loads the row and reads cursor column 2, while
   * column 1 is set to unassigned null.
   */
  public final void getVariant(long key, int column, Variant v)
      throws DataSetException {
    synchronized (monitor) {
      if ((rows.getSize() > 0) &&
          (mapping == null || mapping.columnMap[column] > -1)) {
        if (mapping != null) {
          column = mapping.columnMap[column];
        }
        loadRow(key);
        v.setVariant(cursor.getValue(column));
      }
      else {
        v.setUnassignedNull();
      }
    }
  }
  /**
   * Subclass hook that returns the variants of the row with this key; loadRow instead makes that
   * row current in cursor for getVariant.
   */
  abstract RowVariant[] fetchRow(long key) throws DataSetException;

  abstract void loadRow(long key) throws DataSetException;

  /**
   * Builds one variant per column, typed by that column's data type, in column order.
   */
  static final RowVariant[] createVariants(Column[] columns) throws DataSetException {
    RowVariant[] vars = new RowVariant[columns.length];
    for (int c = 0; c < vars.length; c++) {
      vars[c] = new RowVariant(columns[c].getDataType());
    }
    return vars;
  }

  final void unsupported() throws DataSetException {
    DataStoreException.throwUnsupported();
  }

  public java.lang.Object getDataMonitor() {
    return monitor;
  }

  /**
   * A null monitor makes the view lock on itself.
   */
  BaseDataView(StoreFile file, String tableName, Object mon)
      throws DataSetException {
    store = file;
    name = tableName;
    if (mon == null) {
      mon = this;
    }
    this.monitor = mon;
  }
}
