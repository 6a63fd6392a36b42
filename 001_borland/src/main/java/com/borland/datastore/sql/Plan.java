/*
 * Turns a parsed SELECT, UPDATE or DELETE into a tree of datastore cursors. A WHERE clause is
 * split at tag 1 nodes into a chain of Plan objects linked by next. Each plan sorts its conjuncts
 * into per-table local ranges, pushed scan filters, equijoin conditions and residual filters.
 * chooseCursor then gives each table an index, key or locate cursor. buildCursor joins the tables
 * through index joins, star joins, pairwise sort joins and a final cross product, and wraps what
 * is left of the predicate in an SqlExprCursor. The chain is stored in sc.state.plans and the
 * chosen cursors in selectCursors, so a later single-table run can reuse both.
 */
package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.SqlIndexCursor;
import com.borland.datastore.SqlLocateCursor;
import com.borland.datastore.SqlNavCursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

/**
 * One conjunctive branch of a WHERE clause, with its per-table filter sets, chosen cursors and
 * join state; instances are only built by the private constructor from buildPlanChain.
 */
class Plan {
  //
  // Linked list of rest of set
  //
  Plan next;
  //
  // Nodes for each table ref
  //
  private ExprList[] tableEntries;
  //
  // Cursors for each table ref
  //
  private Cursor[] tableCursors;
  //
  // Filters not usable as join conditions
  //
  private ExprSet residualFilters;
  //
  // Equijoin conditions
  //
  private ExprSet joinConditions;
  //
  // Predicates pushed down to scans
  //
  private ExprSet[] pushedFilters;
  // Column/constant predicates such as c > 5 AND c < 10
  private ExprSet[] localFilters;
  //
  // Access cursors chosen for each table
  //
  private Cursor[] inputCursors;
  //
  // For join plan estimation
  //
  private int[] tableSizes;
  /**
   * Estimated rows per table slot as set by chooseCursor: the access cursor's row count, a tenth
   * of the initial estimate for a locate cursor, or Integer.MAX_VALUE when no cursor was chosen.
   */
  private int[] rowCounts;
  /**
   * Number of live table slots; pushDown lowers it as joins merge tables, and the cross join in
   * buildCursor sets it to 1.
   */
  private int tableCount;
  //
  // Set if a filter has contradictions
  //
  private boolean contradiction;
  //
  // True if an access cursor was chosen for any table
  //
  private boolean hasCursors;
  //
  // Expression this plan was built from
  //
  private AST expression;
  private SqlContext context;

  /**
   * Releases the cached per-table cursors through closeCached and the final plan cursor through
   * close, then nulls both fields so a repeated call does nothing.
   */
  final void closeCursors() throws DataSetException {
    if (selectCursors != null) {
      for (int i = 0; i < selectCursors.length; i++)
        if (selectCursors[i] != null)
          selectCursors[i].closeCached();
      selectCursors = null;
    }
    if (planCursor != null) {
      planCursor.close();
      planCursor = null;
    }
  }

  /**
   * Counts this plan and every plan reachable through next; buildPlan and buildSelect compare the
   * result with 15 to decide whether to plan at all.
   */
  private final int chainLength() {
    int n = 0;
    for (Plan p = this; p != null; p = p.next, n++)
    {}
    return n;
  }

  /**
   * Moves table i's remaining local predicates into its pushed scan filters and clears the local
   * slot; the caller must ensure localFilters[i] is non-null. An empty set is dropped. With a
   * single table the pushed array is the localFilters array itself, whose slot i was just nulled
   * and is then refilled. If a pushed set for i already exists, the local items are appended to
   * it.
   */
  private void pushLocalFilter(int i) {
    ExprSet expr = localFilters[i];
    localFilters[i] = null;
    if (expr.size > 0) {
      if (pushedFilters == null) {
        if (tableCount == 1)
          pushedFilters = localFilters;
        else
          pushedFilters = new ExprSet[tableCount];
      }
      ExprSet newSet = pushedFilters[i];
      if (newSet == null)
        pushedFilters[i] = expr;
      else
        newSet.addAll(expr);
    }
  }

  /**
   * Picks the access cursor for table nodeno from its local filters. In order it tries the cached
   * index cursor, a key cursor from constants on a negative column number, and for data sets of
   * more than 100 rows an index search in three passes; failing those it builds a locate cursor
   * from equality values, or none. Predicates the cursor enforces are removed from filters, and
   * whatever remains is pushed as a scan filter before inputCursors, rowCounts and hasCursors are
   * updated.
   */
  private Cursor chooseCursor(int nodeno, Cursor cursor, ExprSet filters, boolean caseSensitive) throws
      DataSetException {
    Cursor newCursor = null;
    SqlIndexCursor fast = null;
    SqlIndexCursor c = null;
    SqlNavCursor origOuter = null;
    SqlLocateCursor locate = null;
    // Integer.MAX_VALUE stands for no estimate; the locate path divides it by 10 and a real cursor
    // replaces it with its row count.
    int est = Integer.MAX_VALUE;
    //
    // Check for existing range fast path
    //
    origOuter = selectCursors[nodeno];
    if (origOuter != null)
      fast = origOuter.sqlIndexCursor();
    // The cached cursor is reused only when it is unique or was built from at most one index
    // compare. Its key values are refreshed from the current filters before goodRange decides
    // whether it still fits.
    if (fast != null && (fast.isUnique || fast.compareCount <= 1)) {
      if (fast.isIR)
        checkKeyConstants(filters);
      else
        for (int j = 0; j < fast.exprs.length; j++)
          addRangeBounds(filters.items[fast.exprs[j]], j, fast.isUnique);
      if (context.sqlHelp.goodRange(fast, keyValues))
        c = fast;
    }
    StorageDataSet dataSet = null;
    if (c == null) {
      if (fast != null) {
        // The cached cursor does not fit the new range
        ((SqlNavCursor) fast).closeCached();
        selectCursors[nodeno] = fast = null;
      }
      // A constant compared with a negative column number fills key slots 0 and 1, and the
      // resulting key cursor is marked unique, key-based and matching one filter.
      if (checkKeyConstants(filters)) {
        c = context.sqlHelp.mkIRCursor(cursor, keyValues);
        c.isUnique = true;
        c.isIR = true;
        c.matchCount = 1;
      }
      else {
        dataSet = SqlHelp.getDataSet(cursor);
        dataSet.open();
        // Data sets of 100 rows or fewer get no index search, so c stays null and the equality
        // locate path or a plain scan is used.
        if (dataSet.getRowCount() > 100) {
          DirectIndex[] indexes = MatrixData.getData(dataSet).getIndices();
          if (indexes != null) {
            // First pass requires option bits 14 and equalities only, the second requires bit 2,
            // and the last accepts any option bits and lets the first key be a range.
            c = findIndex(dataSet, indexes, filters, caseSensitive, 14, true);
            if (c == null)
              c = findIndex(dataSet, indexes, filters, caseSensitive, 2, true);
            if (c == null)
              c = findIndex(dataSet, indexes, filters, caseSensitive, 0, false);
          }
        }
      }
    }
    //
    // See if the result is good
    //
    if (c != null) {
      newCursor = c;
      est = newCursor.getRowCount();
      context.sqlHelp.canRowLock(dataSet, est);
      // A newly made cursor is cached under nodeno for later runs; when the cached one was reused
      // the slot already holds origOuter.
      if (fast == null)
        selectCursors[nodeno] = c;
      if (!c.isIR) {
        // Only a freshly found index cursor copies matchedExprs from findIndex; a reused one keeps
        // the positions it stored the first time.
        if (fast == null) {
          //
          // Extract predicates pushed to the index
          //
          c.exprs = new int[keyCount];
          for (int j = 0; j < keyCount; j++)
            c.exprs[j] = matchedExprs[j];
        }
        // remove shifts later items down, so all are looked up before any is removed.
        AST[] taken = new AST[c.matchCount];
        for (int j = 0; j < taken.length; j++)
          taken[j] = filters.items[c.exprs[j]];
        // These predicates are now enforced by the index range, so they leave the filter set and
        // are not pushed as scan filters below.
        for (int j = 0; j < taken.length; j++)
          filters.remove(taken[j]);
      }
    }
    else {
      //
      // Count equalities on distinct columns
      //
      int ranges = 0;
      // Counts equalities on distinct columns. For a = 1, b = 2, a = 3 the first two each add one,
      // the third subtracts one for the earlier a and adds one back, so ranges is 2.
      for (int i = 0; i < filters.size; i++) {
        AST p = filters.items[i];
        if (p.tag == 6) {
          for (int j = 0; j < i; j++) {
            AST p1 = filters.items[j];
            if (p1.tag == 6 && p.args[0].auxValue == p1.args[0].auxValue) {
              ranges--;
              break;
            }
          }
          ranges++;
        }
      }
      if (ranges > 0) {
        //
        // There is no usable index. Make a cursor which locates rows by the equality values.
        //
        context.sqlHelp.canRowLock(dataSet, dataSet.getRowCount());
        boolean need = false;
        int j = 0;
        // A locate cursor cached from an earlier run keeps its column list, and only its
        // locateValues are overwritten with the new constants.
        if (origOuter != null)
          locate = origOuter.sqlLocateCursor();
        RowVariant[] keys;
        int[] columns;
        if (locate == null) {
          keys = new RowVariant[ranges];
          columns = new int[ranges];
          need = true;
          locate = context.sqlHelp.createLocateCursor(cursor, columns, keys);
          selectCursors[nodeno] = locate;
        }
        else {
          keys = locate.locateValues;
          columns = null;
        }
        // Evaluates each equality constant into the next key slot and, on the first build, records
        // its column number. At most ranges equalities are taken, so for a = 1, b = 2, a = 3 the
        // third stays in filters and becomes a scan filter.
        for (int i = 0; i < filters.size && j < ranges; i++) {
          AST p = filters.items[i];
          if (p.tag == 6) {
            context.evalNode(p.args[1]);
            RowVariant v;
            if (need) {
              v = new RowVariant(context.top.getType());
              keys[j] = v;
              columns[j] = p.args[0].auxValue;
            }
            else
              v = keys[j];
            v.setVariant(context.top);
            filters.remove(p);
            j++;
            i--; // succeeded removing p, redo i
          }
        }
        // est is still Integer.MAX_VALUE here, so a locate cursor is estimated at one tenth of
        // that.
        est = est / 10;
        if (need)
          locate.init();
        newCursor = locate;
      }
      else
        context.sqlHelp.canRowLock(dataSet, -1);
    }
    // filters is the same set as localFilters[nodeno], so the predicates not consumed by an index
    // or locate cursor become this table's scan filters.
    pushLocalFilter(nodeno);
    inputCursors[nodeno] = newCursor;
    rowCounts[nodeno] = est;
    if (newCursor != null)
      hasCursors = true;
    return newCursor;
  }

