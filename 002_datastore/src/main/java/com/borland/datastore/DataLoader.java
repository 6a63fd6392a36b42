package com.borland.datastore;

import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.CalcAggFieldsListener;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatter;
import com.borland.jb.util.EventMulticaster;

import java.util.TooManyListenersException;

/**
 * Copies the rows of a source store into a temporary dataset, converting values and filling
 * calculated and aggregate fields, then replaces the target store with the temporary one.
 * cancelLoad makes copyRows throw before the next row.
 */
class DataLoader implements LoadCancel {
  private EventMulticaster listeners;
  private StoreTable storeInfo;
  private CalcFieldsListener calcListener;
  private CalcAggFieldsListener calcAggListener;
  private DataRow dataRow;
  private VariantFormatter[] formatters;
  private StorageDataSet tempDataSet;
  private boolean calcPresent;
  private boolean[] calcColumnFlags;
  private AggManager aggManager;
  private Variant[] calcValues;
  private RowVariant[] rowBuffer;
  private int columnCount;
  private int[] sourceColumnMap;
  private int[] conversionModes;
  private int[][] conversionTable;
  private boolean ignoreAllTypeMismatches;
  private boolean ignoreAllNarrowings;
  private boolean ignoreAllErrors;
  private int errorCount;
  private boolean cancelled;

  /**
   * Column conversion modes, kept in conversionTable and conversionModes. buildColumnMap reports a
   * narrowing for CONVERT_NOTIFY and a type mismatch for CONVERT_WARN; CONVERT_REPORT and
   * CONVERT_NONE raise no notice there. Unset table entries are 0, which is CONVERT_NONE.
   */
  private static final int CONVERT_REPORT = 4;
  private static final int CONVERT_WARN = 2;
  private static final int CONVERT_NOTIFY = 1;
  private static final int CONVERT_NONE = 0;

  public final void cancelLoad() {
    cancelled = true;
  }

  /**
   * Converts the value in place to the destination column's type. The formatter index is the
   * destination column position.
   */
  private final void convertVariant(int formatter, Column sourceColumn, Column destinationColumn, Variant value)
    throws DataStoreException {
    
    // nothing to do with null
    if (value.isNull()) return;

    // get the target type
    int targetType = destinationColumn.getDataType();

    // convert to string is easy because formatters can convert anything to string
    if (targetType == 16) {
      value.setString(sourceColumn.format(value));
    }
    // string to other types require parsing
    else if (sourceColumn.getDataType() == 16) {
      try {
        // A parse failure is counted and may be reported; a listener can cancel the load here. The
        // value then becomes an unassigned null, so the row is still written.
        formatters[formatter].parse(value.getString(), value);
      }
      catch (Exception e) {
        // log the conversion error
        reportConversionError(destinationColumn, value.getString(), e.getMessage());
        // set value to null
        value.setUnassignedNull();
      }
    }
    else {
      // calculate the target type and convert
      switch (targetType) {
        // Target types not listed leave the value as it is. Targets 12 and 17 always become an
        // unassigned null.
        case 3:
          value.setShort(value.getAsShort());
          break;
        case 4:
          value.setInt(value.getAsInt());
          break;
        case 10:
          value.setBigDecimal(value.getAsBigDecimal());
          break;
        case 5:
          value.setLong(value.getAsLong());
          break;
        case 6:
          value.setFloat(value.getAsFloat());
          break;
        case 7:
          value.setDouble(value.getAsDouble());
          break;
        case 13:
          value.setAsDate(value);
          break;
        case 14:
          value.setAsTime(value);
          break;
        case 15:
          value.setAsTimestamp(value);
          break;
        case 11:
          value.setBoolean(value.getAsBoolean());
          break;
        case 12:
        case 17:
          value.setUnassignedNull();
          break;
      }
    }
  }

  /**
   * Both row initialisers set the same entries. initConversionMatrix then overrides the diagonal
   * and selected pairs.
   */
  private final void initConversionRow(int from) {
    conversionTable[from][10] = CONVERT_WARN;
    conversionTable[from][7] = CONVERT_WARN;
    conversionTable[from][6] = CONVERT_WARN;
    conversionTable[from][5] = CONVERT_WARN;
    conversionTable[from][4] = CONVERT_WARN;
    conversionTable[from][3] = CONVERT_WARN;
    conversionTable[from][12] = CONVERT_NOTIFY;
    conversionTable[from][17] = CONVERT_NOTIFY;
    conversionTable[from][13] = CONVERT_WARN;
    conversionTable[from][14] = CONVERT_WARN;
    conversionTable[from][15] = CONVERT_WARN;
    conversionTable[from][16] = CONVERT_REPORT;
    conversionTable[from][11] = CONVERT_WARN;
  }

