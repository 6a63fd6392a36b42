/*
 * Passes the rows of a source cursor through an optional filter and yields columns that are either
 * copied from source columns or computed from expression trees. Row movement goes through first or
 * next, then passesFilter. passesFilter points engine.valueSource at this cursor so the engine
 * reads column references through getColumnValue, evaluates the filter, and runs calc for computed
 * columns. Each constructor must settle columnDefs and nullColumnCount before calling init, since
 * init receives both. Values computed by the engine land in the shared engine.top, so they must be
 * copied before the next evaluation.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.SqlCalcCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

class SqlExprCursor extends SqlCalcCursor {

  private Cursor source;
  private AST filter;
  private AST[] exprs;
  private Column[] columnDefs;
  private int[] columnIndexes;
  private int[] sourceColumns;

  private SqlContext engine;

  /**
   * Number of result columns not copied from a source column, meaning computed expressions and
   * internal-row placeholders; passesFilter recomputes the row only when it is positive.
   */
  private int nullColumnCount;

  // selects ColumnNode.index (position in the joined row) instead of ColumnNode.order (table column)
  private boolean useInnerIndex;

  public void dump() throws DataSetException {
  }

  /**
   * True when col is a plain column: either no expressions exist at all or that position has none.
   */
  final boolean isColumnRef(int col) {
    return col >= 0 && (exprs == null || exprs[col] == null);
  }

  final void setFilter(AST filter) {
    this.filter = filter;
  }

  final AST getFilter() {
    return filter;
  }

  final void rebind(Cursor source, int inkCount) throws DataSetException{
    // offset is measured on the old source, so it must be read before this.source is replaced; an
    // old source of 5 columns with 3 mapped gives offset 2, and with inkCount 2 the new entries
    // map to 5 and 6.
    int offset = this.source.getColumnCount() - columnIndexes.length;
    // the additional `inkCount' columns are mapped behind the existing ones
    int[] map = new int[columnIndexes.length + inkCount];
    System.arraycopy(columnIndexes, 0, map, 0, columnIndexes.length);
    for(int i = columnIndexes.length; i < map.length; i++) {
      map[i] = i + offset;
    }
    this.source = source;
    columnIndexes = map;
    // Clearing columnDefs forces getColumns to rebuild the definitions against the new source
    // before init uses them.
    columnDefs = null;
    getColumns();
    init(engine.connection, source, columnIndexes, nullColumnCount, columnDefs, false);
  }

  final Cursor getSource() {
    return source;
  }

  final Variant getVariable(int i) throws DataSetException {
    return source.getValue(i);
  }

  final Variant getColumnValue(ColumnNode colRef) throws DataSetException {
    // A negative index asks for an internal row rather than a column: -1 reads
    // getThisInternalRow(0), -2 reads getThisInternalRow(1).
    int index = useInnerIndex ? colRef.index : colRef.order;
    if(index >= 0) {
      return source.getValue(index);
    } else { // provide the internal row
      // The shared engine.top is returned, so the next evaluation overwrites it.
      engine.top.setLong(source.getThisInternalRow(- (index + 1)));
      return engine.top;
    }
  }

  public int getRowCount() throws DataSetException {
    return -1; // row count is not known in advance
  }


  public void close() throws DataSetException {
    // After close, first returns false because source is null.
    super.close();
    source = null;
  }

  public Column[] getColumns() throws DataSetException {
    if(columnDefs == null) {
      if(exprs != null ) {
        columnDefs = new Column[exprs.length];
        int lastOrdinal = -1;
        for(int i = 0; i < exprs.length; i++) {
          String name = exprs[i].value.toString();
          Column c = QueryResolver.columnOf(exprs[i]);
          // reuse the resolved column only in ascending ordinal order and under the same name
          int ordinal;
          // Example: if two expressions resolve to columns with ordinals 3 and then 2, the second
          // gets a fresh Column, so resolved columns are reused only in rising ordinal order.
          if (c == null || (ordinal = c.getOrdinal()) <= lastOrdinal ||
              !c.getColumnName().equalsIgnoreCase(name)) {
            columnDefs[i] = new Column(name, null, ((ExprType)exprs[i]).typeCode);
            // Precision and inline size come from the resolved column when there is one, else -1
            // and 0.
            columnDefs[i].setPrecision(c == null ? -1 : c.getPrecision());
            columnDefs[i].setMaxInline(c == null ? 0 : c.getMaxInline());
            columnDefs[i].setScale(((ExprType)exprs[i]).scale);
          } else {
            lastOrdinal = ordinal;
            columnDefs[i] = c;
          }
        }
      } else {
        // Recounted from zero because this path runs again after rebind clears columnDefs.
        nullColumnCount = 0;
        Column[] columns = source.getColumns();
        columnDefs = new Column[columnIndexes.length];
        for(int i = 0; i < columnIndexes.length; i++) {
          int col = columnIndexes[i];
          // An out-of-range index is rewritten to -1 in columnIndexes, gets a placeholder column
          // and is counted as not mapped.
          if (col < 0 || col >= columns.length) {
            columnDefs[i] = new Column(Identifier.INTERNAL.toString(),null, 5);
            columnIndexes[i] = -1;
            nullColumnCount++;
          } else {
            columnDefs[i] = columns[col];
          }
        }
      }
    }
    return columnDefs;
  }

  public void calc(int col, Variant val) throws DataSetException {
    if(exprs == null) {
      // line column
      val.setLong(source.getThisInternalRow(0));
    } else {
      AST expr = exprs[col];
      if(expr == null ) {
        // line column
        val.setLong(source.getThisInternalRow(0));
      } else {
        engine.evalNode(expr);
        // Conversion runs only when the evaluated type differs from the declared column type,
        // keeping the value consistent with columnDefs.
        if(engine.top.getType() != ((ExprType)expr).typeCode) {
          ConvertVariant.convertVariant(engine.top, ((ExprType)expr).typeCode, -1, expr.pos);
        }
        // The value is copied here because engine.top is reused by every evaluation.
        val.setVariant(engine.top);
      }
    }
  }

  private final boolean passesFilter() throws DataSetException {
    // valueSource must point here before evaluation so that column references in the filter read
    // the current row of this cursor's source.
    engine.valueSource = this;
    // A null filter accepts every row.
    if(filter != null ) {
        engine.evalNode(filter);
        if(!engine.top.getBoolean()){
            return false;
        }
    }
    if (nullColumnCount > 0) {
        calc(); // recalculate the computed columns of the current row
    }
    return true;
  }

  public boolean next() throws DataSetException {
    // Rows failing the filter are skipped until one passes or the source ends.
    while(true){
      if(source.next()) {
        if(passesFilter()) {
          return true;
        }
      } else {
        return false;
      }
    }
  }

  public boolean first() throws DataSetException {
    if(source == null ) {
      return false;
    }
    if(source.first()) {
      // If the first source row fails the filter, the scan continues with next.
      return passesFilter() ? true : next();
    } else {
      return false;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  ////////////////////////////// CONSTRUCTORS /////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Maps the given source column indexes to this cursor.
   */
  SqlExprCursor(Cursor source, SqlContext engine, int[] columnIndexes, AST filter,
      boolean useInnerIndex) throws DataSetException {
    this.source = source;
    this.filter = filter;
    this.engine = engine;
    this.columnIndexes = columnIndexes;
    this.useInnerIndex = useInnerIndex;
    getColumns();
    init(engine.connection, source, columnIndexes, nullColumnCount, columnDefs, false);
  }

  private final void remapColumns(int index, int count, int offset) throws DataSetException {
    // columns from `index' on map one to one onto the source columns from `offset' on
    Column[] columns = source.getColumns();
    for(int i = index; i < sourceColumns.length; i++) {
      // Example: with 2 select columns, outerColumnCount 4 and 5 slots, slots 2, 3 and 4 map to
      // source columns 4, 5 and 6.
      int pos = (i - index) + offset;
      sourceColumns[i] = pos;
      columnDefs[i] = columns[pos];
    }
  }

  private final void bindColumns(ExprList cols) throws DataSetException {
    int count = cols.count;
    Column[] columns = source.getColumns();
    // bind the source columns to this cursor
    for(int i = 0; i < count; i++) {
      ColumnNode c = cols.items[i];

      // column is column
      if(c.expression == null) {
        // A negative order gets a placeholder column, is counted as not mapped, and is stored
        // unchanged in sourceColumns.
        if(c.order >= 0) {
          columnDefs[i] = columns[c.order];
        } else {
          nullColumnCount++;
          columnDefs[i] = new Column(Identifier.INTERNAL.toString(),null, 5);
        }
        sourceColumns[i] = c.order;
      } else {
        // expression
        sourceColumns[i] = -1;
        nullColumnCount++;
        exprs[i] = c.expression;
        columnDefs[i] = new Column("LTEMP",null, ((ExprType)c.expression).typeCode);
        columnDefs[i].setScale(((ExprType)c.expression).scale);

      }
    }
  }

  private final void allocate(int size) {
    columnDefs = new Column[size];
    exprs = new AST[size];
    sourceColumns = new int[size];
    // Resetting here lets bindColumns count placeholders and expressions from zero.
    nullColumnCount = 0;
  }

  SqlExprCursor(Cursor source, SqlContext engine, ExprList select,
      int outerColumnCount, int subCount, AST filter, boolean useInnerIndex) throws DataSetException {
    this.source = source;
    this.filter = filter;
    this.engine = engine;
    this.useInnerIndex = useInnerIndex;
    // The subCount extra slots follow the select list and are filled by remapColumns.
    allocate(select.count + subCount);
    bindColumns(select);
    remapColumns(select.count, subCount, outerColumnCount);
    init(engine.connection, source, sourceColumns, nullColumnCount, columnDefs, false);
    sourceColumns = null; // only needed during construction
  }

  SqlExprCursor(Cursor source, SqlContext engine, ExprList select,
        AST filter, boolean useInnerIndex) throws DataSetException {
    this.source = source;
    this.filter = filter;
    this.engine = engine;
    this.useInnerIndex = useInnerIndex;
    allocate(select.count);
    bindColumns(select);
    init(engine.connection, source, sourceColumns, nullColumnCount, columnDefs, false);
    sourceColumns = null; // only needed during construction
  }

  SqlExprCursor(Cursor source, SqlContext engine, AST[] exprs, AST filter,
      boolean useInnerIndex, boolean trimList) throws DataSetException {
    this.source = source;
    this.exprs = exprs;
    this.filter = filter;
    this.engine = engine;
    this.useInnerIndex = useInnerIndex;
    // With exprs already set, getColumns takes the expression path, so the column definitions
    // exist before the map is built.
    Column[] columns = getColumns();
    int[] map = new int[exprs.length];
    int nulls = 0;
    for(int i = 0; i < exprs.length; i++) {
      // Each entry's first argument decides its mapping: a column reference maps to its source
      // position, a nested aggregate to its auxValue, and anything else to -1, counted as not
      // mapped.
      AST expr = exprs[i].args[0];
      // Without a source, column references fall through to the last branch and map to -1.
      if(expr.tag == 68 && source != null) {
        // column reference
        ColumnNode ref = (ColumnNode)expr.ref;
        int index = useInnerIndex ? ref.index : ref.order;
        // A negative position is also counted as not mapped.
        if(index < 0) {
          nulls++;
        }
        map[i] = index;
      }else if(56 <= expr.tag && expr.tag <= 60) {
        // aggregates (nested)
        map[i] = expr.auxValue;
      } else { // everything else
        map[i] = -1;
        nulls++;
      }
    }
    nullColumnCount = nulls;
    init(engine.connection, source, map, nulls, columns, trimList);
    // registers this cursor as blob user
    engine.sqlHelp.setBlobUser(this);
  }

  final void attach(Cursor source, SqlContext engine) throws DataSetException {
        // Only source and engine are swapped; column definitions and the mapping given to init
        // stay as they were.
        this.source = source;
        this.engine = engine;
        // registers this cursor as blob user
        engine.sqlHelp.setBlobUser(this);
  }

}
