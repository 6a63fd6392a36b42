/*
 * Cursor over a sort's output that remaps column numbers through ordinals, so the value, variant
 * and key element for column c come from position ordinals[c]. Movement and counts are delegated
 * to the source row store, and every move first bumps the cursor generation. Key and equal-row
 * searches, unique column names, spare space and block flushing come from the ColumnLayout.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Cursor views columns by ordinal number
 */
class OrdinalCursor extends Cursor {
  Column[] columns;
  AbstractRowCursor rowStore;
  /**
   * Set on the cursor that delivers a finished sort.
   */
  boolean sortOutput;
  /**
   * Maps a column number to its position in the row; getOrdinals returns it only when sorted
   * ordinals are requested.
   */
  int[] ordinals;
  private ColumnLayout layout;

  public final int[] getOrdinals(boolean sorted, int maxKeys) {
    if (sorted) {
      return ordinals;
    }
    return super.getOrdinals(sorted, maxKeys);
  }

  Column[] getUniqueColumns(boolean sorted) throws DataSetException {
    if (sorted) {
      return super.getUniqueColumns(sorted);
    }
    return makeColumnNamesUnique(layout.getSortColumns());
  }

  /**
   * Finds, from the current position, the next row the layout matches to rowOffset, then moves the
   * row store there.
   */
  final boolean moveToRow(int rowOffset) throws DataSetException {
    bumpGeneration();
    int position = rowStore.getPosition();
    return rowStore.setPosition(layout.findEqualNext(position, rowOffset));
  }

  final boolean moveToKey(byte[] key, int pos, int len) throws
      DataSetException {
    bumpGeneration();
    return rowStore.setPosition(layout.findKey(key, pos, len));
  }

  public int compact() throws DataSetException {
    return layout.getAvailableSpace(rowStore);
  }

  public void close() throws DataSetException {
    layout.flushBlocks();
  }

  /**
   * Loads row offsets, then copies the column values in ordinal order into buf from pos and
   * returns the number of bytes written.
   */
  public int copyRow(byte[] buf, int pos) throws DataSetException {
    int start = pos;
    int elementCount = elements.length;
    getRowOffsets();
    for (int c = 0; c < ordinals.length; c++) {
      pos += copyColumnValue(ordinals[c], buf, pos);
    }
    return (pos - start);
  }

  public Variant getValue(int column) throws DataSetException {
    return super.getValue(ordinals[column]);
  }

  public RowVariant getRowVariant(int column) {
    return variants[ordinals[column]];
  }

  public KeyElement getKeyElement(int column) {
    return elements[ordinals[column]];
  }

  public Column[] getColumns() throws DataSetException {
    return columns;
  }

  public int getRowCount() throws DataSetException {
    return rowStore.getCount();
  }

  public boolean findPosition(int row) throws DataSetException {
    bumpGeneration();
    return rowStore.setPosition(row);
  }

  public int getCurrentPosition() throws DataSetException {
    // A merge cursor has no single position, so asking for it is unsupported.
    if (rowStore.isMerge()) {
      throwUnsupported();
    }
    return rowStore.getPosition();
  }

  public boolean prior() throws DataSetException {
    bumpGeneration();
    return rowStore.movePrior();
  }

  public boolean next() throws DataSetException {
    bumpGeneration();
    return rowStore.moveNext();
  }

  public boolean first() throws DataSetException {
    // Moves only when not already at position 0; otherwise just reports whether any row exists.
    if (rowStore.getPosition() != 0) {
      return findPosition(0);
    }
    return (getRowCount() > 0);
  }

  public boolean hasDuplicates() {
    // Merge cursors always report duplicates; otherwise the layout's flag decides.
    if (rowStore.isMerge() || layout.duplicateFound) {
      return true;
    }
    return false;
  }

  public boolean isMergeCursor() {
    return rowStore.isMerge();
  }

  OrdinalCursor(int type, int tempBlocks, KeyElement[] keys, int caseKeys, AbstractRowCursor srcStore,
                int dupCheck, IndexInfo index, StringEncoder output, StringDecoder input,
                int currentType, int[] sortColumns, Column[] sortCols, ColumnLayout sortLayout) throws
      DataSetException {
    initialize(type, tempBlocks, keys, caseKeys, srcStore, dupCheck, index, output, input, currentType, 0);
    allocateBuffer();
    variants = BaseDataView.createVariants(sortCols);
    this.decoder = new StringDecoder(false);
    this.ordinals = sortColumns;
    this.columns = sortCols;
    this.layout = sortLayout;
    // The variants built from sortCols are replaced by one untyped variant per key element, and
    // each element's typeCode becomes its index.
    variants = new RowVariant[keys.length];
    for (int i = 0; i < variants.length; i++) {
      variants[i] = new RowVariant();
      elements[i].typeCode = i;
    }
    rowStore = srcStore;
  }

}