  private final void initCopyConversionRow(int from) {
    conversionTable[from][10] = CONVERT_WARN;
    conversionTable[from][7] = CONVERT_WARN;
    conversionTable[from][6] = CONVERT_WARN;
    conversionTable[from][5] = CONVERT_WARN;
    conversionTable[from][4] = CONVERT_WARN;
    conversionTable[from][3] = CONVERT_WARN;
    conversionTable[from][12] = CONVERT_NOTIFY;
    conversionTable[from][17] = CONVERT_NOTIFY;
    conversionTable[from][13] = CONVERT_WARN;
    conversionTable[from][14] = CONVERT_WARN;
    conversionTable[from][15] = CONVERT_WARN;
    conversionTable[from][16] = CONVERT_REPORT;
    conversionTable[from][11] = CONVERT_WARN;
  }

  private final void initConversionMatrix() {
    // Indexed [source type][destination type], so type codes must be below 18. Rows never
    // initialised, such as the string source row, stay all CONVERT_NONE; a string source is parsed
    // in convertVariant regardless.
    conversionTable = new int[18][18];

    // Start with the big decimal
    initCopyConversionRow(10);
    conversionTable[10][10] = CONVERT_NONE;

    // Now do the double
    initCopyConversionRow(7);
    conversionTable[7][7] = CONVERT_NONE;

    // Now do the float
    initCopyConversionRow(6);
    conversionTable[6][6] = CONVERT_NONE;
    // Pairs set to CONVERT_REPORT raise no narrowing or mismatch notice.
    conversionTable[6][7] = CONVERT_REPORT;

    // Now do the long
    initCopyConversionRow(5);
    conversionTable[5][5] = CONVERT_NONE;
    conversionTable[5][10] = CONVERT_REPORT;

    // now do the int
    initCopyConversionRow(4);
    conversionTable[4][4] = CONVERT_NONE;
    conversionTable[4][5] = CONVERT_REPORT;
    conversionTable[4][10] = CONVERT_REPORT;
    conversionTable[4][7] = CONVERT_REPORT;

    // now do the short
    initCopyConversionRow(3);
    conversionTable[3][3] = CONVERT_NONE;
    conversionTable[3][4] = CONVERT_REPORT;
    conversionTable[3][5] = CONVERT_REPORT;
    conversionTable[3][10] = CONVERT_REPORT;
    conversionTable[3][6] = CONVERT_REPORT;
    conversionTable[3][7] = CONVERT_REPORT;

    // now do the boolean
    initCopyConversionRow(11);
    conversionTable[11][11] = CONVERT_NONE;
    conversionTable[11][4] = CONVERT_REPORT;
    conversionTable[11][5] = CONVERT_REPORT;
    conversionTable[11][10] = CONVERT_REPORT;
    conversionTable[11][3] = CONVERT_REPORT;
    conversionTable[11][6] = CONVERT_REPORT;
    conversionTable[11][7] = CONVERT_REPORT;

    // now do the TIME
    initConversionRow(14);
    conversionTable[14][14] = CONVERT_NONE;

    // now do the DATE
    initConversionRow(13);
    conversionTable[13][13] = CONVERT_NONE;

    // now do the TIMESTAMP
    initConversionRow(15);
    conversionTable[15][15] = CONVERT_NONE;

    // big decimal to string
    conversionTable[10][16] = CONVERT_REPORT;
  }

  /**
   * Sends one summary only when conversion errors occurred. A cancel on it aborts the load.
   */
  private final void reportProgress() throws DataStoreException {
    if (listeners == null) return;
    if (errorCount > 0) {
      String msg = Res.messages.format(35, Integer.toString(errorCount));

      ResponseEvent ev = new ResponseEvent(this, 4, msg);
      listeners.dispatch(ev);

      // check for cancellation on the notification
      if (ev.isCancel()) DataStoreException.throwRestructureParse(msg);
    }
  }

