/*
 * Maps a StorageDataSet's columns onto an internal TableDataSet through columnMap, indexed by data
 * set ordinal. Each entry is a table ordinal, that ordinal with CONVERT_FLAG when isCompatible
 * fails, or UNASSIGNED_FLAG when no table column has the same name. mapRows and copyValues route
 * values through the map. addColumn, removeColumn, moveColumn and refreshColumn keep the map in
 * step as the data set's columns change.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

class StoreTable {
  // maps data set column ordinals to table column ordinals
  int columnMap[];
  StorageDataSet dataSet;
  /**
   * Placeholder that mapRows puts in every table slot that no data set column fills.
   */
  RowVariant scratch;
  /**
   * Result array reused by mapRows, sized to the table's column count by initRows.
   */
  RowVariant rowVariants[];
  TableDataSet table;
  /**
   * Sets both top bits, so the entry is negative and refreshColumn skips it. A CONVERT_FLAG entry
   * is negative too, so copyValues and mapRows treat it as unmapped as well.
   */
  static final int UNASSIGNED_FLAG = 0xC0000000;
  /**
   * Clears the sign bit to recover the ordinal from a CONVERT_FLAG entry.
   */
  static final int MAX_ORDINAL = 0x7fffffff;
  static final int CONVERT_FLAG = 0x80000000;

  /**
   * result is in data set order and values in table order; negative entries give unassigned nulls.
   * result must not be longer than columnMap.
   */
  final Variant[] copyValues(Variant[] values, Variant[] result) throws
      DataStoreException {
    for (int i = 0; i < result.length; ++i) {
      if (columnMap[i] < 0) {
        result[i].setUnassignedNull();
      }
      else {
        result[i].setVariant(values[columnMap[i]]);
      }
    }
    return result;
  }

  final int getMapping(int indexOrdinal) {
    return columnMap[indexOrdinal];
  }

  /**
   * Fills rowVariants by table ordinal from data set values and copies each value into
   * secondaryVariant at the same table ordinal. The array returned is the shared field, so the
   * next call overwrites it.
   */
  final RowVariant[] mapRows(RowVariant[] rowVariant, RowVariant[]
                             secondaryVariant) throws
      DataSetException {
    for (int i = 0; i < rowVariants.length; ++i) {
      rowVariants[i] = scratch;
    }
    for (int i = 0; i < rowVariant.length; ++i) {
      if (columnMap[i] < 0) {
        // A value in an unmapped column cannot be stored, so it raises throwNeedsRestructure.
        if (!rowVariant[i].isUnassignedNull()) {
          ReadRow rr = dataSet;
          Column col = rr.getColumn(i);
          DataStoreException.throwNeedsRestructure(col);
        }
      }
      else {
        rowVariants[columnMap[i]] = rowVariant[i];
        secondaryVariant[columnMap[i]].setVariant(rowVariant[i]);
      }
    }
    return rowVariants;
  }

  /**
   * False only for an identity map whose length equals the table's column count; any flagged entry
   * counts as remapped.
   */
  final boolean isRemapped() {
    if (columnMap.length !=
        ( (ReadRow)table).columnCount()) {
      return true;
    }
    for (int i = 0; i < columnMap.length; ++i) {
      if (columnMap[i] != i) {
        return true;
      }
    }
    return false;
  }

  /**
   * Shifts the entries between from and to by one and puts the moved entry at to; [a,b,c,d] with
   * from 3 and to 1 becomes [a,d,b,c].
   */
  final void moveColumn(int from, int to) throws DataSetException {
    int i = from;
    int value = columnMap[from];
    if (to < i) {
      for (; i > to; --i) {
        columnMap[i] = columnMap[i - 1];
      }
    }
    else {
      for (; to > i; ++i) {
        columnMap[i] = columnMap[i + 1];
      }
    }
    columnMap[i] = value;
  }

  /**
   * The rename runs whenever name is non-null and not the same String object as the table column's
   * name, since the reference test comes first. Compatibility is then rechecked, and CONVERT_FLAG
   * is set or cleared on the entry.
   */
  final void refreshColumn(int from, Column col) throws DataSetException {
    if (columnMap[from] == UNASSIGNED_FLAG) {
      return;
    }
    int ordinal = columnMap[from] & MAX_ORDINAL;
    Column inColumn = ( (ReadRow)table).getColumn(ordinal);
    String name = col.getColumnName();
    String inName = inColumn.getColumnName();
    if (name != null && (name != inName || !name.equalsIgnoreCase(inName))) {
      inColumn.setColumnName(name);
    }
    if (isCompatible(col, inColumn)) {
      columnMap[from] = ordinal;
    }
    else {
      columnMap[from] = CONVERT_FLAG | ordinal;
    }
  }

  /**
   * Data types must match; precision and scale must match only when the new column sets them, a
   * value below 0 counting as unset.
   */
  final static boolean isCompatible(Column newCol, Column oldCol) {
    if (newCol.getDataType() != oldCol.getDataType()) {
      return false;
    }
    if ( (newCol.getPrecision() != oldCol.getPrecision()) &&
        (newCol.getPrecision() > -1)) {
      return false;
    }
    if ( (newCol.getScale() != oldCol.getScale()) && (newCol.getScale() > -1)) {
      return false;
    }
    return true;
  }

  /**
   * Drops the entry at ordinal and moves the later entries down; the table ordinals they hold stay
   * as they were.
   */
  final void removeColumn(int ordinal) throws DataSetException {
    int[] newArray = new int[columnMap.length - 1];
    System.arraycopy(columnMap, 0, newArray, 0, ordinal);
    System.arraycopy(columnMap, ordinal + 1, newArray, ordinal,
                     columnMap.length - ordinal - 1);
    columnMap = newArray;
  }

  /**
   * Appends the entry for a new last data set column, matched by name as in the first constructor.
   */
  final void addColumn(Column col) {
    int[] newArray = new int[columnMap.length + 1];
    System.arraycopy(columnMap, 0, newArray, 0, columnMap.length);
    newArray[columnMap.length] = UNASSIGNED_FLAG;
    Column tableCol = ( (ReadRow)table).hasColumn(col.getColumnName());
    if (tableCol != null) {
      if (!isCompatible(col, tableCol)) {
        newArray[columnMap.length] = CONVERT_FLAG | tableCol.getOrdinal();
      }
      else {
        newArray[columnMap.length] = tableCol.getOrdinal();
      }
    }
    columnMap = newArray;
  }

  int indexOf(int storeIndex) {
    for (int i = 0; i < columnMap.length; ++i) {
      if (columnMap[i] == storeIndex) {
        return i;
      }
      // if we're comparing a CONVERT_FLAG'ed value to a non CONVERT_FLAG'ed value, strip CONVERT_FLAG
      if ( (columnMap[i] & (MAX_ORDINAL)) == storeIndex) {
        return i;
      }
    }
    return -1;
  }

  private final static int[] identityMap(int length) {
    int[] result = new int[length];
    for (int i = 0; i < length; ++i) {
      result[i] = i;
    }
    return result;
  }

  private void initRows() {
    scratch = new RowVariant(0);
    rowVariants = new RowVariant[ ( (ReadRow)table).columnCount()];
  }

  /**
   * The table gets clones of columns, or no columns when columns is null. Each data set column is
   * then matched to a table column by name, with missing names mapped to UNASSIGNED_FLAG and
   * incompatible ones to CONVERT_FLAG.
   */
  StoreTable(StorageDataSet dataSet, Column[] columns) throws DataSetException {
    this.dataSet = dataSet;
    table = new TableDataSet();
    if (columns != null) {
      Column[] dest = new Column[columns.length];
      for (int i = 0; i < dest.length; ++i) {
        dest[i] = (Column)columns[i].clone();
      }
      ( (StorageDataSet)table).setColumns(dest);
    }

    columnMap = new int[ ( (ReadRow)dataSet).getColumnCount()];
    for (int i = 0; i < columnMap.length; ++i) {
      Column dsCol = ( (ReadRow)dataSet).getColumn(i);
      Column tblCol = ( (ReadRow)table).hasColumn(dsCol.getColumnName());
      if (tblCol == null) {
        columnMap[i] = UNASSIGNED_FLAG;
      }
      else if (!isCompatible(dsCol, tblCol)) {
        columnMap[i] = CONVERT_FLAG | tblCol.getOrdinal();
      }
      else {
        columnMap[i] = tblCol.getOrdinal();
      }
    }
    initRows();
  }

  /**
   * Takes columns and columnMap as given, with no matching or checking.
   */
  StoreTable(StorageDataSet dataSet, Column columns[], int[] columnMap) throws
      DataSetException {
    this.table = new TableDataSet();
    ( (StorageDataSet)table).setColumns(columns);
    this.columnMap = columnMap;
    this.dataSet = dataSet;
    initRows();
  }

  /**
   * Table columns are the data set's cloned columns, mapped one to one.
   */
  StoreTable(StorageDataSet dataSet) throws DataSetException {
    table = new TableDataSet();
    this.dataSet = dataSet;
    ( (StorageDataSet)table).setColumns(dataSet.cloneColumns());
    columnMap = identityMap( ( (ReadRow)dataSet).columnCount());
    initRows();
  }
}