  /**
   * Returns true when any filter's column number is negative. Each such filter writes its constant
   * to key slots 0 and 1, so with several of them the last one wins.
   */
  private final boolean checkKeyConstants(ExprSet filters) throws DataSetException {
    //
    // Set the key range from constants compared with a negative column number
    //
    boolean gotit = false;
    for (int j = 0; j < filters.size; j++) {
      // ensureCapacity(1) still guarantees at least ten slots, so slots 0 and 1 exist.
      if (filters.items[j].args[0].auxValue < 0) {
        ensureCapacity(1);
        context.evalNode(filters.items[j].args[1]);
        setKeyValue(0, context.top);
        setKeyValue(1, context.top);
        gotit = true;
      }
    }
    return gotit;
  }

  /**
   * Runs chooseCursor for each table that has local filters, always case-sensitively and with the
   * tableCursors parameter rather than the field. Tables without local filters keep a null input
   * cursor and do not set hasCursors. selectCursors is created once, sized to the table count, and
   * kept for reuse.
   */
  private final void linkPlansInit(SqlContext sc, Cursor[] tableCursors) throws DataSetException {
    //
    // Choose physical access methods
    //
    if (localFilters != null) {
      if (selectCursors == null)
        selectCursors = new SqlNavCursor[localFilters.length];
      for (int i = 0; i < localFilters.length; i++) {
        ExprSet filters = localFilters[i];
        if (filters != null)
          chooseCursor(i, tableCursors[i], filters, true);
      }
    }
  }

  /**
   * Writes the bounds of one key predicate into keyValues. An equality on key i of a unique search
   * fills one slot i; on a non-unique search it fills both slots 2i and 2i+1, so key 1 writes
   * slots 2 and 3.
   */
  private void addRangeBounds(AST p, int i, boolean unique) throws DataSetException {
    if (p.tag == 6) {
      context.evalNode(p.args[1]);
      if (!unique) {
        setKeyValue(i * 2, context.top);
        setKeyValue(i * 2 + 1, context.top);
      }
      else
        setKeyValue(i, context.top);
    }
    else {
      // A range writes args[1] to the low slot and args[2] to the high slot. A missing end, as in
      // "a < 10", is written as null, which computeBounds reads as an open end.
      setRangeBound(i * 2, p.args[1]);
      setRangeBound(i * 2 + 1, p.args[2]);
    }
  }

  /**
   * Evaluates a range end into slot i, or sets the slot to an unassigned null when the end is
   * missing.
   */
  private void setRangeBound(int i, AST bound) throws DataSetException {
    if (bound != null) {
      context.evalNode(bound);
      setKeyValue(i, context.top);
    }
    else {
      if (keyValues[i] == null)
        keyValues[i] = new Variant();
      keyValues[i].setUnassignedNull();
    }
  }

  /**
   * Stores v's value into the slot's own Variant, allocating it on first use so a later evaluation
   * that changes context.top does not disturb stored keys.
   */
  private void setKeyValue(int i, Variant v) {
    if (keyValues[i] == null)
      keyValues[i] = new Variant();
    keyValues[i].setVariant(v);
  }

  /**
   * Never shrinks, and holds at least 5 keys with two Variant slots each. Growing replaces all
   * three arrays; key values and positions set earlier are lost, while matched exprs are copied
   * over. findIndex with 3 sort keys asks for 6, giving 12 slots.
   */
  private void ensureCapacity(int n) {
    if (n < 5)
      n = 5;
    if (keyValues == null || n > keyValues.length) {
      keyValues = new Variant[n * 2];
      keyPositions = new int[n];
      int[] oldMatched = matchedExprs;
      matchedExprs = new int[n];
      if (oldMatched != null)
        System.arraycopy(oldMatched, 0, matchedExprs, 0, Math.min(oldMatched.length, n));
    }
  }

  /**
   * Searches the indexes for one whose sort keys are all, in order, covered by the filters. An
   * index is skipped unless it has the minOpt option bits (any when minOpt is 0), visible mask 14,
   * invisible mask 17 and no row filter listener. Matching is by column name ignoring case; a
   * string column must agree on case sensitivity, primary searches take only equalities, and only
   * the first key may be a range. Bounds go into keyValues as they match.
   */
  private SqlIndexCursor findIndex(StorageDataSet dataSet, DirectIndex[] idx, ExprSet filters,
      boolean caseSensitive, int minOpt, boolean primary) throws DataSetException {
    SqlIndexCursor c = null;
    SqlIndexCursor newCursor = null;
    int est = 0;
    // keyCount is reset so that it only reflects an index matched in this call.
    keyCount = 0;

    for (int i = 0; i < idx.length; i++) {
      DirectIndex index = idx[i];
      SortDescriptor sort = index.getSort();
      int opt = sort.getOptions();
      //
      // Require the requested sort options
      //
      if ((opt & minOpt) != minOpt && minOpt != 0)
        continue;
      if (index.getVisibleMask() != 14 || index.getInvisibleMask() != 17
          || index.getRowFilterListener() != null)
        continue;

      String[] keys = sort.getKeys();
      // Each key may need two value slots, so capacity is requested for twice the key count;
      // growing the arrays discards bounds written for an earlier index.
      ensureCapacity(keys.length * 2);
      int j;
      boolean gotMatch = true;
      for (j = 0; gotMatch && j < keys.length; j++) {
        gotMatch = false;
        for (int k = 0; k < filters.size; k++) {
          Column col = dataSet.getColumn(filters.items[k].args[0].auxValue);
          AST p = filters.items[k];
          boolean eq = p.tag == 6;
          // A string key's case sensitivity must match caseSensitive, and only the first key of a
          // range search may be a range
          if (col.getColumnName().equalsIgnoreCase(keys[j])
              && (col.getDataType() != Variant.STRING || caseSensitive != sort.isCaseInsensitive())
              && (!primary || eq)
              && (j == 0 || eq)) {
            gotMatch = true;
            keyPositions[j] = k;
            addRangeBounds(p, j, minOpt != 0);
            break;
          }
        }
      }
      // A key that finds no filter leaves gotMatch false, so a cursor is only made when every key
      // of the index matched.
      if (gotMatch && j > 0) {
        //
        // Every key matched. Now do the appropriate cursor
        //
        if (minOpt != 0) {
          if (j == keys.length) {
            newCursor = context.sqlHelp.mkUniqueCursor(index, keyValues, j);
            newCursor.isUnique = true;
          }
        }
        else {
          // est counts the compare cursors built in this call and becomes compareCount, which
          // chooseCursor checks before reusing the cursor.
          est++;
          // For a range first key, a zero intValue or auxValue marks an inclusive end;
          // simplifyPredicate sets -1 for a strict one.
          AST p = filters.items[keyPositions[0]]; // get first key predicate
          if (p.tag == 6)
            newCursor = context.sqlHelp.compareCursor(index, c, keyValues, j, true, true);
          else
            newCursor = context.sqlHelp.compareCursor(index, c, keyValues, j, p.intValue == 0, p.auxValue == 0);
        }
        // When the helper returns a different cursor, keyCount and matchedExprs switch to this
        // index's matched filter positions.
        if (newCursor != c) {
          c = newCursor;
          keyCount = j;
          for (int k = 0; k < j; k++)
            matchedExprs[k] = keyPositions[k];
        }
      }
    }
    // matchCount tells chooseCursor how many entries of exprs name predicates to remove from the
    // filter set.
    if (c != null) {
      c.compareCount = est;
      c.matchCount = keyCount;
    }
    return c;
  }

  static void linkCursors(Cursor left, Cursor right) {
  }

  static void linkCursorArray(Cursor root, Cursor[] array) {
  }

  static void sortCursor(Cursor base, Cursor sorted, SortDescriptor sort, Column[] columns,
                         int[] indexes) throws
      DataSetException {
  }

  static void masterCursor(Cursor master, Cursor[] details, int[] joinColumns, int[] tiebreak) throws
      DataSetException {
  }

  static void joinCursors(Cursor left, Cursor right, Cursor output, int joinColumn, boolean
                          outerMat, boolean outerUnm, int[] leftCols, int[] rightCols) throws
      DataSetException {
  }

  static void joinCursor(Cursor left, Cursor right, Cursor output, int joinColumn) throws
      DataSetException {
  }

  static void closeCursor(Cursor c) throws DataSetException {
  }

  static void linkPlans(AST[] where, Plan[] plans) {
  }

  private final void collectAsts(AST[] roots) {
  }

  private final void addFilters(ExprSet filters) {
  }

  private final void bindAsts(AST[] roots, Object[] columnEntries) {
  }

  /**
   * Sets contradiction when the range's low end is above its high end, or equal to it with either
   * end strict; low 5 with high 2, or low 5 strict with high 5, are contradictions, while
   * inclusive 5 to 5 is not. After pop, high holds the second value and context.top again holds
   * the low bound.
   */
  private final void markContradiction(AST x) throws DataSetException {
    // Watch for bounds which are mathematical contradictions
    // such as x > 5 AND x < 2
    if (x.args[1] == null || x.args[2] == null)
      return;
    context.evalNode(x.args[1]);
    context.push();
    context.evalNode(x.args[2]);
    Variant high = context.pop();
    int delta = context.top.compareTo(high);
    if (delta > 0 || (delta == 0 && (x.intValue < 0 || x.auxValue < 0)))
      contradiction = true;
  }