  /**
   * The count grows even when nobody listens or errors are ignored, so the summary in
   * reportProgress covers every failed value.
   */
  private final void reportConversionError(Column col, String value, String errMsg) throws DataStoreException {
    // update the error count
    errorCount++;

    if (listeners == null || ignoreAllErrors) return;

    String msg = Res.messages.format(34, value, col.getColumnName(), errMsg);

    ResponseEvent ev = new ResponseEvent(this, 3, msg);
    listeners.dispatch(ev);

    // check for cancellation on the notification
    if (ev.isCancel()) DataStoreException.throwRestructureParse(msg);
    // Ignore-all takes effect only when the listener did not cancel. It silences later error
    // notices, but they are still counted.
    if (ev.isIgnoreAll()) ignoreAllErrors = true;
  }

  private final void reportTypeMismatch(Column sourceCol, Column destCol) throws DataStoreException {
    if (listeners == null || ignoreAllTypeMismatches) return;

    String msg = Res.messages.format(33, destCol.getColumnName(),
        Variant.typeName(sourceCol.getDataType()), Variant.typeName(destCol.getDataType()));

    ResponseEvent ev = new ResponseEvent(this, 2, msg);
    listeners.dispatch(ev);

    // check for cancellation on the notification
    if (ev.isCancel()) DataStoreException.throwRestructurePrecision(msg);
    if (ev.isIgnoreAll()) ignoreAllTypeMismatches = true;
  }

  private final void reportNarrowing(Column sourceCol, Column destCol) throws DataStoreException {
    if (listeners == null || ignoreAllNarrowings) return;

    String msg = Res.messages.format(32, destCol.getColumnName(),
        Variant.typeName(sourceCol.getDataType()), Variant.typeName(destCol.getDataType()));

    ResponseEvent ev = new ResponseEvent(this, 1, msg);
    listeners.dispatch(ev);

    // check for cancellation on the notification
    if (ev.isCancel()) DataStoreException.throwRestructureDataLoss(msg);
    if (ev.isIgnoreAll()) ignoreAllNarrowings = true;
  }

  /**
   * True only when neither column has calc type 2 or 3.
   */
  private final boolean canCopyDirectly(Column sourceCol, Column destCol) {
    return (sourceCol.getCalcType() != 2 && sourceCol.getCalcType() != 3 &&
        destCol.getCalcType() != 2 && destCol.getCalcType() != 3);
  }

  private final boolean needsCalcConversion(Column sourceCol, Column destCol) {
    return (sourceCol.getCalcType() == 2 || sourceCol.getCalcType() == 3 ||
        destCol.getCalcType() == 2 || destCol.getCalcType() == 3);
  }

  /**
   * Only a big decimal column with calc type 0 on both sides and equal precision and scale returns
   * false. Every other same-type pair counts as needing conversion.
   */
  private final boolean isConversionNeeded(Column sourceCol, Column destCol) {
    // if the data type are different, then there is a conversion to take place
    if (sourceCol.getDataType() != destCol.getDataType()) return true;

    // if the source value is calculated (or destination), then there is also a conversion
    if (sourceCol.getCalcType() != 0 || sourceCol.getCalcType() != destCol.getCalcType()) return true;

    switch (sourceCol.getDataType()) {
      case 10:
        // a big decimal needs a conversion only if the precision or scale differs
        return sourceCol.getPrecision() != destCol.getPrecision() || sourceCol.getScale() != destCol.getScale();
      default:
        return true;
    }
  }

