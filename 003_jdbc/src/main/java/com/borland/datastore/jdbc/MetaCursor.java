/*
 * Produces JDBC-style metadata result sets (tables, columns, primary keys, indexes, type info,
 * pseudo columns and table types) as a calculated cursor over a data store. The kind given to the
 * constructor picks the output layout that getColumns builds, the filters and, for kinds up to
 * INDEXES, a DataSetView over the connection's directory. next and first drive addRow, which steps
 * through directory rows and through the columns of each parsed table or index, and calls calc()
 * once a row is accepted. calc(dataIndex, v) then fills each output column from the state addRow
 * left behind: tableName, columns, position, dataType and streamProperties. The remaining kinds
 * are fixed tables, stepped by position up to rowLimit.
 */
package com.borland.datastore.jdbc;

public class MetaCursor
    extends com.borland.datastore.SqlCalcCursor {
  /**
   * Set only for PRIMARY_KEYS; together with uniqueOnly it makes addRow skip any index that is not
   * both primary and unique.
   */
  private boolean primaryOnly;
  private boolean uniqueOnly;
  /**
   * Counts the unnamed indexes met so far; addRow increments it before the first row of each one,
   * so the first unnamed index is reported as <UNNAMED>[1].
   */
  private int unnamedIndexCount;
  /**
   * Data type of the current column, read in addRow for COLUMNS; it drives the type name, JDBC
   * type, length, scale and radix that calc writes.
   */
  private int dataType;
  private int reserved;
  /**
   * Row index inside the current columns array, or inside the fixed table for kinds above INDEXES;
   * -1 means before the first row, because addRow pre-increments it.
   */
  private int position;
  /**
   * Row count of the fixed tables: 13 for TYPE_INFO, and 1 for PSEUDO_COLUMNS and TABLE_TYPES.
   */
  private int rowLimit;
  /**
   * Columns of the table or index being reported; null means addRow must take a fresh directory
   * row before it can report more.
   */
  private com.borland.dx.dataset.Column[] columns;
  private com.borland.datastore.StreamProperties streamProperties;
  private com.borland.datastore.PatternMatch columnPattern;
  private com.borland.datastore.PatternMatch tablePattern;
  private String columnNamePattern;
  /**
   * Name of the directory entry being reported; calc writes it into output column 2 for every kind
   * up to INDEXES.
   */
  private String tableName;
  private com.borland.dx.dataset.Column[] resultColumns;
  /**
   * Open only for kinds up to INDEXES; its current row is a directory entry whose shorts 0 and 3
   * and strings 2 and 5 addRow reads.
   */
  private com.borland.dx.dataset.DataSetView dataView;
  private com.borland.datastore.DataStoreConnection connection;
  private int kind;

  /**
   * The four arrays below are parallel, with one entry per TYPE_INFO row, indexed by position;
   * rowLimit is typeNames.length, so all four must keep 13 entries in the same order.
   */
  private static final String[] typeNames = {
      "BOOLEAN",
      "LONG",
      "INPUTSTREAM",
      "NUMERIC",
      "INTEGER",
      "SMALLINT",
      "FLOAT",
      "DOUBLE",
      "VARCHAR",
      "DATE",
      "TIME",
      "TIMESTAMP",
      "OBJECT"
  };

  private static final short[] sqlTypes = {
      java.sql.Types.BIT,
      java.sql.Types.BIGINT,
      java.sql.Types.BINARY,
      java.sql.Types.NUMERIC,
      java.sql.Types.INTEGER,
      java.sql.Types.SMALLINT,
      java.sql.Types.REAL,
      java.sql.Types.DOUBLE,
      java.sql.Types.VARCHAR,
      java.sql.Types.DATE,
      java.sql.Types.TIME,
      java.sql.Types.TIMESTAMP,
      java.sql.Types.OTHER
  };
  private static final int[] typePrecisions = {
      1,
      19,
      Integer.MAX_VALUE,
      72,
      10,
      5,
      7,
      15,
      Integer.MAX_VALUE,
      10,
      10,
      19,
      Integer.MAX_VALUE
  };
  private static final String[] createParams = {
      null,
      null,
      null,
      "precision, scale",
      null,
      null,
      null,
      null,
      "precision, maxInline",
      null,
      null,
      null,
      "java_class"
  };
  /**
   * The order of these codes matters: kinds up to INDEXES read the directory and carry the table
   * name in column 2, and next and first branch on kind <= INDEXES and kind >= COLUMNS.
   */
  final static int TABLE_TYPES = 6;

  final static int PSEUDO_COLUMNS = 5;
  final static int TYPE_INFO = 4;
  final static int INDEXES = 3;
  final static int PRIMARY_KEYS = 2;
  final static int COLUMNS = 1;
  final static int TABLES = 0;

  /**
   * Tests the current position: positions 0 and 3 (BOOLEAN and NUMERIC) give false, so calc
   * reports SEARCHABLE 0 for them and 3 for every other type.
   */
  private final boolean isSearchable(int p) {
    return (position != 0 && position != 3);
  }

  /**
   * True for typeNames indices 2 and 4 to 8; for these rows calc writes 0 into UNSIGNED_ATTRIBUTE
   * and AUTO_INCREMENT, and the other rows stay null.
   */
  private final boolean isNumericType(int p) {
    return (position == 2 || (position >= 4 && position <= 8));
  }

  /**
   * Fills INDEX_NAME; an index stored without a name gets a label numbered by unnamedIndexCount,
   * so the third unnamed index met reads <UNNAMED>[3].
   */
  private final void putIndexName(com.borland.dx.dataset.Variant v) {
    String name = streamProperties.getIndexName();
    if (name == null) {
      name = new StringBuffer("<UNNAMED>[").append(unnamedIndexCount).append(
          "]").toString();
    }
    v.setString(name);
  }

  /**
   * Fills the PRECISION column of a COLUMNS row: fixed byte sizes for the numeric and boolean
   * types, and the column precision for BIGDECIMAL and STRING. Other types leave 0, so v keeps the
   * null that calc set first.
   */
  private final void putBufferLength(com.borland.dx.dataset.Variant v) {
    int bufferLength = 0;
    switch (dataType) {
      case com.borland.dx.dataset.Variant.BYTE:
        bufferLength = 1;
        break;
      case com.borland.dx.dataset.Variant.SHORT:
        bufferLength = 2;
        break;
      case com.borland.dx.dataset.Variant.INT:
        bufferLength = 4;
        break;
      case com.borland.dx.dataset.Variant.LONG:
        bufferLength = 8;
        break;
      case com.borland.dx.dataset.Variant.FLOAT:
        bufferLength = 4;
        break;
      case com.borland.dx.dataset.Variant.DOUBLE:
        bufferLength = 8;
        break;
      case com.borland.dx.dataset.Variant.BOOLEAN:
        bufferLength = 4;
        break;
      case com.borland.dx.dataset.Variant.BIGDECIMAL:
      case com.borland.dx.dataset.Variant.STRING:
        bufferLength = columns[position].getPrecision();
        break;
    }
    if (bufferLength > 0) {
      v.setInt(bufferLength);
    }
  }

  void prepareScan() throws com.borland.dx.dataset.DataSetException {}

  void finishScan() throws com.borland.dx.dataset.DataSetException {}

  void openScan() {}

  void releaseScan() {}

  /**
   * Maps the current dataType to the name shown in TYPE_NAME; any type not listed becomes OBJECT.
   */
  private final String getTypeName() {
    switch (dataType) {
      case com.borland.dx.dataset.Variant.BYTE:
        return "TINYINT";
      case com.borland.dx.dataset.Variant.SHORT:
        return "SMALLINT";
      case com.borland.dx.dataset.Variant.INT:
        return "INTEGER";
      case com.borland.dx.dataset.Variant.LONG:
        return "BIGINT";
      case com.borland.dx.dataset.Variant.FLOAT:
        return "FLOAT";
      case com.borland.dx.dataset.Variant.DOUBLE:
        return "DOUBLE PRECISION";
      case com.borland.dx.dataset.Variant.DATE:
        return "DATE";
      case com.borland.dx.dataset.Variant.TIME:
        return "TIME";
      case com.borland.dx.dataset.Variant.TIMESTAMP:
        return "TIMESTAMP";
      case com.borland.dx.dataset.Variant.BIGDECIMAL:
        return "NUMERIC";
      case com.borland.dx.dataset.Variant.BOOLEAN:
        return "BOOLEAN";
      case com.borland.dx.dataset.Variant.STRING:
        return "VARCHAR";
      case com.borland.dx.dataset.Variant.INPUTSTREAM:
        return "BINARY";
    }
    return "OBJECT";
  }

  /**
   * Only the directory view needs closing, and it exists only for kinds up to INDEXES.
   */
  public void close() throws com.borland.dx.dataset.DataSetException {
    if (dataView != null) {
      dataView.close();
    }
  }

  /**
   * Built once and cached; the constructor calls this before init so that resultColumns is ready.
   * Each layout's column count must match the expressionCount the constructor picks for the same
   * kind (5, 12, 6, 13, 15, 8 and 1).
   */
  public com.borland.dx.dataset.Column[] getColumns() throws
      com.borland.dx.dataset.DataSetException {
    if (resultColumns == null) {
      switch (kind) {
        case TABLES:
          resultColumns = new com.borland.dx.dataset.Column[5];
          addColumn(0, "CATALOG", com.borland.dx.dataset.Variant.STRING);
          addColumn(1, "SCHEMA", com.borland.dx.dataset.Variant.STRING);
          addColumn(2, "TABLE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(3, "TABLE_TYPE", com.borland.dx.dataset.Variant.STRING);
          addColumn(4, "REMARKS", com.borland.dx.dataset.Variant.STRING);
          break;

        case COLUMNS:
          resultColumns = new com.borland.dx.dataset.Column[12];
          addColumn(0, "CATALOG", com.borland.dx.dataset.Variant.STRING);
          addColumn(1, "SCHEMA", com.borland.dx.dataset.Variant.STRING);
          addColumn(2, "TABLE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(3, "COLUMN_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(4, "DATA_TYPE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(5, "TYPE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(6, "PRECISION", com.borland.dx.dataset.Variant.INT);
          addColumn(7, "LENGTH", com.borland.dx.dataset.Variant.INT);
          addColumn(8, "SCALE", com.borland.dx.dataset.Variant.INT);
          addColumn(9, "RADIX", com.borland.dx.dataset.Variant.INT);
          addColumn(10, "NULLABLE", com.borland.dx.dataset.Variant.INT);
          addColumn(11, "REMARKS", com.borland.dx.dataset.Variant.STRING);
          break;

        case PRIMARY_KEYS:
          resultColumns = new com.borland.dx.dataset.Column[6];
          addColumn(0, "CATALOG", com.borland.dx.dataset.Variant.STRING);
          addColumn(1, "SCHEMA", com.borland.dx.dataset.Variant.STRING);
          addColumn(2, "TABLE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(3, "COLUMN_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(4, "KEY_SEQ", com.borland.dx.dataset.Variant.SHORT);
          addColumn(5, "PK_NAME", com.borland.dx.dataset.Variant.STRING);
          break;

        case INDEXES:
          resultColumns = new com.borland.dx.dataset.Column[13];
          addColumn(0, "CATALOG", com.borland.dx.dataset.Variant.STRING);
          addColumn(1, "SCHEMA", com.borland.dx.dataset.Variant.STRING);
          addColumn(2, "TABLE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(3, "NON_UNIQUE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(4, "INDEX_QUALIFIER", com.borland.dx.dataset.Variant.STRING);
          addColumn(5, "INDEX_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(6, "TYPE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(7, "SEQ_IN_INDEX", com.borland.dx.dataset.Variant.SHORT);
          addColumn(8, "COLUMN_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(9, "ASC_OR_DESC", com.borland.dx.dataset.Variant.STRING);
          addColumn(10, "CARDINALITY", com.borland.dx.dataset.Variant.INT);
          addColumn(11, "PAGES", com.borland.dx.dataset.Variant.INT);
          addColumn(12, "FILTER_CONDITION", com.borland.dx.dataset.Variant.INT);
          break;

        case TYPE_INFO:
          resultColumns = new com.borland.dx.dataset.Column[15];
          addColumn(0, "TYPE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(1, "DATA_TYPE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(2, "PRECISION", com.borland.dx.dataset.Variant.INT);
          addColumn(3, "LITERAL_PREFIX", com.borland.dx.dataset.Variant.STRING);
          addColumn(4, "LITERAL_SUFFIX", com.borland.dx.dataset.Variant.STRING);
          addColumn(5, "CREATE_PARAMS", com.borland.dx.dataset.Variant.STRING);
          addColumn(6, "NULLABLE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(7, "CASE_SENSITIVE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(8, "SEARCHABLE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(9, "UNSIGNED_ATTRIBUTE", com.borland.dx.dataset.Variant.
                    SHORT);
          addColumn(10, "MONEY", com.borland.dx.dataset.Variant.SHORT);
          addColumn(11, "AUTO_INCREMENT", com.borland.dx.dataset.Variant.SHORT);
          addColumn(12, "LOCAL_TYPE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(13, "MINIMUM_SCALE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(14, "MAXIMUM_SCALE", com.borland.dx.dataset.Variant.SHORT);
          break;

        case PSEUDO_COLUMNS:
          resultColumns = new com.borland.dx.dataset.Column[8];
          addColumn(0, "SCOPE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(1, "COLUMN_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(2, "DATA_TYPE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(3, "TYPE_NAME", com.borland.dx.dataset.Variant.STRING);
          addColumn(4, "PRECISION", com.borland.dx.dataset.Variant.INT);
          addColumn(5, "LENGTH", com.borland.dx.dataset.Variant.INT);
          addColumn(6, "SCALE", com.borland.dx.dataset.Variant.SHORT);
          addColumn(7, "PSEUDO_COLUMN", com.borland.dx.dataset.Variant.SHORT);
          break;

        case TABLE_TYPES:
          resultColumns = new com.borland.dx.dataset.Column[1];
          addColumn(0, "TABLE_TYPE", com.borland.dx.dataset.Variant.STRING);
          break;
      }
    }
    return resultColumns;
  }

  private final void addColumn(int index, String name, int type) throws
      com.borland.dx.dataset.DataSetException {
    resultColumns[index] = new com.borland.dx.dataset.Column(name, null, type);
  }

  /**
   * Called for each output column of an accepted row; dataIndex is the column's place in the
   * layout that getColumns built.
   */
  public void calc(int dataIndex, com.borland.dx.dataset.Variant v) throws
      com.borland.dx.dataset.DataSetException {
    // Every directory-based kind has TABLE_NAME at index 2, so one shared branch serves them all.
    if (kind <= INDEXES && dataIndex == 2) {
      v.setString(tableName);
    }
    else {
      v.setAssignedNull(); // common value

      // Each case below overwrites only the columns it knows; the rest, such as LENGTH and REMARKS
      // for COLUMNS, stay null.
      switch (kind) {

        case TABLES:
          if (dataIndex == 3) {
            v.setString("TABLE");
          }
          else {
            v.setAssignedNull();
          }
          break;

        case COLUMNS:
          switch (dataIndex) {
            case 3:
              v.setString(columns[position].getColumnName());
              break;
            case 4:
              // The JDBC type code is looked up in BConnection.jdbcTypes, indexed by the data
              // store type.
              v.setShort( (short) BConnection.jdbcTypes[dataType]);
              break;
            case 5:
              v.setString(getTypeName());
              break;
            case 6:
              putBufferLength(v);
              break;
            case 8:
              if (dataType == com.borland.dx.dataset.Variant.BIGDECIMAL) {
                v.setInt(columns[position].getScale());
              }
              break;
            case 9: // radix
              // Radix 10 is written only for types whose code is at most BIGDECIMAL; other types
              // keep null.
              if (dataType <= com.borland.dx.dataset.Variant.BIGDECIMAL) {
                v.setInt(10);
              }
              break;
            case 10:
              // NULLABLE is 1 for every column.
              v.setInt(1);
              break;
          } // switch
          break;

        case PRIMARY_KEYS:
          switch (dataIndex) {
            case 3:
              v.setString(columns[position].getColumnName());
              break;
            case 4:
              // position is zero-based, so the first key column reports KEY_SEQ 1.
              v.setShort( (short) (position + 1));
              break;
            case 5:
              v.setString(streamProperties.getIndexName());
              break;
          }
          break;

        case INDEXES:
          switch (dataIndex) {
            case 3:
              // NON_UNIQUE is 0 for a unique index and 1 otherwise.
              v.setShort( (short) (streamProperties.isUnique() ? 0 : 1));
              break;
            case 5:
              putIndexName(v);
              break;
            case 6:
              v.setShort( (short) 3);
              break;
            case 7:
              v.setShort( (short) (position + 1));
              break;
            case 8:
              v.setString(columns[position].getColumnName());
              break;
            case 9:
              // Sort order of the index column at this position: D for descending, A otherwise.
              v.setString( (streamProperties.isDescending(position) ? "D" : "A"));
              break;
          }
          break;

        case TYPE_INFO:
          switch (dataIndex) {
            case 0:
              // TYPE_INFO reads the parallel tables at position; for example, position 3 gives
              // NUMERIC, Types.NUMERIC, precision 72 and create params "precision, scale".
              v.setString(typeNames[position]);
              break;
            case 1:
              v.setShort(sqlTypes[position]);
              break;
            case 2:
              v.setInt(typePrecisions[position]);
              break;
            case 3:
            case 4:
              // Positions 8 to 12 (VARCHAR, DATE, TIME, TIMESTAMP, OBJECT) get a single quote as
              // both literal prefix and suffix.
              if (position >= 8) {
                v.setString("\'");
              }
              break;
            case 5:
              v.setString(createParams[position]);
              break;
            case 6:
              v.setShort( (short)1);
              break; // typeNullable
            case 7:
              v.setShort(
                  (short) ( (position == 8) ? 1 : 0));
              break; // typeCaseSensitive
            case 8:
              v.setShort( (short) (isSearchable(position) ? 3 : 0));
              break; // typeSearchable
            case 9:
              if (isNumericType(position)) {
                v.setShort( (short) 0);
              }
              break; // typeUnsignedAttribute
            case 10:
              v.setShort( (short) ( (position == com.borland.dx.dataset.Variant.INT) ?
                                   1 : 0));
              break; // MONEY
            case 11:
              if (isNumericType(position)) {
                v.setShort( (short) 0);
              }
              break; // AUTO_INCREMENT
              // 12 LOCAL_TYPE_NAME "
            case 13:
              if (position == com.borland.dx.dataset.Variant.INT) {
                v.setShort( (short) 0);
              }
              break; // MINIMUM_SCALE
            case 14:
              if (position == com.borland.dx.dataset.Variant.INT) {
                v.setShort( (short) 127);
              }
              break; // MAXIMUM_SCALE
          }
          break;

        case PSEUDO_COLUMNS:
          switch (dataIndex) {
            // A single fixed row describes the INTERNALROW pseudo column, typed with typeNames[1]
            // and precision 19.
            case 0:
              v.setShort( (short) 0);
              break;
            case 1:
              v.setString("INTERNALROW");
              break;
            case 2:
              v.setShort( (short) - 5);
              break;
            case 3:
              v.setString(typeNames[1]);
              break;
            case 4:
              v.setInt(19);
              break;
            case 7:
              v.setShort( (short)2);
              break; // indicating pseudo column
          }
          break;

        case TABLE_TYPES:
          // TABLE_TYPES has one row, TABLE, which is the same value TABLES reports.
          v.setString("TABLE");
          break;
      }
    }
  }

  /**
   * Tries to make the next row for mode from the current state, and returns false when the current
   * directory row or the fixed table has nothing more. calc runs only when mode is the cursor's
   * own kind, so the nested addRow(TABLES) made for COLUMNS only vets the directory row.
   */
  private boolean addRow(int mode) throws com.borland.dx.dataset.DataSetException {
    switch (mode) {

      case TABLES:
        // A directory row counts as a table only when short 0 is 1 and short 3 holds -32768; both
        // checks run before the name pattern.
        if (! (((com.borland.dx.dataset.ReadRow) dataView).getShort(0) == 1)) {
          return false;
        }
        if (((com.borland.dx.dataset.ReadRow) dataView).getShort(3) != -32768) {
          return false;
        }
        if (tablePattern != null) {
          String name = ( (com.borland.dx.dataset.ReadRow) dataView).
              getString(2);
          if (!tablePattern.match(name)) {
            return false;
          }
        }
        tableName = ( (com.borland.dx.dataset.ReadRow) dataView).getString(2);
        break;

      case COLUMNS:
        if (columns == null) {
          if (!addRow(TABLES)) {
            return false;
          }
          // Loads the table's column list from the directory row's string 5 into streamProperties;
          // a failed parse skips the row.
          if (!com.borland.datastore.SqlHelp.parseProperties(connection,
              streamProperties
              , ( (com.borland.dx.dataset.ReadRow) dataView).getString(5),
              -32768)) {
            return false;
          }
          tableName = ( (com.borland.dx.dataset.ReadRow) dataView).getString(2);
          columns = streamProperties.getColumns();
          // Starts before the first column so that the loop's pre-increment lands on index 0.
          position = -1;
        }
        // Skips to the next column that matches columnPattern. With no pattern, every column is
        // returned.
        while (++position < columns.length) {
          if (columnPattern == null ||
              columnPattern.match(columns[position].getColumnName())) {
            break;
          }
        }
        // Example: with three columns where only index 1 matches, one call stops at 1 and the next
        // runs on to 3, which equals the length; columns is then reset so that next() moves the
        // view to the next directory row.
        if (position == columns.length) {
          columns = null;
          return false;
        }
        dataType = columns[position].getDataType();
        break;

      case PRIMARY_KEYS:
      case INDEXES:
        // A new directory row is taken only when the previous index is used up; the filters check
        // the name, shorts 0 and 3, and the parsed properties, then the unique and primary flags.
        if (columns == null) {
          tableName = ( (com.borland.dx.dataset.ReadRow) dataView).getString(2);
          if ( (tablePattern != null) && !tablePattern.match(tableName)) {
            return false;
          }
          if (( (com.borland.dx.dataset.ReadRow) dataView).getShort(0) != 1) {
            return false;
          }
          if (( (com.borland.dx.dataset.ReadRow) dataView).getShort(3) != -16377) {
            return false;
          }
          if (!com.borland.datastore.SqlHelp.parseProperties(connection,
              streamProperties
              , ( (com.borland.dx.dataset.ReadRow) dataView).getString(5),
              -16377)) {
            return false;
          }
          if (uniqueOnly && !streamProperties.isUnique()) {
            return false;
          }
          if (primaryOnly && !streamProperties.isPrimary()) {
            return false;
          }
          columns = streamProperties.getColumns();
          position = -1;
          // Numbering happens here, once per index and before any of its rows; putIndexName reads
          // the count.
          if (streamProperties.getIndexName() == null) {
            ++unnamedIndexCount;
          }
        }
        // the last index column is not reported
        if (++position >= columns.length - 1) {
          columns = null;
          return false;
        }
        break;

      default:
        // Fixed tables: with rowLimit 13, positions 0 to 12 give rows and the fourteenth call
        // returns false.
        if (++position >= this.rowLimit) {
          return false;
        }
        break;
    }
    if (mode == kind) {
      calc();
    }
    return true;
  }

  /**
   * For directory kinds, loops until addRow accepts a row or the view ends. COLUMNS, PRIMARY_KEYS
   * and INDEXES first try to report another column of the current directory row, and the view
   * moves on only when that fails. TABLES gives one row per directory entry, so it always moves
   * first.
   */
  public boolean next() throws com.borland.dx.dataset.DataSetException {
    if (kind <= INDEXES) {
      for (;;) {
        if (kind >= COLUMNS) {
          if (addRow(kind)) {
            return true;
          }
        }
        if (!dataView.next()) {
          return false;
        }
        if (addRow(kind)) {
          return true;
        }
      }
    }
    return addRow(kind);
  }

  public boolean first() throws com.borland.dx.dataset.DataSetException {
    if (kind <= INDEXES) {
      // An empty directory gives no rows; otherwise the view stands on its first row, which is
      // tried before next() scans on.
      if (dataView.getRowCount() == 0) {
        return false;
      }
      return addRow(kind)?true:next();
    }
    else {
      // Rewinds a fixed table so that addRow's pre-increment starts at row 0.
      position = -1;
      return addRow(kind);
    }
  }

  /**
   * tableNamePattern is the table pattern and columnNamePattern the column pattern. The unique flag only filters
   * INDEXES, because PRIMARY_KEYS forces both filters on.
   */
  MetaCursor(com.borland.datastore.DataStoreConnection connection ,
             int kind, String tableNamePattern, String columnNamePattern, boolean unique) throws
      com.borland.dx.dataset.DataSetException {
    this.connection = connection;
    this.kind = kind;
    this.columnNamePattern = columnNamePattern;
    uniqueOnly = unique;
    // Builds resultColumns now, since init at the end needs them.
    getColumns();
    Object textColumns = null;
    int expressionCount = 0;

    switch (kind) {

      case TABLES:
        expressionCount = 5;
        break;

      case COLUMNS:
        streamProperties = com.borland.datastore.SqlHelp.createStreamProperties();
        expressionCount = 12;
        // A column pattern of "%" matches everything, so no matcher is built and addRow accepts
        // every column.
        if (columnNamePattern != null && !columnNamePattern.equals("%")) {
          columnPattern = com.borland.datastore.sql.QueryEngine.createPatternMatch(0,
              columnNamePattern,
              (char) 0);
        }
        break;

      case PRIMARY_KEYS:
        expressionCount = 6;
        primaryOnly = true;
        uniqueOnly = true;
        streamProperties = com.borland.datastore.SqlHelp.createStreamProperties();
        rowLimit = 0;
        break;

      case INDEXES:
        expressionCount = 13;
        streamProperties = com.borland.datastore.SqlHelp.createStreamProperties();
        break;

      case TYPE_INFO:
        expressionCount = 15;
        rowLimit = typeNames.length;
        break;

      case PSEUDO_COLUMNS:
        expressionCount = 8;
        rowLimit = 1;
        break;

      case TABLE_TYPES:
        expressionCount = 1;
        rowLimit = 1;
        break;
    }
    // One argument slot per output column, each set to -1.
    int[] argumentData = new int[expressionCount];
    for (int i = 0; i < argumentData.length; i++) {
      argumentData[i] = -1;
    }
    // Only the directory-based kinds get a table pattern and a view over
    // connection.openDirectory(); the fixed tables need neither.
    if (kind <= INDEXES) {
      if (tableNamePattern != null) {
        tablePattern = com.borland.datastore.sql.QueryEngine.createPatternMatch(0, tableNamePattern, (char) 0);
      }
      dataView = new com.borland.dx.dataset.DataSetView();
      dataView.setStorageDataSet(connection.openDirectory());
      dataView.open();
    }
    // Called last, after resultColumns, expressionCount and argumentData are all set.
    init(connection, null, argumentData, expressionCount, resultColumns, false);
  }
}