  /**
   * Tightens the range already stored for a column (lower) with a new range for the same column
   * (upper). At the low end the larger bound wins and on a tie a strict end wins; at the high end
   * the smaller bound wins likewise. Example: stored 1 to 10 merged with 3 to 8 strict gives 3 to
   * 8 strict.
   */
  private final void mergeBounds(AST lower, AST upper) throws DataSetException {
    // If there is no low bound yet, take the other one
    if (lower.args[1] == null) {
      lower.args[1] = upper.args[1];
      lower.intValue = upper.intValue;
    }
    else if (upper.args[1] != null) {
      context.evalNode(upper.args[1]);
      context.push();
      context.evalNode(lower.args[1]);
      Variant low = context.pop();
      // top is upper's low bound and low is lower's, so delta > 0 means the new low bound is
      // higher.
      int delta = context.top.compareTo(low);
      if (delta == 0 && upper.intValue < 0)
        lower.intValue = upper.intValue;
      else if (delta > 0) {
        lower.args[1] = upper.args[1];
        lower.intValue = upper.intValue;
      }
    }
    //
    // Same deal with the high endpoint
    //
    if (lower.args[2] == null) {
      lower.args[2] = upper.args[2];
      lower.auxValue = upper.auxValue;
    }
    else if (upper.args[2] != null) {
      context.evalNode(lower.args[2]);
      context.push();
      context.evalNode(upper.args[2]);
      Variant high = context.pop();
      // top is lower's high bound and high is upper's, so delta > 0 means the new high bound is
      // lower.
      int delta = context.top.compareTo(high);
      if (delta == 0 && upper.auxValue < 0)
        lower.auxValue = upper.auxValue;
      else if (delta > 0) {
        lower.args[2] = upper.args[2];
        lower.auxValue = upper.auxValue;
      }
    }
  }

  /**
   * Converts a bound to the column's type and scale. It returns x unchanged when already matching
   * or when convertType answers -2, and a new constant from the converted value on -1. On 0 it
   * sets contradiction and returns null; any other answer also returns null, which leaves that
   * range end open.
   */
  private final AST rewriteAst(ExprType col, AST x, int newTag) throws DataSetException {
    if (x == null || (((ExprType) x).typeCode == col.typeCode && ((ExprType) x).scale == col.scale))
      return x;
    context.evalNode(x);
    switch (context.convertType(col.typeCode, col.scale, newTag, x.pos)) {
      case -2:
        return x;
      case -1:
        return QueryResolver.fromVariant(context.top);
      case 0:
        contradiction = true;
        break;
      default:
        break;
    }
    return null;
  }

  /**
   * Creates the pushed array and table i's set on first use; getLocalList below does the same for
   * local sets.
   */
  private final ExprSet getPushedList(int i) {
    if (pushedFilters == null)
      pushedFilters = new ExprSet[tableCount];
    ExprSet e = pushedFilters[i];
    if (e == null)
      pushedFilters[i] = e = ExprSet.create();
    return e;
  }

  private final ExprSet getLocalList(int i) {
    if (localFilters == null)
      localFilters = new ExprSet[tableCount];
    ExprSet e = localFilters[i];
    if (e == null)
      localFilters[i] = e = ExprSet.create();
    return e;
  }

  /**
   * Files a column-versus-constant predicate under its table, taken from the column node's
   * intValue, after converting its constants to the column's type. Equalities are appended as they
   * are. A range is merged into the first existing entry for the same column number, held in
   * auxValue, so only one range per column survives, and the merged result is checked for a
   * contradiction.
   */
  private final void addPredicate(AST x) throws DataSetException {
    AST col = x.args[0];
    ExprSet newFilters = getLocalList(col.intValue);
    if (x.tag != 6) {
      //
      // Find column upper/lower and push
      //
      AST gotit = null;
      // 7 - intValue and 5 + auxValue rebuild the operator codes simplifyPredicate used: a strict
      // low end (intValue -1) gives 8 and an inclusive one 7, while a strict high end gives 4 and
      // an inclusive one 5.
      x.args[1] = rewriteAst(col, x.args[1], 7 - x.intValue);
      x.args[2] = rewriteAst(col, x.args[2], 5 + x.auxValue);
      for (int i = 0; i < newFilters.size; i++) {
        if (newFilters.items[i].args[0].auxValue == col.auxValue) {
          gotit = newFilters.items[i];
          break;
        }
      }
      if (gotit != null)
        mergeBounds(gotit, x);
      else {
        newFilters.add(x);
        gotit = x;
      }
      markContradiction(gotit);
    }
    else {
      x.args[1] = rewriteAst(col, x.args[1], 6);
      newFilters.add(x);
    }
  }

  /**
   * Rewrites a single-table predicate into a local equality or range and files it through
   * addPredicate. It returns false when the predicate cannot be rewritten, or when the rewritten
   * range only approximates it, as for a pattern that is not simple; the caller then also keeps
   * the original as a pushed scan filter.
   */
  private final boolean simplifyPredicate(AST x) throws DataSetException {
    //
    // Only a column compared with constants can be pushed
    //
    boolean pushable = true;
    if (x.tag == 75) {
      if (x.args[0].tag != 68 || !x.args[1].isConstant() || !x.args[2].isConstant())
        return false;
    }
    else if (x.tag == 76) {
      // A tag 76 node takes a constant pattern and an optional constant escape, which are turned
      // into a range over the pattern's constant prefix.
      if (x.args[0].tag != 68 || !x.args[1].isConstant() || (x.args[2] != null && !x.args[2].isConstant()))
        return false;
      //
      // A pattern with a constant prefix becomes a range
      //
      context.evalNode(x.args[1]);
      String pattern = context.top.toString();
      String escape = null;
      if (x.args[2] != null) {
        context.evalNode(x.args[2]);
        escape = context.top.toString();
      }
      // Without an escape expression the escape character is '\0'.
      char escapeChar = (escape == null) ? '\0' : escape.charAt(0);
      PatternMatch match = QueryEngine.createPatternMatch(x.pos, pattern, escapeChar);
      String[] lowHigh = new String[2];
      pushable = match.getSimplePattern(lowHigh);
      //
      // lowHigh[0] is null if no range is possible
      //
      if (lowHigh[0] == null)
        return false;
      // Both pattern bounds become constant leaves typed with code 16, and the range built from
      // them replaces x for addPredicate.
      AST low = AST.leaf(0, 53, lowHigh[0], 0);
      AST high = AST.leaf(0, 53, lowHigh[1], 0);
      ((ExprType) low).typeCode = 16;
      ((ExprType) high).typeCode = 16;
      //
      // Synthesize range expression
      //
      x = AST.range(0, x.args[0], low, high);
    }
    else if (4 <= x.tag && x.tag <= 8) {
      int op = x.tag;
      // With the column on the left, a tag 6 node stays a binary node and other operators become a
      // range with the constant at both ends. With the column on the right, the operands are
      // swapped and 6 + (6 - op) mirrors the operator, mapping 4 to 8 and 5 to 7.
      if (x.args[0].tag == 68 && x.args[1].isConstant()) {
        if (op == 6)
          x = AST.binary(0, op, x.args[0], x.args[1]);
        else
          x = AST.range(0, x.args[0], x.args[1], x.args[1]);
      }
      else if (x.args[1].tag == 68 && x.args[0].isConstant()) {
        if (op == 6)
          x = AST.binary(0, op, x.args[1], x.args[0]);
        else {
          x = AST.range(0, x.args[1], x.args[0], x.args[0]);
          op = 6 + (6 - op);
        }
      }
      else
        return false;
      // Clears the end the operator does not bound and marks strict ends with -1. Ops 4 and 5 drop
      // the low end, 4 making the high end strict; ops 7 and 8 drop the high end, 8 making the low
      // end strict by falling through into case 7. Example: op 8 against 5 gives low 5 strict, no
      // high end.
      switch (op) {
        case 4:
          x.auxValue = -1;
          x.intValue = -1;
          x.args[1] = null;
          break;
        case 5:
          x.intValue = -1;
          x.args[1] = null;
          break;
        case 8:
          x.intValue = -1;
        case 7:
          x.auxValue = -1;
          x.args[2] = null;
          break;
        default:
          break;
      }
    }
    else
      return false;
    addPredicate(x);
    return pushable;
  }

  /**
   * Casts the operand to the unified type when it differs, registers a placeholder column node in
   * its table's entry list and returns a tag 68 node pointing at it, so each side of the join
   * becomes a column of that table's expression cursor.
   */
  private final AST rebindOperand(AST operand, ExprType col) {
    // Construct a column reference for the node's expression list
    int i = operand.tableIndex();
    if (((ExprType) operand).typeCode != col.typeCode || ((ExprType) operand).scale != col.scale)
      operand = AST.cast(operand.pos, col.typeCode, col.scale, operand);
    ColumnNode ref = ColumnNode.createPlaceholder(i, operand);
    tableEntries[i].add(ref);
    return new AST(0, 68, null, ref, 0);
  }

  /**
   * Accepts only tag 6 conditions whose two sides each use a single table. Sides that are not both
   * tag 68 nodes of the same type are cast to a common type and rebound, so every stored condition
   * compares two column nodes with a tableIndex and index.
   */
  private final boolean addJoinTerm(AST x) {
    if (x.tag != 6)
      return false; // Can only do equijoins
    if (!x.args[0].isSingleTable() || !x.args[1].isSingleTable())
      return false;
    // Because && binds tighter than ||, the last two tests form one case: both type code 10 with
    // different scales.
    if (x.args[0].tag != 68 || x.args[1].tag != 68
        || ((ExprType) x.args[0]).typeCode != ((ExprType) x.args[1]).typeCode
        || ((ExprType) x.args[0]).typeCode == 10
        && ((ExprType) x.args[0]).scale != ((ExprType) x.args[1]).scale) {
      // Bring both operands to a common type
      ExprType col = new ExprType();
      col.unify(x.args[0], x.args[1]);
      AST left = rebindOperand(x.args[0], col);
      AST right = rebindOperand(x.args[1], col);
      x = new AST(x.pos, 6, null, new AST[] {left, right});
    }
    if (joinConditions == null)
      joinConditions = ExprSet.create();
    joinConditions.add(x);
    return true;
  }

  /**
   * A predicate spanning tables becomes a join condition or else a residual filter; a single-table
   * predicate that simplifyPredicate cannot fully express goes to that table's pushed filters.
   */
  private final void classifyPredicate(AST x) throws DataSetException {
    // Route a conjunct to the join conditions, the local filters or the residual filters
    if (x.isMultiTable()) {
      if (!addJoinTerm(x))
        residualFilters.add(x);
    }
    else if (x.isSingleTable()) {
      int i = x.tableIndex();
      if (!simplifyPredicate(x))
        getPushedList(i).add(x);
    }
  }

  /**
   * Descends through tag 2 nodes, classifying each leaf conjunct; once a contradiction is found,
   * the right-hand sides still to be visited are skipped.
   */
  private final void classifyTree(AST x) throws DataSetException {
    // Walk the conjuncts
    if (x.tag != 2)
      classifyPredicate(x);
    else {
      classifyTree(x.args[0]);
      if (!contradiction)
        classifyTree(x.args[1]);
    }
  }