  private final boolean buildColumnMap(DataStoreConnection connection, StorageDataSet srcSet, StorageDataSet destSet, int[] sourceMap)
    throws DataSetException {

    boolean requiresConversion = false;

    // allocate the mode flag table
    conversionModes = new int[sourceMap.length];

    for (int column = 0; column < sourceMap.length; column++) {

      // only columns flagged for conversion are examined
      int sourceColumn = sourceMap[column];
      // Non-negative map entries are direct copies, and -1073741824 marks a skipped column. Any
      // other negative entry carries the source index in its low 31 bits; for example 0x80000003
      // means source column 3.
      if (sourceColumn >= 0 || sourceColumn == -1073741824) continue;

      // get the source column
      Column sourceCol = srcSet.getColumn(sourceColumn & 0x7FFFFFFF);

      // get the destination column
      Column destCol = destSet.getColumn(column);

      // skip to next column if no conversion needed
      if (!isConversionNeeded(sourceCol, destCol)) continue;

      // allocate the conversion table if not done already
      if (conversionTable == null) initConversionMatrix();

      // indicate that a conversion is needed
      requiresConversion = true;

      // allocate a formatter vector if none currently exists
      if (formatters == null) formatters = new VariantFormatter[sourceMap.length];

      // check if the source or destination columns have calculated values
      if (needsCalcConversion(sourceCol, destCol)) {
        // if this is a simple data type, just copy the contents
        if (canCopyDirectly(sourceCol, destCol)) conversionModes[column] = CONVERT_NOTIFY;
          // if not, set to no conversion
        else conversionModes[column] = CONVERT_NONE;
      }
      else {
        // get the conversion flag for this source/destination value pair
        conversionModes[column] = conversionTable[sourceCol.getDataType()][destCol.getDataType()];
      }

      // notify on narrowings and mismatches
      switch (conversionModes[column]) {
        case CONVERT_NOTIFY:
          reportNarrowing(sourceCol, destCol);
          break;
        case CONVERT_WARN:
          reportTypeMismatch(sourceCol, destCol);
          break;
      }

      // get the formatter
      if (sourceCol.getDataType() == 16) {
        // The formatter always comes from the destination column. convertVariant uses it only to
        // parse a string source.
        formatters[column] = destCol.getExportFormatter();
      }
      else if (destCol.getDataType() == 16) {
        formatters[column] = destCol.getExportFormatter();
      }
    }
    return requiresConversion;
  }

  /**
   * Copies index entries from the loader view's store into the temp view's store. Field 1 holds a
   * column position and is renumbered from source to target position. Entries for converted
   * columns are dropped, because their map entry has the high bit set.
   */
  private final void remapIndexes(StoreTable storeInfo, CachedRowCursor loader, CachedRowCursor tempCursor)
    throws DataSetException {

    DataViewBase tempView = tempCursor.reader;
    DataViewBase loadCursor = loader.reader;

    if (tempView != null && loadCursor != null) {
      int c, i;
      Variant v = new Variant();
      RowCursor rows, rs1;
      CachedRowCursor tempState, loadState;

      rs1 = tempView.getStore();
      rows = loadCursor.getStore();
      tempState = rows.getKeyCursor();
      loadState = rs1.getKeyCursor();

      // get the prefix count
      int fixedCount = loader.getColumnOffset();
      // Slots below fixedCount are never assigned and stay 0.
      int[] temp = new int[fixedCount + ((ReadRow) storeInfo.table).getColumnCount()];

      // map the index
      for (c = 0; c < temp.length - fixedCount; c++) {
        i = storeInfo.indexOf(c);
        if (i > -1 && (storeInfo.columnMap[i] & 0x80000000) != 0) {
          i = -1;
        }
        temp[c + fixedCount] = i;
      }

      // iterate throught the rows and their rowIds
      c = rows.getSize();
      if (c > 0) {
        tempState.findPosition(0);
        // writeRow is told to initialise only when the destination index store starts empty.
        boolean initialize = rs1.getSize() == 0;

        for (int r = 0; r < c; r++) {
          tempState.readValue(1, v);
          i = v.getShort();
          if (i > -1) {
            if (temp[i] != -1) {
              loadState.copyRowFrom(tempState, true);
              int newIndex = temp[i];
              if (newIndex > -1 && newIndex + fixedCount != i) {
                v.setShort((short) (newIndex + fixedCount));
                loadState.setVariant(1, v);
              }
              rs1.beginRowAdd(loadState, initialize);
            }
          }
          tempState.next();
        }
      }
    }
  }

  /**
   * One RowVariant per column, typed by that column's data type.
   */
  static RowVariant[] createRowVariants(StorageDataSet ds) throws DataSetException {
    RowVariant[] vars = new RowVariant[((ReadRow) ds).getColumnCount()];
    for (int c = 0; c < vars.length; c++) {
      vars[c] = new RowVariant(((ReadRow) ds).getColumn(c).getDataType());
    }
    return vars;
  }

  private static boolean hasColumns(ReadRow ds, String[] names) {
    for (int i = 0; i < names.length; i++) {
      if (ds.hasColumn(names[i]) == null) return false;
    }
    return true;
  }

