/*
 * Builds rows in which some columns pass straight through from a driver cursor and the rest are
 * computed by a subclass. init maps each output column either to a driver column (a non-negative
 * index) or to a new codec and variant for a calculated value, then sets up this cursor's own row
 * buffer for the calculated columns. calc() runs the subclass's calc(int, Variant) for each
 * calculated column. Unless the layout is fixed-length, it also writes the values one after
 * another into this cursor's row bytes.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Base class for calculated cursors.
 * Calculates the output columns each calc() call with the calc() abstract method.
 */
public abstract class SqlCalcCursor extends Cursor {
  private KeyElement[] groupElements;
  private int calcCount;
  /**
   * Output positions of the calculated columns, in the order init finds them.
   */
  private int[] calcIndexes;
  protected Cursor cursor;
  private boolean fixedLength;

  public void close() throws DataSetException {
    Cursor c = cursor;

    if (c != null)
      c.close();
  }

  CachedRowCursor getSourceCursor() {
    CachedRowCursor ret;

    // The driver is handed over only when it is cached and has exactly as many elements as this
    // cursor.
    if (cursor != null && cursor.isCached() && cursor.elements.length == elements.length) {
      ret = (CachedRowCursor)cursor;
      cursor = null;          // close() no longer closes the returned cursor
    } else
      ret = null;
    return ret;
  }

  public void provideFieldBytes(int offset, int length) {
    // calcCount below elements.length means the driver supplies at least one output column. With 5
    // outputs and 2 calculated, 3 come from the driver.
    if (calcCount < elements.length)
      cursor.provideFieldBytes(offset, length);
    // Calculated values live in this cursor's own buffer.
    if (calcCount > 0)
      super.provideFieldBytes(offset, length);
  }

  protected void getRowOffsets(int length) throws DataSetException {
    if (calcCount < elements.length)
      cursor.getRowOffsets();
  }

  boolean isLazy() {
    return true;
  }

  public void calc() throws DataSetException {
    // Each pass advances the generation, which is then stamped into every calculated codec.
    bumpGeneration();
    int offset = 0;

    for (int c = 0; c < calcCount; ++c) {
      int cdc = calcIndexes[c];
      if (cdc >= 0) {
        RowVariant variant = variants[cdc];
        calc(cdc, variant);
        KeyElement codec = elements[cdc];
        // Records where the value starts in rowBytes. Values of 4 and 6 bytes land at offsets 0
        // and 4. With fixedLength the offset stays 0.
        codec.columnIndex = offset;
        codec.maxSize = generation;
        codec.prefixLength = generation;
        codec.pendingLength = elements.length;
        if (!fixedLength)
          offset += codec.writeValue(rowBytes, offset, variant);
      }
    }
  }

  abstract protected void calc(int cdc, Variant variant) throws DataSetException;

  final int getFixedRowSize() throws DataSetException {
    // Uses the driver's fixed row size only when this cursor has no more elements than the driver.
    // Otherwise it returns -1.
    if (elements != null && cursor != null && cursor.elements != null && elements.length <= cursor.elements.length)
      return cursor.getFixedRowSize();
    return -1;
  }

  public void init(DataStoreConnection connection, Cursor driver, int[] columnIndexes, int calcCount, Column[] outCols, boolean fixedLength) throws DataSetException {
    this.calcCount = calcCount;
    cursor = driver;
    this.fixedLength = fixedLength;

    int elementCount = columnIndexes.length;
    KeyElement[] ibs = new KeyElement[elementCount];
    KeyElement[] calcCodec = new KeyElement[calcCount];
    RowVariant[] variants = new RowVariant [elementCount];
    int calcIndex = 0;
    // calcCount must equal the number of negative entries in columnIndexes, because each such
    // entry takes the next slot of calcIndexes and calcCodec.
    calcIndexes = new int[calcCount];

    for (int cd = 0; cd < elementCount; ++cd) {
      // For columnIndexes {2, -1, 0} with calcCount 1, output 0 reads driver column 2, output 2
      // reads driver column 0, and output 1 is calculated.
      if (columnIndexes[cd] >= 0) {
        variants[cd] = driver.getRowVariant(columnIndexes[cd]);
        ibs[cd] = driver.getKeyElement(columnIndexes[cd]);
      } else {
        calcIndexes[calcIndex++] = cd;
        variants[cd] = new RowVariant(outCols[cd].getDataType());
        calcCodec[calcIndex - 1] = ibs[cd] = StoreFile.createCodec(outCols[cd], false, false, 64, false, false, null, connection.dataStore.getLocale(), null, connection.dataStore.version);
        // Tags the codec with its output position.
        ibs[cd].setTypeCode(cd);
      }
    }

    if (calcCount > 0) {
      if (fixedLength) {
        initialize(0, calcCount, calcCodec, -1, null, rowSize, null, null, null, 4096, 0);
      } else {
        // A variable-length row is sized as the sum of each calculated codec's computeLength.
        int totalSize = 0;
        RecordIndexCursor recordIndex = new RecordIndexCursor();
        StringEncoder stringEncoder = new StringEncoder();
        StringDecoder stringDecoder = new StringDecoder(false);

        for (int c = 0; c < calcCount; ++c)
          totalSize += calcCodec[c].computeLength();
        initialize(totalSize, calcCount, calcCodec, -1, recordIndex, totalSize, null, stringEncoder, stringDecoder, 4096, 0);
        allocateBuffer();
        recordIndex.init(getRowBytes(), 0, new int[1], 1);
      }
      // After initialize, this cursor's elements[c] stands for calculated column c. It replaces
      // the first codec in both the output slot and calcCodec.
      for (int c = 0; c < calcCount; ++c)
        ibs[calcIndexes[c]] = calcCodec[c] = elements[c];
    }

    init(ibs, variants);
    groupElements = calcCodec;
  }
}