  /**
   * Reclassifies the cached head plan for a new execution after clearing its filter sets and
   * flags, then rebuilds any following plans from where.args[0].
   */
  private static void planFilters(SqlContext sc, AST where, Plan q, int tableCount) throws
      DataSetException {
    q.pushedFilters = null;
    q.localFilters = null;
    q.contradiction = false;
    q.hasCursors = false;
    q.classifyTree(where);
    if (q.next != null)
      buildPlanChain(sc, where.args[0], q.next, tableCount);
  }

  /**
   * Splits a tree at tag 1 nodes, left side first, and appends one new Plan per remaining subtree
   * to the end of the chain, returning its head. For (A tag 1 B) tag 1 C the chain is A, B, C.
   */
  private static Plan buildPlanChain(SqlContext sc, AST where, Plan nextPlan, int
                                          tableCount) throws DataSetException {
    Plan plan = nextPlan;
    if (nextPlan != null) {
      nextPlan.pushedFilters = null;
      nextPlan.localFilters = null;
    }
    if (where.tag != 1) {
      Plan newPlan = new Plan(sc, tableCount, where);
      newPlan.classifyTree(where);
      if (nextPlan == null)
        plan = newPlan;
      else {
        Plan last = nextPlan;
        while (last.next != null)
          last = last.next;
        last.next = newPlan;
      }
    }
    else {
      Plan first = buildPlanChain(sc, where.args[0], nextPlan, tableCount);
      plan = buildPlanChain(sc, where.args[1], first, tableCount);
    }
    return plan;
  }

  /**
   * Builds or reuses the plan chain, stores it in sc.state.plans and chooses access cursors for
   * every plan. It returns the head early when a lone plan is contradictory or the chain has more
   * than 15 plans. For a single table it returns null when any plan found no access cursor, so the
   * caller scans instead.
   */
  private static Plan buildPlan(SqlContext sc, AST where, AST[] tables, Cursor[] tableCursors) throws
      DataSetException {
    Plan head;
    Plan plan = head = sc.state.plans;
    if (head != null && tables.length <= 1) {
      planFilters(sc, where, head, tables.length);
    }
    else {
      plan = head = buildPlanChain(sc, where, null, tables.length);
    }
    sc.state.plans = plan;
    if (head.next == null && head.contradiction) {
      return head;
    }
    if (head.chainLength() > 15)
      return head;
    plan = head;
    while (plan != null) {
      plan.linkPlansInit(sc, tableCursors);
      plan = plan.next;
    }
    if (tables.length == 1) {
      plan = head;
      while (plan != null) {
        if (!plan.hasCursors) {
          return null;
        }
        plan = plan.next;
      }
    }
    return head;
  }

  /**
   * ANDs two conditions with a tag 2 node, returning the other one when either is null.
   */
  private static AST andExpressions(AST x, AST y) {
    if (y == null)
      return x;
    if (x == null)
      return y;
    return AST.binary(0, 2, x, y);
  }

  /**
   * Folds exprs left to right onto term1 with tag nodes; for [a, b, c] and term1 t the result is
   * ((t tag a) tag b) tag c. An empty or null set returns term1.
   */
  private static AST combineAst(ExprSet exprs, AST term1, int tag) {
    AST t = term1;
    if (exprs == null || exprs.size == 0)
      return t;
    else if (t == null)
      t = exprs.items[0];
    else
      t = AST.binary(0, tag, t, exprs.items[0]);
    for (int i = 1; i < exprs.size; i++)
      t = AST.binary(0, tag, t, exprs.items[i]);
    return t;
  }

  /**
   * Table i's pushed filters ANDed into one condition, or null when there are none.
   */
  private AST getPlanFor(int i) {
    return (pushedFilters == null) ? null : combineAst(pushedFilters[i], null, 2);
  }

  /**
   * Builds the select cursor without planning: one table is used directly, several become a cross
   * product, and a constant WHERE gets no input at all. The estimate is the product of the row
   * counts, or -1 once any table or the running product exceeds 10000; 50 by 300 rows gives -1. A
   * table with zero rows stops the product at 0.
   */
  private static Cursor makeSelectCursor(SqlContext sc, AST select, Cursor[] tableCursors) throws
      DataSetException {
    Cursor inner = null;
    AST where = select.args[2];
    AST[] tables = select.args[0].args;
    int est = 1;
    boolean cross = false;
    if (where == null || !where.isConstant()) {
      if (tableCursors.length == 1) {
        inner = tableCursors[0];
        est = inner.getRowCount();
      }
      else {
        cross = true;
        int t = -1;
        for (int i = 0; i < tableCursors.length; i++) {
          QueryPlan table = (QueryPlan) tables[i].ref;
          // Each table's nodes are renumbered so their expressions address the right part of the
          // cross product.
          table.resetNodes(i);
          t = table.numberNodes(t);
          if (est > 0) {
            int rows = tableCursors[i].getRowCount();
            est = (rows > 10000) ? -1 : rows * est;
            if (est > 10000)
              est = -1;
          }
        }
        inner = sc.sqlHelp.createCrossProductCursor(tableCursors);
      }
    }
    Cursor selectCursor = new SqlExprCursor(inner, sc, select.args[1].args, where, cross, false);
    selectCursor.setEstimatedRowCount(est);
    return selectCursor;
  }

  /**
   * Moves cursors from the top joinCount slots into the lowest null slots and then shrinks
   * tableCount. Example: with four tables and slot 1 freed by a join, slot 3 moves to 1 and
   * tableCount becomes 3.
   */
  private final void pushDown(int joinCount) {
    // Move the remaining cursors into the freed slots below
    int curno = -1;
    for (int from = tableCount - joinCount; from < tableCount; from++) {
      if (tableCursors[from] != null) {
        do
          curno++;
        while (tableCursors[curno] != null);
        tableCursors[curno] = tableCursors[from];
        rowCounts[curno] = rowCounts[from];
        tableEntries[curno] = tableEntries[from];
        tableCursors[from] = null;
        tableEntries[from] = null;
        rowCounts[from] = 0;
        if (tableSizes != null) {
          tableSizes[curno] = tableSizes[from];
          tableSizes[from] = 0;
        }
      }
    }
    tableCount -= joinCount;
  }

  /**
   * Renumbers each live entry list with its slot index, so the tableIndex of its column nodes
   * follows cursor moves; the join steps call it before reading tableIndex.
   */
  private final void reindexNodes() {
    for (int i = 0; i < tableCount; i++)
      if (tableEntries[i] != null)
        tableEntries[i].renumber(i);
  }

  /**
   * Packs the non-null columns into an array count shorter; five columns with two nulled give
   * three. count must equal the number of nulls.
   */
  private final Column[] dropColumns(Column[] columns, int count) {
    // Create a new array with count columns lifted out
    Column[] subs = new Column[columns.length - count];
    int i = -1;
    for (int j = 0; j < columns.length; j++) {
      if (columns[j] != null)
        subs[++i] = columns[j];
    }
    return subs;
  }

  /**
   * Takes out every join condition whose two sides now lie in slot joinNode, nulling its slot in
   * joinConditions, and returns them ANDed, or null when there are none.
   */
  private final AST extractJoins(SqlContext sc, int joinNode) throws DataSetException {
    //
    // Extract all join conditions lying entirely within
    // the table node joinNode
    reindexNodes();
    AST matched = null;
    for (int i = 0; i < joinConditions.size; i++) {
      AST x = joinConditions.items[i];
      if (x != null) {
        ColumnNode r1 = ((ColumnNode) x.args[0].ref);
        ColumnNode r2 = ((ColumnNode) x.args[1].ref);
        int n1 = r1.tableIndex;
        int n2 = r2.tableIndex;
        if (n1 == joinNode && n2 == joinNode) {
          joinConditions.items[i] = null;
          matched = andExpressions(matched, x);
        }
      }
    }
    return matched;
  }