  private final void copyRows(StoreDataSet loader, Column[] srcCols, StoreDataSet tempLoader, Column[] destCols, boolean calcColumns)
    throws DataSetException {

    boolean initialize = calcColumns;

    RowCursor srcRows = ((BaseDataView) loader).rows;
    CachedRowCursor srcCursor = ((BaseDataView) loader).cursor;
    RowBuffer rowIndex = ((Cursor) srcCursor).buffer;

    RowCursor destRows = ((BaseDataView) tempLoader).rows;
    LogCursor router = ((TxOperation) destRows).txLog == null ? null : ((TxOperation) destRows).txLog.txLog;
    CachedRowCursor destCursor = ((BaseDataView) tempLoader).cursor;

    RecordAppender insertor = new RecordAppender();
    insertor.open(destRows, destRows.getEndIndex());

    if (calcColumns) {
      destCursor.preserveKey = true;
    }

    int c;
    int changeCount;
    long currentKey;

    changeCount = 0;
    c = srcRows.getSize();

    srcCursor.findPosition(0);

    // A store reporting no size but yielding a row is treated as holding one row.
    if (c < 1 && srcCursor.next()) {
      srcCursor.findPosition(0);
      c = 1;
    }

    boolean isKeyed = tempLoader instanceof StoreDataSet;
    Variant v = new Variant();
    boolean isAggregated = aggManager != null || calcValues != null;
    // The router is flushed only when aggregates or calculated fields are present.
    if (!isAggregated) router = null;
    if (c > 0) {
      while (true) {
        if (cancelled) {
          DataStoreException.throwCanceled();
        }

        srcCursor.getRowOffsets();
        insertor.selectBuffer();
        byte[] data = insertor.activeBuffer;
        int offs = insertor.activeOffset;
        if (isKeyed) {
          offs += srcCursor.copyKey(data, offs);
        }
        if (initialize) {
          // When the destination is initialised, it keeps the source row key.
          destCursor.sourceKey = srcCursor.readRowKey(0);
        }
        if (calcColumnFlags != null) {

          // fill the data row with the converted and copied source values
          for (int col = 0; col < columnCount; col++) {
            if (sourceColumnMap[col] < 0) {
              if (sourceColumnMap[col] == -1073741824) continue;
              int sourceColumn = sourceColumnMap[col] & 0x7FFFFFFF;
              srcCursor.readValue(sourceColumn, v);
              convertVariant(col, srcCols[sourceColumn], destCols[col], v);
              dataRow.setVariant(col, v);
            }
            else if (calcPresent) {
              srcCursor.readValue(sourceColumnMap[col], v);
              dataRow.setVariant(col, v);
            }
          }

          // calc values
          if (calcValues != null) MatrixData.calcFields(tempDataSet, dataRow);

          // aggregate values
          if (aggManager != null) aggManager.add(dataRow, destCursor.sourceKey);
        }

        // copy the row data
        for (int col = 0; col < columnCount; col++) {

          // Every eighth column from 8 on records its offset within the row. For example, column 8
          // goes to groupOffsets[1] and column 16 to groupOffsets[2].
          if (col > 7 && (col & 7) == 0) ((Cursor) destCursor).groupOffsets[col >> 3] = offs - insertor.activeOffset;

          // check for a skippable column
          int sourceIndex = sourceColumnMap[col];

          // check for a calculated column
          if (calcColumnFlags != null && calcColumnFlags[col]) {
            offs += destCursor.readColumn(col, data, offs, calcValues[col]);
          }
          // check if the column has a data conversion
          else if (sourceIndex < 0) {
            if (sourceIndex == -1073741824) {
              // A skipped column takes a single byte, -128.
              data[offs++] = -128;
            }
            else {
              // get the source column
              int sourceColumn = sourceIndex & 0x7FFFFFFF;
              srcCursor.readValue(sourceColumn, v);
              convertVariant(col, srcCols[sourceColumn], destCols[col], v);
              offs += destCursor.readColumn(col, data, offs, v);
            }
          }
          else {
            // copy the raw data from one row to another...
            KeyElement srcElement = srcCursor.getKeyElement(sourceIndex);
            int size = srcElement.selectColumn(srcElement.columnIndex);
            // When the row bytes start with 12 and the element finds a key there, the value is
            // read through the cursor instead of copied raw. The first such row turns on key
            // preservation for the rest of this copy.
            if ((rowIndex.data[rowIndex.offset] == 12) && srcElement.isNullAt(rowIndex.data, rowIndex.offset)) {
              if (!initialize) {
                initialize = true;
                destCursor.preserveKey = true;
                destCursor.sourceKey = srcCursor.readRowKey(0);
              }
              srcCursor.readValue(sourceIndex, v);
              offs += destCursor.readColumn(col, data, offs, v);
            }
            else {
              // A raw byte copy is only valid because non-negative map entries have no conversion.
              System.arraycopy(rowIndex.data, rowIndex.offset, data, offs, size);
              offs += size;
            }
          }
        }

        // Rows of keyed stores with more than 7 columns get the trailer that matches the group
        // offsets written above.
        if (isKeyed && columnCount > 7) {
          offs = destCursor.writeGroupOffsets(data, offs);
        }

        // Commits the row's length; offs must already be past the last byte written.
        insertor.reserveSpace(offs - insertor.activeOffset);

        if (router != null) {
          router.flushIfFull();
        }

        // after the counted rows, go on only while the row keys keep increasing
        if (++changeCount >= c) {
          currentKey = srcCursor.readRowKey(0);
          if (srcCursor.next() && srcCursor.readRowKey(0) > currentKey) {
            continue;
          }
          break;
        }
        if (!srcCursor.next()) {
          break;
        }
      }
    }
    // Commits before flushing the block and remapping indexes.
    destRows.writeKey(srcRows.getStorageValue());

    // clear the load cursor info
    destCursor.preserveKey = false;

    // flush the current block
    insertor.flushBlock();

    // remap the index columns!
    remapIndexes(storeInfo, srcCursor, destCursor);
  }