  /**
   * Finds a join cursor on table for the given column. A negative column gets a cursor without an
   * index. Otherwise it picks the usable index whose first key is the column and that has the
   * fewest keys, skipping string indexes whose case-insensitivity equals leftOuter. No candidate,
   * or any exception, returns null so the caller joins another way.
   */
  private Cursor findJoinIndex(Cursor table, int column, boolean left, boolean detail, boolean
                               leftOuter) {
    // Find an index whose first key is the join column
    try {
      StorageDataSet dataSet = SqlHelp.getDataSet(table);
      if (column < 0)
        return context.sqlHelp.mkJoinCursor(table);
      DirectIndex[] indexes = MatrixData.getData(dataSet).getIndices();
      DirectIndex gotIt = null;
      if (indexes == null)
        return null;
      Column col = dataSet.getColumn(column);
      String keyName = col.getColumnName();
      boolean isCharIndex = col.getDataType() == Variant.STRING;
      for (int i = 0; i < indexes.length; i++) {
        DirectIndex candidate = indexes[i];
        if (candidate.getVisibleMask() != 14
            || candidate.getInvisibleMask() != 17
            || candidate.getRowFilterListener() != null)
          continue;
        //
        // Check for sorts on the join column first
        //
        SortDescriptor sort = candidate.getSort();
        String[] keys = sort.getKeys();
        if (keys.length > 0 && keyName.equalsIgnoreCase(keys[0])) {
          if (isCharIndex && leftOuter == sort.isCaseInsensitive())
            continue;
          if (gotIt == null || gotIt.getSort().keyCount() > keys.length)
            gotIt = candidate;
        }
      }
      if (gotIt == null)
        return null;
      boolean inverted = gotIt.isInverted();
      Cursor c = context.sqlHelp.mkJoinCursor(table, gotIt, inverted);
      return c;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Offers an index join only when table is an expression cursor over a base table and the join
   * position is a plain column reference. It declines when the other input is over eight times
   * larger: 900 rows shifted right by 3 is 112, above 100.
   */
  private final Cursor tryJoinIndex(SqlContext sc, Cursor table, int column, int position,
                                    Cursor other) {
    if (!(table instanceof SqlExprCursor))
      return null;
    // Do a virtual cursor on this index
    SqlExprCursor expr = (SqlExprCursor) table;
    Cursor source = expr.getSource();
    if (!source.isTable() || !expr.isColumnRef(position))
      return null;
    // Skip when the other input is more than eight times larger
    if (other.getEstimatedRowCount() >> 3 > table.getEstimatedRowCount())
      return null;
    return findJoinIndex(source, column, true, true, true);
  }

  /**
   * First pass over the join conditions: where an index on one side's base table can be probed,
   * that side is joined through the index with the other side as driver. When both sides qualify,
   * the larger one is probed. The driver's entry list is merged into the probed slot, the driver
   * slot is freed, and conditions now inside the joined slot become its filter.
   */
  private final void mergeJoins(SqlContext sc) throws DataSetException {
    //
    // First look for joins driven by indexes
    //
    reindexNodes();
    int joinCount = 0;
    for (int i = 0; i < joinConditions.size; i++) {
      AST x = joinConditions.items[i];
      if (x == null)
        continue;
      ColumnNode ref1 = ((ColumnNode) x.args[0].ref);
      ColumnNode ref2 = ((ColumnNode) x.args[1].ref);
      Cursor cursor1 = tableCursors[ref1.tableIndex];
      Cursor cursor2 = tableCursors[ref2.tableIndex];
      if (cursor1 == null || cursor2 == null)
        continue;
      Cursor c1 = tryJoinIndex(sc, cursor1, ref1.order, ref1.index, cursor2);
      Cursor c2 = tryJoinIndex(sc, cursor2, ref2.order, ref2.index, cursor1);
      // After a swap cursor2 is the indexed side and cursor1 the driver, and ref1 and ref2 follow
      // them.
      if (c1 != null && (c2 == null || cursor1.getEstimatedRowCount() > cursor2.
                         getEstimatedRowCount()))
      {
        // Outer cursor swap
        Cursor t = cursor1;
        cursor1 = cursor2;
        cursor2 = t;
        c2 = c1;
        ColumnNode r = ref1;
        ref1 = ref2;
        ref2 = r;
      }
      if (c2 != null) {
        // Join through the index on the second input
        SqlExprCursor expr2 = (SqlExprCursor) cursor2;
        int left = ref1.tableIndex;
        int right = ref2.tableIndex;
        Cursor indexJoin = sc.sqlHelp.createIndexJoinCursor(cursor1, c2, ref1.index);
        SqlExprCursor joinCursor = new SqlExprCursor(indexJoin, sc, tableEntries[right],
                                       expr2.getSource().getColumnCount(),
                                       tableEntries[left].count, expr2.getFilter(), false);
        tableEntries[right].addAll(tableEntries[left]);
        tableEntries[left] = null;
        tableCursors[left] = null;
        tableCursors[right] = joinCursor;
        joinConditions.items[i] = null;
        AST matched = extractJoins(sc, right);
        joinCursor.setFilter(andExpressions(joinCursor.getFilter(), matched));
        joinCount++;
      }
    }
    // pushDown closes the freed slots and compact removes the nulled conditions.
    if (joinCount > 0) {
      pushDown(joinCount);
      joinConditions.compact();
    }
  }

  /**
   * Joins the two tables of the first condition, together with every other condition between that
   * pair in either orientation. Each distinct equality drops the redundant right column and links
   * its node after the left one. The right side is sorted on its join columns; if that sort is not
   * a merge cursor a master-detail cursor joins it, otherwise the left is sorted too and a merge
   * join is built. The result is materialized into the left slot.
   */
  private final void joinPair(SqlContext sc) throws DataSetException {
    // Join the two tables of the first join condition
    reindexNodes();
    int joinCount = 0;
    AST x = joinConditions.items[0];
    ColumnNode ref1 = ((ColumnNode) x.args[0].ref);
    ColumnNode ref2 = ((ColumnNode) x.args[1].ref);
    int left = ref1.tableIndex;
    int right = ref2.tableIndex;
    Column[] cols1 = tableCursors[left].getColumns();
    Column[] cols2 = tableCursors[right].getColumns();
    IndexMap leftMap = new IndexMap();
    IndexMap rightMap = new IndexMap();
    leftMap.add(ref1.index);
    rightMap.add(ref2.index);
    Column[] all1 = new Column[cols1.length];
    System.arraycopy(cols1, 0, all1, 0, cols1.length);
    Column[] all2 = new Column[cols2.length];
    System.arraycopy(cols2, 0, all2, 0, cols2.length);
    if (x.tag == 6) {
      joinCount++;
      all2[ref2.index] = null;
      ref2.linkAfter(ref1);
      tableEntries[right].items[ref2.index] = null;
    }
    joinConditions.items[0] = null;
    for (int i = 1; i < joinConditions.size; i++) {
      AST y = joinConditions.items[i];
      ColumnNode r1 = ((ColumnNode) y.args[0].ref);
      ColumnNode r2 = ((ColumnNode) y.args[1].ref);
      int j = r1.tableIndex;
      int k = r2.tableIndex;
      if (j == right && k == left) {
        ColumnNode t = r1;
        r1 = r2;
        r2 = t;
      }
      else if (j != left || k != right)
        continue;
      leftMap.add(r1.index);
      rightMap.add(r2.index);
      // The null check stops a second condition on the same right column from dropping it twice;
      // for a.x = b.y and a.z = b.y joinCount stays 1, so dropColumns gets the right count.
      if (y.tag == 6 && all2[r2.index] != null) {
        joinCount++;
        all2[r2.index] = null;
        r2.linkAfter(r1);
        tableEntries[right].items[r2.index] = null;
      }
      joinConditions.items[i] = null;
    }
    int[] leftOut = new int[leftMap.size()];
    int[] rightOut = new int[rightMap.size()];
    leftMap.copyTo(leftOut);
    rightMap.copyTo(rightOut);
    all2 = dropColumns(all2, joinCount);
    tableEntries[right].compact();
    SortDescriptor r = new SortDescriptor(null, null, null, false, false, null);
    Cursor b = sc.sqlHelp.createSortCursor(tableCursors[right],
                                     cols2, all2, r, rightOut, true, true);
    b.compact(true);
    int[] projection = sc.sqlHelp.getSortProjections(b);
    Cursor c;
    if (!b.isMergeCursor()) {
      Cursor[] joinees = new Cursor[2];
      joinees[0] = tableCursors[left];
      joinees[1] = b;
      int[] leftCols = new int[2];
      // Slot 0 is the master's entry and slot 1 holds how many join columns the single detail
      // uses.
      leftCols[1] = leftOut.length;
      c = sc.sqlHelp.createMasterCursor(joinees, leftOut, leftCols);
      tableEntries[left].addAll(tableEntries[right]);
      tableEntries[right] = null;
    }
    else {
      r = new SortDescriptor(null, null, null, false, false, null);
      Cursor a = sc.sqlHelp.createSortCursor(tableCursors[left], cols1, all1, r, leftOut, true, true);
      a.compact(false);
      int[] mjProjection = sc.sqlHelp.getSortProjections(a);
      // When the left sort has duplicates, the inputs are swapped if the left is not a merge
      // cursor; otherwise the right side is copied into a temp table first.
      if (b.isMergeCursor() && a.hasDuplicates()) {
        if (!a.isMergeCursor()) {
          // Exchange the two inputs
          Cursor t = b;
          b = a;
          a = t;
          int[] z = projection;
          projection = mjProjection;
          mjProjection = z;
          int n = right;
          right = left;
          left = n;
        }
        else {
          b = sc.sqlHelp.makeTempTable(b, true, true, true);
        }
      }
      boolean uniqueLeft = !a.hasDuplicates();
      boolean uniqueRight = !b.hasDuplicates();
      tableEntries[left].addAll(tableEntries[right]);
      tableEntries[right] = null;
      c = sc.sqlHelp.createMergeJoinCursor(a, b, rightOut.length, uniqueLeft, uniqueRight,
                                     mjProjection, projection);
    }
    Cursor links = sc.sqlHelp.makeTempTable(c, true, true, false);
    tableCursors[left] = links;
    tableCursors[right] = null;
    pushDown(1);
    joinConditions.compact();
  }

  /**
   * Finds a star join: the master is the table related through join conditions to the most other
   * tables whose estimated size is under 131072. Every related table is sorted on its join
   * columns, loses columns made redundant by equalities, and joins the master in one master
   * cursor. Conditions that end up inside the master slot become residual filters. Returns false
   * when no table has a small related table.
   */
  private final boolean joinStar(SqlContext sc) throws DataSetException {
    //
    // For each table collect the related tables (bitmask), their number and the
    // number of join conditions. Only tables estimated below 131072 bytes count.
    //
    int[] relations = new int[tableCount];
    int[] refCount = new int[tableCount];
    int[] refWeight = new int[tableCount];
    reindexNodes();
    for (int j = 0; j < joinConditions.size; j++) {
      AST x = joinConditions.items[j];
      ColumnNode r1 = ((ColumnNode) x.args[0].ref);
      ColumnNode r2 = ((ColumnNode) x.args[1].ref);
      int n1 = r1.tableIndex;
      int n2 = r2.tableIndex;
      int bit1 = 1 << n1;
      int bit2 = 1 << n2;
      if (bit1 != 0 && tableSizes[n1] < 131072) {
        // refWeight counts every condition between the pair, while refCount counts distinct
        // related tables through the relations bitmask.
        refWeight[n2]++;
        if ((bit1 & relations[n2]) == 0) {
          relations[n2] |= bit1;
          refCount[n2]++;
        }
      }
      if (bit2 != 0 && tableSizes[n2] < 131072) {
        refWeight[n1]++;
        if ((bit2 & relations[n1]) == 0) {
          relations[n1] |= bit2;
          refCount[n1]++;
        }
      }
    }
    //
    // The master relates to the most tables; ties go to the larger table
    //
    int master = -1;
    int maxRefCount = 0;
    for (int j = 0; j < tableCount; j++) {
      int q = refCount[j] - maxRefCount;
      // Ties on relation count go to the table with the larger estimated size; when all counts are
      // 0 master stays -1.
      if (q > 0 || (q == 0 && maxRefCount > 0 && tableSizes[j] > tableSizes[master])) {
        maxRefCount = refCount[j];
        master = j;
      }
    }
    //
    // If no related tables, not a star join
    //
    if (master < 0)
      return false;
    int mask = relations[master];
    int conditionCount = refWeight[master];
    int end = refCount[master];
    int[] leftOut = new int[conditionCount];
    int[] leftCols = null;
    // leftCols is only needed when some related table joins through more than one condition;
    // otherwise null is passed.
    if (conditionCount > end)
      leftCols = new int[tableCount];
    Cursor[] joinees = new Cursor[end + 1];
    int outPos = -1;
    int pos = 0;
    for (int table = 0; table < tableCount; table++) {
      if (((1 << table) & mask) == 0)
        continue;
      //
      // Sort the related table on its join columns
      //
      Cursor c = tableCursors[table];
      Column[] allColumns = c.getColumns();
      Column[] keptColumns = new Column[allColumns.length];
      System.arraycopy(allColumns, 0, keptColumns, 0, allColumns.length);
      int[] cols = null;
      int colPos = -1;
      int dropped = 0;

      for (int j = 0; j < joinConditions.size; j++) {
        AST x = joinConditions.items[j];
        if (x == null)
          continue;
        ColumnNode r1 = ((ColumnNode) x.args[0].ref);
        ColumnNode r2 = ((ColumnNode) x.args[1].ref);
        // Orients the condition so r1 is on the master and r2 on the related table; conditions
        // between other tables are left for later.
        if (master == r2.tableIndex && table == r1.tableIndex) {
          ColumnNode t = r2;
          r2 = r1;
          r1 = t;
        }
        else if (master != r1.tableIndex || table != r2.tableIndex)
          continue;
        joinConditions.items[j] = null;
        if (cols == null)
          cols = new int[1];
        else {
          int newcols[] = new int[cols.length + 1];
          System.arraycopy(cols, 0, newcols, 0, cols.length);
          cols = newcols;
        }
        cols[++colPos] = r2.index;
        leftOut[++outPos] = r1.index;
        if (x.tag == 6 && keptColumns[r2.index] != null) {
          // An equality makes the detail column redundant
          dropped++;
          keptColumns[r2.index] = null;
          r2.linkAfter(r1);
          tableEntries[table].items[r2.index] = null;
        }
      }
      keptColumns = dropColumns(keptColumns, dropped);
      tableEntries[table].compact();
      tableEntries[master].addAll(tableEntries[table]);
      tableEntries[table] = null;
      SortDescriptor r = new SortDescriptor(null, null, null, false, false, null);
      Cursor sort = sc.sqlHelp.createSortCursor(c, allColumns, keptColumns, r, cols, true, true);
      sort.compact(true);
      // The source cursor is closed once the sort cursor that reads it is built.
      c.close();
      tableCursors[table] = null;
      pos++;
      joinees[pos] = sort;
      if (leftCols != null) {
        leftCols[pos] = cols.length;
      }
    }
    //
    // Master is the left driver
    //
    joinees[0] = tableCursors[master];
    Cursor join = sc.sqlHelp.createMasterCursor(joinees, leftOut, leftCols);
    AST matched = extractJoins(sc, master);
    if (matched != null)
      residualFilters.add(matched);
    // The join is materialized when tables outside the star remain, so later joins read a stored
    // result.
    if (tableCount > joinees.length) {
      join = sc.sqlHelp.makeTempTable(join, true, true, false);
    }
    tableCursors[master] = join;
    // Frees one slot per detail table; the master slot keeps the join.
    pushDown(joinees.length - 1);
    joinConditions.compact();
    return true;
  }

  /**
   * Product of the tables' estimated row counts, or -1 once any table or the running product
   * exceeds 10000; 20 and 30 rows give 600. A non-positive value stops the loop.
   */
  private final int estimateRows(Cursor[] cursors) {
    int est = 1, t;
    for (int i = 0; est > 0 && i < tableCount; i++) {
      t = cursors[i].getEstimatedRowCount();
      if (t > 10000)
        est = -1;
      else if (est == 1)
        est = t;
      else
        est = est * t;
      if (est > 10000)
        est = -1;
    }
    return est;
  }

  /**
   * Estimated bytes per table as rows times row size computed in long. A negative or overflowing
   * product becomes Integer.MAX_VALUE, which keeps that table out of star join relations.
   */
  private final int[] estimateSizes() throws DataSetException {
    int nodeno;
    int[] sizes = new int[tableCount];
    for (nodeno = 0; nodeno < tableCount; nodeno++) {
      long est = (long) tableCursors[nodeno].getEstimatedRowCount()
          * tableCursors[nodeno].getEstimatedRowSize();
      if (est < 0 || est > Integer.MAX_VALUE)
        est = Integer.MAX_VALUE;
      sizes[nodeno] = (int) est;
    }
    return sizes;
  }

  /**
   * Adds one to the count of every column node reached through a tag 68 leaf, so each node knows
   * how often the query uses it.
   */
  private final void countRefs(AST x) {
    if (x != null) {
      if (x.args != null) {
        for (int j = 0; j < x.args.length; j++)
          countRefs(x.args[j]);
      }
      else if (x.tag == 68)
        ((ColumnNode) x.ref).count++;
    }
  }

  private final void countRefsIn(ExprSet joinConditions) {
    if (joinConditions != null) {
      for (int i = 0; i < joinConditions.size; i++)
        countRefs(joinConditions.items[i]);
    }
  }

  /**
   * Builds this plan's cursor. Chosen access cursors replace the table cursors. For several
   * tables, each is wrapped in an expression cursor with its pushed filters, joined by index, star
   * and pair joins, and cross-joined, and leftover conditions become the WHERE of the final
   * cursor. For a later plan in a chain, the earlier plans' expressions, combined with tag 1 in a
   * tag 20 node, are ANDed in, and this plan's own expression is then added to filterList.
   */
  private final Cursor buildCursor(SqlContext sc, AST select, Cursor[] tableCursors, ExprSet filterList) throws
      DataSetException {
    AST predicate = combineAst(residualFilters, null, 2);
    AST fields = select.args[1];
    AST where = null;
    AST groupBy = null;
    AST[] tableAsts = select.args[0].args;

    if (filterList != null && filterList.size > 0)
      groupBy = AST.unary(0, 20, combineAst(filterList, null, 1));
    this.tableCursors = new Cursor[tableCount];
    for (int x = 0; x < tableCount; x++) {
      if (this.inputCursors[x] != null)
        this.tableCursors[x] = inputCursors[x];
      else
        this.tableCursors[x] = tableCursors[x];
    }
    // With one table there is no join, so the pushed filters alone are the condition and
    // tableEntries is nulled, which passes false to the final cursor.
    if (tableCount == 1) {
      tableEntries = null;
      where = getPlanFor(0);
    }
    else {
      QueryPlan[] tables = new QueryPlan[tableCount];
      for (int x = 0; x < tableCount; x++) {
        QueryPlan t = (QueryPlan) tableAsts[x].ref;
        tables[x] = t;
        // Ties each table's QueryPlan to its slot before its nodes are collected into the entry
        // list.
        t.resetNodes(x); // Map QueryPlan to new ordinal position
      }
      countRefs(predicate);
      countRefsIn(joinConditions);
      countRefs(fields);
      countRefs(groupBy);
      for (int i = 0; i < tableCount; i++) {
        ExprList expr = tableEntries[i];
        tables[i].collectNodes(expr);
        Cursor cursor = this.tableCursors[i];
        // The access cursor's row count becomes the estimate of the expression cursor wrapped
        // around it.
        int rowCount = cursor.getRowCount();
        AST planFor = getPlanFor(i);
        Cursor selectCursor = new SqlExprCursor(cursor, sc, expr, planFor, false);
        selectCursor.setEstimatedRowCount(rowCount);
        this.tableCursors[i] = selectCursor;
        tableEntries[i] = expr;
      }
      reindexNodes();
      if (joinConditions != null) {
        tableSizes = estimateSizes();
        mergeJoins(sc);
        // Star joins repeat while they succeed, then pairwise joins consume the conditions that
        // remain.
        while (tableCount > 1 && joinConditions.size > 0 && joinStar(sc))
        {}
        while (tableCount > 1 && joinConditions.size > 0)
          joinPair(sc);
      }
      //
      // Cross join whatever tables remain
      //
      if (tableCount > 1) {
        int i;
        Cursor[] args;
        args = new Cursor[tableCount];
        // Every table but the first is materialized before the cross product, and all entry lists
        // move into slot 0.
        for (i = 1; i < args.length; i++) {
          Cursor c = this.tableCursors[i];
          args[i] = sc.sqlHelp.makeTempTable(c, true, true, false);
          tableEntries[0].addAll(tableEntries[i]);
          tableEntries[i] = null;
        }
        args[0] = this.tableCursors[0];
        Cursor cross = sc.sqlHelp.createCrossProductCursor(args);
        cross.setEstimatedRowCount(estimateRows(args));
        this.tableCursors[0] = cross;
        for (i = 1; i < tableCount; i++)
          this.tableCursors[i] = null;
        tableCount = 1;
      }
      //
      // Now, finally, if there are any residual join conditions
      // collapse them into the where
      //
      reindexNodes();
      // Remaining join conditions are folded onto the residual filters, and the result is ANDed
      // with where.
      AST cond = combineAst(joinConditions, combineAst(residualFilters, null, 2), 2);
      if (cond != null)
        where = andExpressions(cond, where);
    }
    if (groupBy != null)
      where = andExpressions(where, groupBy);
    if (filterList != null)
      filterList.add(expression);
    Cursor baseCursor = this.tableCursors[0];
    // The final cursor is kept in planCursor so closeCursors can close it.
    planCursor = new SqlExprCursor(baseCursor, sc, fields.args, where, (tableEntries != null),
                                   false);
    Cursor firstCursor = planCursor;
    firstCursor.setEstimatedRowCount(firstCursor.getEstimatedRowCount());
    return firstCursor;
  }

  /**
   * Sorts for ORDER BY and DISTINCT. A sort item's low 31 bits hold the column number plus one and
   * its sign bit marks descending, so 0x80000003 means column 2 descending. With DISTINCT, columns
   * missing from the ORDER BY are appended ascending: four columns ordered by column 2 give keys
   * 2, 0, 1, 3. Without ORDER BY an identity sort is used. The last select.auxValue columns are
   * left out of the result.
   */
  private static Cursor sortAndDistinct(SqlContext sc, Cursor inner, AST select) throws
      DataSetException {
    Column[] columns = inner.getColumns();
    int colCount;
    colCount = columns.length;
    AST[] sort = (select.args[5] == null) ? null : select.args[5].args;
    boolean distinct = select.intValue != 0;
    int[] indexes = null;
    boolean[] descend = null;
    int count = 0;
    if (sort == null) {
      //
      // Distinct only generates an identity sort on the entire cursor
      //
      indexes = new int[colCount];
      for (int j = 0; j < colCount; j++)
        indexes[j] = j;
    }
    else {
      boolean[] index = null;
      if (distinct) {
        //
        // DISTINCT sorts on every column; count those the ORDER BY leaves out
        //
        count = colCount;
        index = new boolean[colCount];
        for (int j = 0; j < sort.length; j++) {
          // The index array keeps a column listed twice in the ORDER BY from being subtracted
          // twice.
          int col = (sort[j].intValue & 0x7fffffff) - 1;
          if (!index[col]) {
            index[col] = true;
            count--;
          }
        }
      }
      indexes = new int[sort.length + count];
      descend = new boolean[sort.length + count];
      for (int j = 0; j < sort.length; j++) {
        AST p = sort[j];
        indexes[j] = (p.intValue & 0x7fffffff) - 1;
        descend[j] = (p.intValue & 0x80000000) != 0;
      }
      if (distinct) {
        count = sort.length;
        for (int j = 0; j < colCount; j++) {
          if (!index[j]) {
            indexes[count++] = j;
          }
        }
      }
    }
    //
    // Now get rid of extra cols
    //
    Column[] keep = columns;
    if (select.auxValue > 0) {
      keep = new Column[columns.length - select.auxValue];
      System.arraycopy(columns, 0, keep, 0, keep.length);
    }
    SortDescriptor r = new SortDescriptor(null, null, descend, false, distinct, null);
    Cursor dest = sc.sqlHelp.createSortCursor(inner, columns, keep, r, indexes, false, false);
    inner.close();
    return dest;
  }

  /**
   * Builds the rows of a SELECT without grouping. A constant WHERE skips the tables, no WHERE uses
   * makeSelectCursor directly, and otherwise a plan chain is built. A missing plan, a lone
   * contradictory plan or more than 15 plans fall back to a plain filtered scan. Several plans
   * have their results appended into one temp table, sharing filterList so each later plan sees
   * the earlier plans' expressions.
   */
  private static Cursor buildSelect(SqlContext sc, AST select) throws DataSetException {
    Cursor selectCursor = null;
    AST[] tables = select.args[0].args;
    AST where = select.args[2];
    //
    // Constant WHERE clause
    //
    if (where != null && where.isConstant())
      return makeSelectCursor(sc, select, null);
    //
    // Compile all the table cursors in the order specified in the query
    //
    Cursor[] cursors = new Cursor[tables.length];
    for (int i = 0; i < tables.length; i++)
      cursors[i] = ((QueryPlan) tables[i].ref).cursor;
    if (where == null)
      selectCursor = makeSelectCursor(sc, select, cursors);
    else {
      Plan plan = buildPlan(sc, select.args[2], tables, cursors);
      if (plan == null || (plan.next == null && plan.contradiction) || plan.chainLength() > 15) {
        selectCursor = makeSelectCursor(sc, select, cursors);
      }
      else {
        ExprSet filterList = (plan.chainLength() <= 1) ? null : ExprSet.create();
        Cursor cursor = selectCursor = plan.buildCursor(sc, select, cursors, filterList);
        if (plan.chainLength() > 1) {
          //
          // Append the results of the remaining plans
          //
          Cursor c = cursor;
          selectCursor = sc.sqlHelp.makeTempTable(c, true, true, false);
          plan = plan.next;
          do {
            Cursor nextCursor = plan.buildCursor(sc, select, cursors, filterList);
            sc.sqlHelp.append(selectCursor, nextCursor);
            plan = plan.next;
          }
          while (plan != null);
        }
      }
    }
    return selectCursor;
  }

  /**
   * Builds a grouped query. Calcs with a null argument are moved to the end and flagged calcs to
   * the front. An inner select projects one GROUPj column per group key and one CALCj column per
   * calc, which is sorted on the group keys and aggregated. With more than one flagged calc, all
   * but the last are each aggregated on their own sorted copy of a temp table, and the pieces are
   * read side by side by a parallel cursor.
   */
  private static Cursor buildGroupBy(SqlContext sc, AST select) throws DataSetException {
    AST groupBy = select.args[3];
    ExprSet groupExprs = ExprSet.create();
    AST calcs = select.args[7];
    int numGroups = (groupBy != null) ? groupBy.args.length : 0;
    int sortKeyCount = numGroups;
    int length = calcs.args.length;
    //
    // Move calcs flagged by intValue up front
    //
    int numNumeric = 0;
    int[] useSet = null;
    for (int i = 0; i < length; i++) {
      AST operation = calcs.args[i];
      if (operation.args[0] == null) {
        length--;
        if (length == i)
          break;
        // Move the calc down and retry this slot
        calcs.args[i] = calcs.args[length];
        calcs.args[length] = operation;
        i--;
      }
      else if (operation.intValue != 0) {
        if (sortKeyCount == numGroups)
          sortKeyCount++;
        if (numNumeric < i) {
          calcs.args[i] = calcs.args[numNumeric];
          calcs.args[numNumeric] = operation;
        }
        numNumeric++;
      }
    }
    // Calcs computed in cursors of their own
    int shiftCount = (numNumeric > 1) ? numNumeric - 1 : 0;
    // sortKeyCount is the group count, plus one key slot when any flagged calc exists.
    if (sortKeyCount > 0)
      useSet = new int[sortKeyCount];
    for (int j = 0; j < numGroups; j++) {
      AST g = AST.item(0, (Identifier) null, groupBy.args[j]);
      g.value = "GROUP".concat(String.valueOf(j)); // NO I18N
      // Group expressions are added first, so useSet[j] is j and the group keys are the leading
      // columns.
      useSet[j] = groupExprs.size;
      g.copyFrom(groupBy.args[j]);
      groupExprs.add(g);
    }
    for (int j = 0; j < length; j++) {
      AST calc = calcs.args[j];
      AST s = calc.args[0];
      AST a = AST.item(0, (Identifier) null, s);
      a.value = "CALC".concat(String.valueOf(j)); // NO I18N
      a.copyFrom(s);
      groupExprs.add(a);
      //
      // Map refs
      //
      if (j < shiftCount)
        calc.auxValue = numGroups + calcs.args.length - shiftCount + j;
      else
        calc.auxValue = j - shiftCount + numGroups;
    }
    for (int j = length; j < calcs.args.length; j++)
      calcs.args[j].auxValue = j - shiftCount + numGroups;
    //
    // New fields list
    //
    AST simpler = AST.select(0, 0, groupExprs, null, null, null, null, null, null, null);
    simpler.args[0] = select.args[0];
    simpler.args[2] = select.args[2];
    if (simpler.args[1] == null)
      simpler.args[1] = AST.list(new AST[0]);
    Cursor inner = buildSelect(sc, simpler);
    // Group column nodes are pointed at their positions in the inner select's output.
    for (int j = 0; j < numGroups; j++)
      ((ColumnNode) groupBy.args[j].ref).index = j;
    Column[] columns = inner.getColumns();
    int est = -1;
    Cursor aggregated;
    // With no flagged calc and no groups the inner rows are aggregated unsorted; otherwise they
    // are sorted on the group keys, plus the single flagged calc's column when there is one.
    if (numNumeric <= 1) {
      if (useSet == null)
        est = inner.getRowCount();
      else {
        if (numNumeric > 0) {
          useSet[numGroups] = numGroups;
        }
        SortDescriptor r = new SortDescriptor(null, null, null, false, false, null);
        Cursor sorted = sc.sqlHelp.createSortCursor(inner, columns, columns, r, useSet, false, false);
        est = sorted.getRowCount();
        inner.close();
        inner = sorted;
      }
      aggregated = new SqlAggregateCursor(inner, sc, length, numGroups, calcs.args, false, false);
    }
    else {
      //
      // Make a temp table out of inner, then compute each of the first calcs
      // in a cursor of its own and the rest together.
      //
      Cursor[] calculators = new Cursor[numNumeric];
      Cursor base = sc.sqlHelp.makeTempTable(inner, true, true, false);
      Column[] baseColumns = new Column[1];
      AST[] calc1 = new AST[1];
      for (int j = 0; j < shiftCount; j++) {
        calc1[0] = calcs.args[j];
        baseColumns[0] = columns[numGroups + j];
        // The extra sort key is this calc's own column, and the fifth SortDescriptor argument is
        // the one sortAndDistinct uses for DISTINCT.
        useSet[numGroups] = numGroups + j; // offset key col
        SortDescriptor r = new SortDescriptor(null, null, null, false, true, null);
        Cursor sorted = sc.sqlHelp.createSortCursor(base, columns, baseColumns, r, useSet, false, false);
        SqlAggregateCursor agg = new SqlAggregateCursor(sorted, sc, 1, numGroups, calc1, true, true);
        calculators[j + 1] = sc.sqlHelp.makeTempTable(agg, true, true, false);
      }
      //
      // Now the remaining calcs
      //
      int nonnumeric = calcs.args.length - shiftCount;
      int remaining = length - shiftCount;
      AST[] rest = new AST[nonnumeric];
      Column[] restColumns = new Column[numGroups + remaining];
      System.arraycopy(calcs.args, shiftCount, rest, 0, nonnumeric);
      System.arraycopy(columns, 0, restColumns, 0, numGroups);
      System.arraycopy(columns, numGroups + shiftCount, restColumns, numGroups, remaining);
      // The remaining aggregation sorts on the groups plus the column of the one flagged calc not
      // shifted out.
      useSet[numGroups] = numGroups + shiftCount;
      boolean nexting = nonnumeric == 1;
      SortDescriptor r = new SortDescriptor(null, null, null, false, nexting, null);
      Cursor iSorted = sc.sqlHelp.createSortCursor(base, columns, restColumns, r, useSet, false, false);
      est = iSorted.getRowCount();
      calculators[0] = new SqlAggregateCursor(iSorted, sc, remaining, numGroups, rest, nexting, false);
      aggregated = sc.sqlHelp.createParallelCursor(calculators);
      //
      // Dump temp files
      //
      base.close();
    }
    // The select list is evaluated over the aggregated rows with select.args[4] as the condition.
    Cursor destCursor = new SqlExprCursor(aggregated, sc, select.args[1].args, select.args[4], true, false);
    destCursor.setEstimatedRowCount(est);
    return destCursor;
  }

  /**
   * Entry point for a query: builds the cursor tree, replaces any result that is not a table with
   * a temp cursor from the state, and makes that cursor the owner of the blob set up first.
   */
  static Cursor openCursor(SqlContext sc, AST select) throws DataSetException {
    sc.sqlHelp.mkBlob();
    Cursor selectCursor = buildQuery(sc, select);
    if (!selectCursor.isTable())
      selectCursor = sc.state.obtainTempCursor(sc, selectCursor);
    sc.sqlHelp.setBlobOwner(selectCursor);
    return selectCursor;
  }

  /**
   * The rows of a SELECT, or of a UNION's selects one after the other, sorted and made distinct as
   * the statement asks.
   */
  private static Cursor buildQuery(SqlContext sc, AST select) throws DataSetException {
    Cursor selectCursor;
    if (select.tag == 78) {
      AST[] selects = select.args[0].args;
      Cursor[] parts = new Cursor[selects.length];
      for (int i = 0; i < parts.length; i++)
        parts[i] = buildQuery(sc, selects[i]);
      selectCursor = sc.sqlHelp.createUnionCursor(parts);
      // The union takes the codecs of its columns from its selects in first().
      selectCursor.first();
    }
    else if (select.args[7] != null)
      selectCursor = buildGroupBy(sc, select);
    else
      selectCursor = buildSelect(sc, select);
    //
    // Apply ORDER BY and DISTINCT
    //
    if (select.args[5] != null || select.intValue != 0)
      selectCursor = sortAndDistinct(sc, selectCursor, select);
    return selectCursor;
  }

  /**
   * Writes each src row back into dest: column 0 is the row number and columns 1 on go to
   * positions 0 on of the cached current row. src is null when nothing matched, since appendRows
   * only creates the temp table after a successful first().
   */
  private static int copyRows(SqlContext sc, Cursor src, StorageDataSet dest,
                              AST[] columns) throws DataSetException {
    int count = 0;
    if (src == null)
      return count;
    src.first();
    DataRow row = sc.state.currentRow;
    long rowno;
    do {
      for (int j = 1; j < columns.length; j++)
        row.setVariant(j - 1, src.getValue(j));
      count++;
      rowno = src.getValue(0).getLong();
      MatrixData.updateRow(dest, rowno, row);
    }
    while (src.next());
    src.close();
    return count;
  }

  private static Cursor appendRows(Cursor rowSet, SqlContext sc, StorageDataSet dest,
                                   Cursor src, AST[] columns, AST table, AST where) throws
      DataSetException {
    Cursor tuples = new SqlExprCursor(src, sc, columns, where, false, false);
    if (tuples.first()) {
      if (rowSet == null)
        rowSet = sc.sqlHelp.makeTempTable(tuples, false, true, false);
      else
        sc.sqlHelp.append(rowSet, tuples);
    }
    return rowSet;
  }

  /**
   * Updates rows while scanning src, through one tuple cursor cached in the state; later calls
   * attach the new source to the cursor built on the first call. Returns the number of rows
   * updated.
   */
  private static int updateRowsFrom(SqlContext sc, StorageDataSet dest, Cursor src,
                                    AST[] columns, AST table, AST where) throws DataSetException {
    //
    // Reuse the cached tuple generator when there is one
    //
    SqlExprCursor tuples = null;
    if (sc.state.tempTable == null) {
      tuples = new SqlExprCursor(src, sc, columns, where, false, true);
      sc.state.tempTable = tuples;
    }
    else {
      tuples = sc.state.tempTable;
      tuples.attach(src, sc);
    }
    int count = 0;
    long rowno;
    boolean gotit = tuples.first();
    DataRow row = sc.state.currentRow;
    if (gotit) {
      do {
        for (int j = 1; j < columns.length; j++)
          row.setVariant(j - 1, tuples.getValue(j));
        rowno = tuples.getValue(0).getLong();
        MatrixData.updateRow(dest, rowno, row);
        gotit = tuples.next();
        count++;
      }
      while (gotit);
    }
    return count;
  }

  /**
   * Compares the source's index key names, case-sensitively, with the value of each updated-column
   * node; when one matches, updateRows collects all rows before writing instead of updating during
   * the scan.
   */
  private static boolean hasIndexKey(SqlContext sc, AST[] destColNames, Cursor source0) throws
      DataSetException {
    //
    // True if an index key of the source is one of the updated columns
    //
    String[] sourceColNames = sc.sqlHelp.getIndexKeys(source0);
    if (sourceColNames == null)
      return false;
    for (int j = 0; j < sourceColNames.length; j++) {
      String columnName = sourceColNames[j];
      for (int k = 0; k < destColNames.length; k++)
        if (columnName.equals(destColNames[k].value))
          return true;
    }
    return false;
  }

  /**
   * Runs an UPDATE on one table. values[0] yields the row number and values[1] on the new column
   * values. The current row is built once with the updated column names and kept in the state.
   * Without a usable plan all matching rows are collected and then written; a lone contradictory
   * plan updates nothing.
   */
  static int updateRows(SqlContext sc, AST update) throws DataSetException {
    AST where = update.args[2];
    QueryPlan table = (QueryPlan) update.args[0].ref;
    AST[] values = null;
    int rowCount = 0;
    AST[] mappings;
    StorageDataSet dest;
    mappings = new AST[] { update.args[0] };
    values = update.args[1].args;
    Cursor[] cursors = new Cursor[1];
    dest = table.dataSet;
    if (sc.state.currentRow == null) {
      String[] columnNames;
      columnNames = new String[values.length - 1];
      for (int j = 1; j < values.length; j++)
        columnNames[j - 1] = dest.getColumn(values[j].auxValue).
            getColumnName();
      //
      // Cache a row holding the updated columns
      //
      sc.state.currentRow = new DataRow(dest, columnNames);
    }
    cursors[0] = table.cursor;
    Plan plan = (where == null) ? null : buildPlan(sc, where, mappings, cursors);
    if (plan == null) {
      Cursor r = null;
      r = appendRows(r, sc, dest, cursors[0], values, mappings[0], where);
      rowCount = copyRows(sc, r, dest, values);
    }
    else {
      if (plan.next == null && plan.contradiction) {
        // Contradiction detected, no rows.
        rowCount = 0;
      }
      else {
        // Several plans, or an update to an index key column, collect every matching row into a
        // temp table before any is written; otherwise rows are updated while the single plan's
        // cursor scans.
        if (plan.next != null || hasIndexKey(sc, values, plan.inputCursors[0])) {
          Cursor r = null;
          //
          // Collect the rows of every plan before updating
          //
          do {
            r = appendRows(r, sc, dest, plan.inputCursors[0], values, mappings[0],
                           plan.getPlanFor(0));
            plan = plan.next;
          }
          while (plan != null);

          rowCount = copyRows(sc, r, dest, values);
        }
        else {
          //
          // Update while scanning
          //
          rowCount = updateRowsFrom(sc, dest, plan.inputCursors[0], values, mappings[0],
                                    plan.getPlanFor(0));
        }
      }
    }
    return rowCount;
  }

  /**
   * Deletes the rows of table matching where and returns how many were deleted. Row ids of the
   * matches are gathered before any delete, the first five in rowIds and the rest in a temp table.
   * With five or fewer matches destNo ends at the match count; otherwise it ends at 5 plus the
   * temp table's row count.
   */
  private static int joinCount(SqlContext sc, Cursor source0, QueryPlan table, AST where) throws
      DataSetException {
    long[] rowIds = new long[5];
    Cursor idSet = null;
    int destNo = 0;
    AST unary = new AST(0, 68, null, null, 0, -1, null);
    unary.ref = table.getExtra();
    unary = new AST(0, 67, "ANY", new AST[] {unary});
    ((ExprType) unary).typeCode = 5;
    //
    // Collect the row ids of the matching rows
    //
    Cursor tableCursor = new SqlExprCursor(source0, sc, new AST[] {unary}, where, false, false);
    if (tableCursor.first()) {
      //
      // Keep the first row ids in a small buffer
      //
      destNo--;
      do {
        if (destNo >= 4) {
          //
          // Spill the remaining row ids to a temp table
          //
          idSet = sc.sqlHelp.makeTempTable(tableCursor, false, false, false);
          destNo += idSet.getRowCount();
          break;
        }
        destNo++;
        rowIds[destNo] = tableCursor.getValue(0).getLong();
      }
      while (tableCursor.next());
      destNo++;
      MatrixData data = MatrixData.getData(table.dataSet);
      int setLimit = Math.min(destNo, 5);
      for (int j = 0; j < setLimit; j++)
        data.deleteRow(rowIds[j]);
      if (idSet != null) {
        idSet.first();
        do
          data.deleteRow(idSet.getValue(0).getLong());
        while (idSet.next());
        idSet.close();
      }
    }
    return destNo;
  }

  /**
   * Runs a DELETE. Without a WHERE every row is deleted and the data set is closed. With one, each
   * plan that is not contradictory deletes its own matches and the counts are summed; without a
   * plan the whole table is scanned with the WHERE.
   */
  static int deleteRows(SqlContext sc, AST delete) throws DataSetException {
    AST where = delete.args[1];
    QueryPlan dest = (QueryPlan) delete.args[0].ref;
    AST[] cond;
    int rowCount = 0;
    StorageDataSet table;
    Cursor[] cursors;
    if (where == null) {
      //
      // Unconditional delete
      //
      table = dest.dataSet;
      rowCount = table.getRowCount();
      table.deleteAllRows();
      table.close();
      return rowCount;
    }
    table = dest.dataSet;
    cond = new AST[1];
    cursors = new Cursor[1];
    cond[0] = delete.args[0];
    cursors[0] = dest.cursor;
    Plan plan = buildPlan(sc, where, cond, cursors);
    if (plan == null) {
      rowCount = joinCount(sc, cursors[0], dest, where);
    }
    else {
      // Plans whose own filters contradict are skipped.
      do {
        if (!plan.contradiction)
          rowCount += joinCount(sc, plan.inputCursors[0], dest, plan.getPlanFor(0));
        plan = plan.next;
      }
      while (plan != null);
    }
    return rowCount;
  }


  /**
   * Filter position matched by each key of the index being tested in findIndex.
   */
  private int[] keyPositions; // Exprs that show up as equality keys
  private Variant[] keyValues; // Values used in index range
  /**
   * Reused by chooseCursor on later runs of the same plan and closed by closeCursors.
   */
  public SqlNavCursor[] selectCursors; // Cursors mapped by node number
  public SqlExprCursor planCursor;
  private int[] matchedExprs; // Exprs matched by the chosen index
  private int keyCount; // Number of keys matched above

  /**
   * Constructs a new Plan over tableCount tables for the given expression.
   */
  private Plan(SqlContext c, int tableCount, AST select) {
    context = c;
    expression = select;
    this.tableCount = tableCount;
    localFilters = null;
    pushedFilters = null;
    rowCounts = new int[tableCount];
    inputCursors = new Cursor[tableCount];
    tableEntries = new ExprList[tableCount];
    // The empty entry lists and residual set let rebindOperand and classifyPredicate add to them
    // without null checks; selectCursors is only created in linkPlansInit.
    residualFilters = ExprSet.create();
    for (int i = 0; i < tableCount; i++) {
      tableEntries[i] = new ExprList(0);
    }
  }
}