  /**
   * Load the data specified
   *
   * @param ds The dataset to be opened
   * @param loader The locate factory to copy the rows from
   * @param storeInfo The store table definition
   * @param calcs The calc field listener for the dataset
   * @param aggs The agg calc field listener for the dataset
   * @throws DataSetException
   */
  final void loadData(StorageDataSet ds, StoreDataSet loader, StoreTable storeInfo, CalcFieldsListener calcs, CalcAggFieldsListener aggs)
    throws DataSetException {

    RowCursor sourceRows;
    RowCursor changeRows;
    RowCursor delChangeRows;

    sourceRows = changeRows = delChangeRows = null;

    if (storeInfo == null) {
      storeInfo = new StoreTable(ds);
    }
    this.storeInfo = storeInfo;
    this.calcListener = calcs;
    this.calcAggListener = aggs;

    // copy the name of the store for convenience
    String storeName = storeInfo.dataSet.getStoreName();
    // The timestamp suffix keeps the temporary name distinct from the target name and from loads
    // started in another millisecond.
    String tempName = storeName + ":temp:" + System.currentTimeMillis();
    // Stays true unless the whole copy completes. The finally block then either swaps the stores
    // in or releases the partial temp rows, and any exception still propagates.
    boolean abort = true;

    // get the source store
    DataStoreConnection conn = (DataStoreConnection) storeInfo.dataSet.getStore();

    // get the source column map and column count
    sourceColumnMap = storeInfo.columnMap;
    columnCount = sourceColumnMap.length;

    // remember listeners
    listeners = conn.dataStore.getListeners();

    // analyze the map and build the conversion matrix and formatters to use in transfering values
    boolean requiresConversion = buildColumnMap(conn, storeInfo.table, storeInfo.dataSet, sourceColumnMap);

    // create the temporary dataset
    tempDataSet = new TableDataSet();

    // init the initial flags for the load
    aggManager = null;

    try {
      // synchronize the copy on the source
      synchronized (((DataSet) storeInfo.table).getStorageDataSet()) {

        // propagate the table name
        tempDataSet.setTableName(ds.getTableName());

        // use the temporary store name
        tempDataSet.setStoreName(tempName);

        // propagate the columns
        tempDataSet.setColumns(ds.cloneColumns());

        // propagate the calc listener
        if (calcs != null) {
          try {
            tempDataSet.addCalcFieldsListener(calcs);
          }
          catch (TooManyListenersException tmle) { }
        }

        // set the store
        tempDataSet.setStore(conn);

        try {
          if (storeInfo.dataSet.getCalcAggFieldsListener() != null) {
            tempDataSet.addCalcAggFieldsListener(storeInfo.dataSet.getCalcAggFieldsListener());
          }
        }
        catch (TooManyListenersException tmle) { }

        // open the dataset
        ((DataSet) tempDataSet).open();

        // create a locate factory for the temp dataset
        StoreDataSet temp = StoreDataSet.fromSet(tempDataSet);

        // set the loader data and callback
        ((IndexData) temp).setLoadCancel(tempDataSet, this);

        // build a row of variants for the source columns
        rowBuffer = createRowVariants(storeInfo.table);

        dataRow = null;

        // check if this table has calculated fields or aggregates fields
        boolean loadCalcColumns = false;

        // map the source columns to the temp dataset
        Column[] sourceColumns = ((ReadRow) storeInfo.table).getColumns();
        Column[] destColumns = ((ReadRow) tempDataSet).getColumns();

        // get all of the aggregates and/or calculated fields
        aggManager = MatrixData.getAggManager(tempDataSet);
        calcValues = MatrixData.getCalcFieldsValues(tempDataSet);

        // check if there are any aggregates
        if (aggManager != null || calcValues != null) {
          calcPresent = true;
          if (aggManager != null) aggManager.setLoading(true);
        }

        // check if this is a simple copy
        if (calcPresent || requiresConversion) {
          loadCalcColumns = true;

          if (calcPresent) {
            dataRow = new DataRow(tempDataSet);

            // build the column map for the calculated columns
            calcColumnFlags = new boolean[storeInfo.columnMap.length];
            for (int c = 0; c < columnCount; c++) {
              // Columns of calc type 1 are written from calcValues instead of the source.
              calcColumnFlags[c] = destColumns[c].getCalcType() == 1;
            }
          }
        }

        // update the temp dataset
        changeRows = ((BaseDataView) temp).rows;
        copyRows(loader, sourceColumns, temp, destColumns, loadCalcColumns);

        // copy the additional stores if the dataset is resolvable
        if (ds.isResolvable()) {
          // The extra stores are copied only for a resolvable dataset, and only when the directory
          // already holds them.
          if (conn.session.checkStream(conn, storeName, -16382)) {
            temp = StoreDataSet.fromSet(tempDataSet).getDeleteStore();
            delChangeRows = ((BaseDataView) temp).rows;
            copyRows(StoreDataSet.fromSet(ds).getDeleteStore(), sourceColumns, temp, destColumns, loadCalcColumns);
          }

          if (ds.isResolvable() && conn.session.checkStream(conn, storeName, -16380)) {
            temp = StoreDataSet.fromSet(tempDataSet).getUpdateStore();
            sourceRows = ((BaseDataView) temp).rows;
            copyRows(StoreDataSet.fromSet(ds).getUpdateStore(), sourceColumns, temp, destColumns, loadCalcColumns);
          }
        }

        reportProgress();

        // the temp dataset gets the sort indexes of the source, as the delete below drops them;
        // an index on a dropped column goes with it
        DirectIndex[] indexes = loader.getIndices();
        for (int i = 0; indexes != null && i < indexes.length; i++) {
          if (indexes[i].getSort() != null && indexes[i].hasRowFilterListener(null)
              && hasColumns(tempDataSet, indexes[i].getSort().getKeys())) {
            tempDataSet.setSort(indexes[i].getSort());
          }
        }
        abort = false;
      } // sync (ds)
    }
    finally {
      // The order matters. Inserted-row state is saved and the old stores dropped and removed
      // before the temp store takes the target name.
      if (!abort) {
        // close the temp dataset
        tempDataSet.close();

        if (aggManager != null) aggManager.setLoading(false);

        MatrixData accessor = MatrixData.getData(ds);

        // save the state of inserted rows
        if (accessor.getInsertedRowCount() > 0) {
          SortedIndex src = (SortedIndex) loader.getInsertIndex();
          conn.session.renameStream(conn, ds.getStoreName(), src.rowStore.currentRow, -16381, tempName);
        }

        // drop the old stores of the dataset
        conn.session.getMatrix(ds, 1, 8, false, true);

        // delete the current embedded store
        conn.session.deleteStore(conn, storeInfo.dataSet.getStorageDataSet().getStoreName());

        // rename the temp store
        conn.getStoreInternals().rename(tempName, storeInfo.dataSet.getStoreName());

        tempDataSet.close();
      }
      else {
        // release the rows of the temp stores
        if (changeRows != null) {
          conn.session.writeResult(conn, tempName, changeRows);
          changeRows.closeRow();
        }

        if (delChangeRows != null) {
          conn.session.writeResult(conn, tempName, delChangeRows);
          delChangeRows.closeRow();
        }

        if (sourceRows != null) {
          conn.session.writeResult(conn, tempName, sourceRows);
          sourceRows.closeRow();
        }

        if (aggManager != null) aggManager.setLoading(false);

        // close the temp dataset
        tempDataSet.close();
      }
    }
  }
}
