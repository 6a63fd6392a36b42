/*
 * Resolves a parsed SQL statement tree in place. It binds table and column references through two
 * scope chains, gives each node a type code and scale, checks operand types, inserts casts and
 * default values, and folds constant subtrees into literals. resolveNode is the central recursive
 * dispatcher on the node tag, and the statement-level handlers call back into it for their parts.
 * Folding goes through a lazily created SqlContext, whose top Variant fromVariant turns back into
 * a literal, so store must be set before the first fold. Parameter-dependent nodes carry the
 * 0x80000000 flag bit, and resolveQuery later re-walks only those; reset creates the root scopes,
 * so it runs before resolving.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

class QueryResolver {
  /**
   * nowKeyword and todayKeyword are the default strings literalText writes for time, timestamp and
   * date literals without a value, and defaultExpression turns them back into current-time
   * literals.
   */
  private static String nowKeyword = "now";
  private static String todayKeyword = "today";
  /**
   * True only while resolveQuery re-walks the tree, making coerceTo return every node unchanged.
   */
  private boolean skipCoercion;
  /**
   * Set by resolveParenthesized when its operand is a bare column reference; an unqualified name
   * that is not found is then left unbound instead of reported.
   */
  private boolean lenientColumns;
  /**
   * True while resolveNullCheck resolves its operand; it exempts column references from the
   * notGrouped check and makes a nested tag 56-60 node an error.
   */
  private boolean inFunctionArg;
  /**
   * Read by computeFlags, where it adds 1 just as a column with negative order does.
   */
  private boolean strictMode;
  /**
   * Whether the current select has args[7]; tags 56-60 are reported without it, and column
   * references must then be marked by markProjected.
   */
  private boolean hasFilter;
  /**
   * Nonzero intValue of the current select; computeFlags adds 1 for every item while it is set.
   */
  private boolean groupedQuery;
  /**
   * Millisecond time cached by currentTime; 0 means not yet taken.
   */
  private long startTime;
  /**
   * Index of the last table opened in the current scope; resolveRef pre-increments it, so the
   * first table gets 0, and pushScopes saves it and restarts it at -1.
   */
  int paramCounter;
  /**
   * aliasScope maps table aliases to their QueryPlan and nameScope resolves column names; both are
   * parent-linked chains that pushScopes extends and restoreScopes unwinds.
   */
  NameScope aliasScope;
  NameScope nameScope;
  /**
   * Created on first need by createPlanner and used to evaluate constant subtrees; its top Variant
   * holds the last result.
   */
  SqlContext planner;
  /**
   * Opens table cursors through resolveRef and supplies the planner's connection; reset releases
   * and clears it.
   */
  TableManager store;

  /**
   * Insertion sort of args[0].args by the string form of each item's first value element,
   * ascending by String.compareTo. Each item sinks left until its neighbour is not greater, so
   * equal keys keep their order; e.g. keys b, a, c become a, b, c after one swap.
   */
  private final void sortArgs(AST node) {
    AST exprs[] = node.args[0].args;
    for (int i = 1; i < exprs.length; i++) {
      for (int j = i; j > 0; j--) {
        if ( ( (Object[]) exprs[j].value)[0].toString().compareTo(((Object[]) exprs[j -
            1].value)[0].toString()) < 0) {
          AST tmp = exprs[j];
          exprs[j] = exprs[j - 1];
          exprs[j - 1] = tmp;
        }
        else
          break;
      }
    }
  }

  /**
   * Builds the expression used where a column gets no explicit value. A now or today default on a
   * type 13, 14 or 15 column becomes a current-time literal, another default string with a Variant
   * value becomes that constant through fromVariant, and anything else, including no default,
   * yields a null-typed leaf.
   */
  private final AST defaultExpression(ColumnNode column) {
    String sDef = column.column.getDefault();
    Variant vDef = column.column.getDefaultValue();
    int colType = ( (ExprType) column.typeInfo).typeCode;

    if (sDef != null) {
      // colType - 1 + 38 is the literal tag of the column's type, e.g. 13 → 50, 14 → 51, 15 → 52.
      // resolveLiteral gives such a literal without a value the statement's cached time, so either
      // keyword yields the current time on any of the three types.
      if ( (sDef.equals(nowKeyword) || sDef.equals(todayKeyword)) &&
          (colType == 14 || colType == 15 || colType == 13))
        return resolveNode(AST.leaf(0, colType - 1 + 38, null, 0));

      if (vDef != null) {
        return fromVariant(vDef);
      }
    }
    // Tag 38 with typeCode 1 is the null type, which coerceTo passes through without a cast.
    AST node = AST.leaf(0, 38, null, 0);
    ( (ExprType) node).typeCode = 1;
    return node;
  }

  /**
   * Asks the planner how a constant compares with a column of another type. Returns -2 when type
   * and scale already match or the constant cannot be evaluated, otherwise whatever
   * planner.convertType returns. resolveBinary reads 0 or more as a fixed boolean result, and -1
   * as a request to replace the constant with planner.top.
   */
  private final int lookupPosition(ExprType column, AST constant,
                                   int operator, boolean reverse, int pos) {
    if (column.typeCode == ( (ExprType) constant).typeCode &&
        column.scale == ( (ExprType) constant).scale)
      return -2;

    // 12 - operator turns the comparison around when the constant is on the left: 5 and 7 swap, 4
    // and 8 swap, and 6 stays.
    if (reverse) { // mirror the comparison operator
      operator = 6 - (operator - 6);
    }

    if (planner == null) {
      createPlanner();
    }

    try {
      // On success planner.top holds the constant's value for convertType and for resolveBinary's
      // -1 case.
      planner.evalNode(constant);
    }
    catch (DataSetException dse) {
      return -2;
    }
    return planner.convertType(column.typeCode, column.scale, operator, pos);
  }

  /**
   * Reports a type mismatch at pos unless the column type equals the literal's type exactly.
   */
  private final void requireEqual(int pos, int colType, int constType) {
    if (colType != constType)
      QueryError.typeMismatch(pos, colType, constType);
  }

  /**
   * Turns a column definition's default literal (constant.args[0]) into the string stored as the
   * column default, after checking that the literal fits colType. Returns null when there is no
   * literal or its tag is not listed. Literal tag t has type 1 + t - 38, so tag 48 (type 11) needs
   * an exact match and gives true or false.
   */
  private final String literalText(int colType, AST constant) {
    AST literal = constant.args == null ? null : constant.args[0];
    String value = null;
    if (literal != null) {
      switch (literal.tag) {
        case 41:
          // An integer literal fits column types 3 to 10, e.g. type 7 passes and type 11 is
          // reported as a mismatch with type 4; tags 42 and 47 narrow this to 5..10 and 6..10.
          if (colType < 3 || colType > 10)
            QueryError.typeMismatch(literal.pos, colType, 4);
          value = Integer.toString(literal.intValue);
          break;
        case 42:
          if (colType < 5 || colType > 10)
            QueryError.typeMismatch(literal.pos, colType, 5);
          value = literal.value.toString();
          break;
        case 44:
          requireEqual(literal.pos, colType, 7);
          value = literal.value.toString();
          break;
        case 47:
          if (colType < 6 || colType > 10)
            QueryError.typeMismatch(literal.pos, colType, 10);
          value = literal.value.toString();
          break;
        case 48:
          requireEqual(literal.pos, colType, 11);
          value = literal.intValue != 0 ? "true" : "false";
          break;
        case 50:
          requireEqual(literal.pos, colType, 13);
          // A literal without a value stores todayKeyword here and nowKeyword for the two cases
          // below, which defaultExpression later maps back to current-time literals.
          value = literal.value == null ? todayKeyword : literal.value.toString();
          break;
        case 51:
          requireEqual(literal.pos, colType, 14);
          value = literal.value == null ? nowKeyword : literal.value.toString();
          break;
        case 52:
          requireEqual(literal.pos, colType, 15);
          value = literal.value == null ? nowKeyword : literal.value.toString();
          break;
        case 53:
          requireEqual(literal.pos, colType, 16);
          value = literal.value.toString();
          break;
        case 55:
          requireEqual(literal.pos, colType, 18);
          // A tag 55 (type 18) default is reported as invalid even when the types match, and value
          // stays null.
          QueryError.invalidDefault(constant.pos);
          break;
      }
    }
    return value;
  }

  /**
   * Creates one Column per definition node from its name, typeCode, ref, intValue and auxValue,
   * then marks it required and sets its default text from literalText; the result keeps the order
   * of cols.
   */
  private final Column[] buildColumns(AST[] cols) {
    Column columns[] = new Column[cols.length];
    for (int i = 0; i < cols.length; i++) {
      AST col = cols[i];
      Column column = TableManager.createColumn(col.value.toString(),
                                                ( (ExprType) col).typeCode,
                                                col.ref, col.intValue,
                                                col.auxValue);
      columns[i] = column;

      String literal = literalText(( (ExprType) col).typeCode, col);
      try {
        // Both setters share one try, so a DataSetException from setRequired skips setDefault for
        // that column.
        if (col.isRequired())
          column.setRequired(true);
        if (literal != null)
          column.setDefault(literal);
      }
      catch (DataSetException ex) {}
    }
    return columns;
  }

  /**
   * A tag 80 node gets its column definitions built into ref only when intValue is above 0.
   */
  private final void applyColumnList(AST node) {
    if (node.intValue <= 0)
      return;
    node.ref = buildColumns(node.args[0].args);
  }

  /**
   * Tag 83: args[0] lists new column definitions, and args[3] lists existing columns of the table
   * named in value whose defaults change. Each changed column is a clone of the bound column with
   * its default replaced by literalText's result, and ref gets the pair.
   */
  private final void resolveColumnSet(AST node) {
    Column addedColumns[] = null;
    if (node.args[0] != null) {
      addedColumns = buildColumns(node.args[0].args);

    }
    Column changedColumns[] = null;
    if (node.args[3] != null) {
      // Opening the table through resolveRef uses up the next paramCounter index; the columns are
      // then looked up unqualified in nameScope, and the plan is released once all are cloned.
      QueryPlan plan = resolveRef(node.pos, (Identifier) node.value,
                                  (Identifier) node.value);
      AST cols[] = node.args[3].args;
      changedColumns = new Column[cols.length];

      for (int i = 0; i < cols.length; i++) {
        AST col = cols[i];
        ColumnNode column = (ColumnNode) nameScope.lookup(
            (Identifier) col.value);
        if (column == null)
          QueryError.unknownName(col.pos, col.value.toString());
        changedColumns[i] = (Column) column.column.clone();
        try {
          // The literal is checked against the existing column's data type, so a new default must
          // fit the column as already defined.
          changedColumns[i].setDefault(literalText(changedColumns[i].getDataType(), col));
        }
        catch (DataSetException ex) {}
      }
      try {
        plan.release();
      }
      catch (DataSetException ex) {}
    }
    // Either array is null when its list is absent.
    node.ref = new Object[] {
        addedColumns, changedColumns};
  }

  /**
   * Tag 64 resolves every argument and gives each parameter in args[2] a fresh Variant. It then
   * requires args[1], if present, to be boolean, and drops it when it folds to true.
   */
  private final void resolveSelectArgs(AST node) {
    for (int i = 0; i < node.args.length; i++)
      node.args[i] = resolveNode(node.args[i]);
    if (node.args[2] != null)
      initVariants(node.args[2].args);
    node.args[1] = resolveOptionalNode(node.args[1]);
    propagateUnassigned(node);
  }

  /**
   * Tag 63 follows the same pattern as resolveSelectArgs, with parameters in args[3] and the
   * condition in args[2].
   */
  private final void resolveProjection(AST node) {
    for (int i = 0; i < node.args.length; i++)
      node.args[i] = resolveNode(node.args[i]);

    if (node.args[3] != null)
      initVariants(node.args[3].args);

    // intValue 0 means args[1] has not been extended yet, and setting it to 1 stops a second
    // resolve from prepending again. The prepended item is a function node named ANY with typeCode
    // 5, over a tag 68 node whose ref is the extra column of the plan in args[0], so the original
    // items shift one place right.
    if (node.intValue == 0) {
      node.intValue = 1;
      AST selectBody[] = node.args[1].args;

      AST indices = new AST(0, 68, null, null, 0, -1, null);
      indices.ref = ( (QueryPlan) node.args[0].ref).getExtra();
      AST queryFn = new AST(0, 67, "ANY", new AST[] {
                            indices});
      ( (ExprType) queryFn).typeCode = 5;
      AST newExprs[] = new AST[selectBody.length + 1];

      System.arraycopy(selectBody, 0, newExprs, 1, selectBody.length);
      newExprs[0] = queryFn;
      node.args[1].args = newExprs;
    }

    node.args[2] = resolveOptionalNode(node.args[2]);
    propagateUnassigned(node);
  }

  /**
   * Tag 62: args[0] is the target table, args[1] an optional column list, args[2] a values list or
   * a tag 61 select, and args[3] the parameters. It checks the column list, and for a values list
   * pads it with omitted required columns. It then checks value counts and replaces each missing
   * value with the column default and each other value with one cast to its column's type.
   */
  private final void resolveInsertValues(AST node) {
    node.args[0] = resolveNode(node.args[0]);
    node.args[1] = resolveNode(node.args[1]);
    // The values or select part resolves in fresh scopes with paramCounter restarted, so its table
    // aliases do not mix with the target's.
    pushScopes();
    node.args[2] = resolveNode(node.args[2]);
    restoreScopes();
    node.args[3] = resolveNode(node.args[3]);

    if (node.args[3] != null)
      initVariants(node.args[3].args);
    int foundOSColumn = -1;
    int reservedSlots = 0;

    Object[] objs = (Object[]) node.args[0].value;
    // The target's plan is found in aliasScope under its table name objs[0]; plan.nodes are its
    // columns in table order.
    QueryPlan plan = (QueryPlan) aliasScope.lookup( (Identifier) objs[0]);
    ColumnNode[] columns = plan.nodes;

    AST list = node.args[2];
    boolean isSelect = list != null && list.tag == 61;
    int requiredColCount;

    if (node.args[1] == null)
      requiredColCount = columns.length;
    else {
      AST listColumns[] = node.args[1].args;
      requiredColCount = listColumns.length;
      byte indices[] = new byte[columns.length];
      // A list column's auxValue is its table position. A negative one is not updatable, and a
      // second hit on the same position in indices is a duplicate.
      for (int i = 0; i < requiredColCount; i++) {
        AST column = listColumns[i];
        if (column.auxValue < 0)
          QueryError.notUpdatableColumn(column.pos);
        if (indices[column.auxValue] > 0) // duplicate column in list
          QueryError.duplicateColumn(column.pos);
        indices[column.auxValue] = 1;
      }

      // Each required table column the list omits is appended as a resolved column reference and
      // counted in reservedSlots. E.g. for table (a,b,c,d) with d required and list (a,b), the
      // list becomes (a,b,d) and requiredColCount 3. Two values then pass the count check because
      // 2 + 1 = 3, and the values array grows to 3 with a null at index 2 that later gets d's
      // default.
      if (!isSelect) {
        ExprSet newNodes = new ExprSet(listColumns);
        for (int i = 0; i < columns.length; i++) {
          if (indices[i] == 0 && columns[i].isRequired()) {
            AST column = AST.columnRef(0,
                               Identifier.create(columns[i].column.getColumnName()),
                               null, null, null);
            resolveColumnRef(column);
            newNodes.add(column);
            reservedSlots++;
          }
        }
        node.args[1].args = newNodes.toArray();
        requiredColCount += reservedSlots;
      }
    }

    // Every one of the requiredColCount slots starts null, so every column gets its default below.
    if (list == null) // no values given - empty list
      list = node.args[2] = AST.list(new AST[requiredColCount]);
    else if (list.tag != 61) {
      // Without a column list requiredColCount is the table width, so a values list must supply
      // every column.
      if ( (requiredColCount != (node.args[2].args.length + reservedSlots)))
        QueryError.columnCountMismatch(node.pos);
      if (reservedSlots > 0) { // make room for the added required columns
        AST trimmedValues[] = new AST[requiredColCount];
        System.arraycopy(node.args[2].args, 0, trimmedValues, 0,
                         requiredColCount - reservedSlots);
        node.args[2].args = trimmedValues;
      }
    }
    else { // INSERT .. SELECT
      AST resolvedCols[] = list.args[1].args;
      // A select must yield one item per listed column, or per table column without a list;
      // reservedSlots is 0 here because required columns are added only for a values list.
      if (requiredColCount != resolvedCols.length + reservedSlots)
        QueryError.columnCountMismatch(node.pos);

      if (node.args[1] != null) { // align the selected values with the table columns
        AST originalCols[] = node.args[1].args;
        AST thisNode[] = new AST[columns.length];

        requiredColCount -= reservedSlots;
        for (int i = 0; i < requiredColCount; i++) {
          // Items go to their column's table position. E.g. list (c,a) on table (a,b,c) puts item
          // 0 at 2 and item 1 at 0, leaving position 1 null for b's default; with args[1] cleared,
          // the later loop matches values by table position.
          thisNode[originalCols[i].auxValue] = resolvedCols[i];
        }
        // reassign the resolved columns and clear the original list of columns
        node.args[1] = null;
        list.args[1].args = thisNode;
        requiredColCount = columns.length;
      }
    }

    // With a column list, values match list columns by index. A null slot gets that column's
    // default, and any other value must be comparable with it and is cast to its type.
    if (node.args[1] != null) {
      AST icols[] = node.args[1].args;
      AST vals[] = isSelect ? list.args[1].args : list.args;
      for (int i = 0; i < requiredColCount; i++) {
        AST icol = icols[i];
        if (vals[i] == null) {
          vals[i] = defaultExpression(icol != null ? (ColumnNode) icol.ref :
                                      columns[i]);
        }
        else {
          if (!icol.isComparable(vals[i])) {
            QueryError.incomparable(vals[i].pos, icol.typeName(), vals[i].typeName());
          }
          else {
            vals[i] = coerceTo(icol.pos, vals[i], icol);
          }
        }
      }
    }
    else {
      AST vals[] = isSelect ? list.args[1].args : list.args;

      // Without a column list, values match table columns by position.
      for (int i = 0; i < requiredColCount; i++) {
        if (vals[i] == null) {
          vals[i] = defaultExpression(columns[i]);
          if (isSelect) {
            vals[i] = AST.item(0, (Identifier) null, vals[i]);
            // A default added to a SELECT list is wrapped as an item with a synthetic name per
            // column index and the column's type, so it is not confused with a user column.
            vals[i].value = "$$cOlUmN$$" + String.valueOf(i);
            // The item first takes the default's type, then the column's typeCode overrides it.
            vals[i].copyFrom(vals[i].args[0]);
            ( (ExprType) vals[i]).typeCode = ( (ExprType) columns[i].typeInfo).typeCode;
          }
        }
        else if (!columns[i].typeInfo.isComparable(vals[i])) {
          QueryError.incomparable(vals[i].pos,
                       columns[i].typeInfo.typeName(), vals[i].typeName());
        }
        else {
          if (!isSelect)
            vals[i] = coerceTo(vals[i].pos, vals[i], columns[i].typeInfo);
          else {
            // A select item wraps its expression, so the cast goes on args[0] and the item copies
            // the cast's type.
            vals[i].args[0] = coerceTo(vals[i].pos, vals[i].args[0],
                                       columns[i].typeInfo);
            vals[i].copyFrom(vals[i].args[0]);
          }
        }
      }
    }
    // Marks the insert node when any part depends on a parameter, so resolveTree descends into it.
    propagateUnassigned(node);
  }

  /**
   * Tag 77: args[1] is the target column and args[0] the new value, where null means the column
   * default. The node takes the column's type, the value is checked against it and cast to it, and
   * value and auxValue end up as the column name and table position.
   */
  private final void resolveAssignment(AST node) {
    AST rhs = node.args[0];

    AST lhs = node.args[1];
    node.copyFrom(lhs);

    if (lhs.auxValue < 0)
      QueryError.notUpdatableColumn(lhs.pos);

    if (rhs == null)
      rhs = defaultExpression( (ColumnNode) lhs.ref);
    else {
      // combineOperands decides whether the value may be assigned. The node is then reset to the
      // column's type so that the cast targets the column rather than the combined type.
      if (!node.combineOperands(lhs, rhs, node.tag)) {
        QueryError.badOperands(node.pos, "=",
                     new Object[] {
                     lhs.typeName(), rhs.typeName()});
      }
      node.copyFrom(lhs);
      rhs = coerceTo(node.pos, rhs, node);
    }
    node.args[0] = rhs;
    node.value = ( (Object[]) lhs.value)[0];
    node.auxValue = lhs.auxValue;
  }

  /**
   * Tag 76 with two or three operands: they must combine into a string or null type, else the
   * operator is reported with all operand types. The node then becomes boolean and is folded when
   * constant.
   */
  private final AST resolveRange(AST node) {
    ExprType operand1 = (ExprType) node.args[0];
    ExprType operand2 = (ExprType) node.args[1];
    ExprType operand3 = (ExprType) node.args[2];

    boolean ok = node.combineOperands(operand1, operand2, node.tag);
    if (operand3 != null)
      ok = ok && node.combineWith(operand3, node.tag);
    if (!ok || (node.typeCode != 16 && node.typeCode > 1)) {
      if (operand3 != null) {
        QueryError.badOperands(node.pos, Keywords.nameOf(100),
                     new Object[] {
                     operand1.typeName(), operand2.typeName(),
                     operand3.typeName()});
      }
      else {
        QueryError.badOperands(node.pos, Keywords.nameOf(100),
                     new Object[] {
                     operand1.typeName(), operand2.typeName()});
      }
    }
    node.typeCode = 11;
    node.scale = 0;
    if (node.flags == 0)
      node = evaluateNode(node);
    return node;
  }

  /**
   * Tag 75 tests args[0] against low args[1] and high args[2]. All three must combine, the result
   * is boolean, and a fully constant node is folded.
   */
  private final AST resolveNegatedRange(AST node) {
    AST thisNode = node.args[0];
    AST low = node.args[1];
    AST high = node.args[2];

    if (!(node.combineOperands(low, high, node.tag) &&
          node.combineWith(thisNode, node.tag))) {
      QueryError.badOperands(node.pos, Keywords.nameOf(91),
                   new Object[] {
                   thisNode.typeName(), low.typeName(), high.typeName()});
    }
    node.typeCode = 11;
    node.scale = 0;
    if (node.flags == 0)
      node = evaluateNode(node);
    else if (thisNode.flags == 0 || thisNode.tag == 68) {
      // A non-constant negated range whose tested operand is constant or a column reference is
      // rewritten as two tag 5 comparisons, low against the operand and the operand against high.
      // These are joined by tag 2, which folds like AND.
      node = resolveBinary(
          AST.binary(0, 2,
                resolveBinary(AST.binary(0, 5, low, thisNode)),
                resolveBinary(AST.binary(0, 5, thisNode, high))));
    }
    return node;
  }

  /**
   * Tag 70 checks that the node's value type may be compared with the column type of args[0].
   * String and boolean values suit any column except types 12 and 17, and numeric values suit
   * numeric, string or boolean columns. Types 12 and 17 need the same type or 0, types 13 and 14
   * the same type, a string or type 15, and type 15 also 13 or 14. Other value types need column
   * type 0, and the node then takes the column's flags.
   */
  private final void checkComparison(AST node) {
    ExprType column = (ExprType) node.args[0];
    int valueType = ( (ExprType) node).typeCode;
    int columnType = column.typeCode;
    boolean ok = true;

    switch (valueType) {
      case 11:
      case 16:
        ok = columnType != 12 && columnType != 17;
        break;
      default:
        if (ExprType.isNumericType(valueType)) {
          ok = ExprType.isNumericType(columnType) ||
              columnType == 16 || columnType == 11;
        }
        else if (columnType != 0) {
          ok = false;
        }
        break;

      case 12:
      case 17:
        ok = columnType == valueType || columnType == 0;
        break;

      case 13:
      case 14:
        ok = columnType == valueType || columnType == 16 || columnType == 15;
        break;

      case 15:
        ok = columnType == valueType || columnType == 16 ||
            columnType == 14 || columnType == 13;
        break;
    }

    if (!ok)
      QueryError.incompatibleTypes(node.pos, columnType, valueType);

    // A decimal takes its scale from auxValue, and all other types get scale 0.
    if (valueType == 10)
      ( (ExprType) node).scale = node.auxValue;
    else
      ( (ExprType) node).scale = 0;
    ( (ExprType) node).flags = column.flags;
  }

  /**
   * Sets the 0x80000000 bit on node when any direct argument has it. resolveTree descends only
   * through nodes with the bit, so the statement handlers call this last to keep
   * parameter-dependent parts reachable.
   */
  private final void propagateUnassigned(AST node) {
    AST nodes[] = node.args;

    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i] != null && (nodes[i].flags & 0x80000000) != 0) {
        ( (ExprType) node).flags |= 0x80000000;
        break;
      }
    }
  }

  /**
   * Tag 74 parameter node: its flags become Integer.MIN_VALUE, the 0x80000000 bit alone, so it
   * never counts as constant and resolveTree revisits it. The type comes from the Variant's
   * current type, with the BigDecimal's scale for type 10.
   */
  private final void resolveVariant(AST node) {
    ( (ExprType) node).flags = Integer.MIN_VALUE;
    if (node.variant != null) {
      Variant value = node.variant;
      ( (ExprType) node).typeCode = value.getType();
      if ( ( (ExprType) node).typeCode == 10) {
        ( (ExprType) node).scale = value.getBigDecimal().scale();
      }
    }
  }

  /**
   * Tag 69: value holds the name, two qualifiers that are reported, and an alias. The table is
   * opened under its alias, or its name when there is no alias, and intValue, auxValue and ref
   * become the plan's paramIndex, its column count and the plan.
   */
  private final void resolveTableRef(AST node) {
    Object oval[] = (Object[]) node.value;
    if (oval[2] != null || oval[1] != null)
      QueryError.unsupportedQualifier(node.pos);

    Object alias = oval[3] != null ? oval[3] : oval[0];
    QueryPlan plan = resolveRef(node.pos, (Identifier) oval[0],
                                (Identifier) alias);
    node.intValue = plan.paramIndex;
    node.auxValue = plan.nodes.length;
    node.ref = plan;
  }

  /**
   * Tag 68: value holds the column name, a table qualifier, and two more entries that are
   * reported. The bound ColumnNode supplies the node's type, its level as intValue, its order as
   * auxValue (the table position that insert and assignment check), and ref.
   */
  private final void resolveColumnRef(AST node) {
    Object oval[] = (Object[]) node.value;
    if (oval[3] != null || oval[2] != null)
      QueryError.unsupportedQualifier(node.pos);

    ColumnNode column;
    if (Identifier.INTERNAL.equals(oval[0])) { // special case
      // Binds to the extra column of the current alias scope's plan, or of the plan named in
      // oval[1].
      column = ( (oval[1] == null ? (QueryPlan) aliasScope.current :
                  (QueryPlan) aliasScope.lookup( (Identifier) oval[1])).getExtra());
    }
    else {
      BaseNode baseNode = nameScope.lookupColumn( (Identifier) oval[0], (Identifier) oval[1]);
      if (baseNode == null) {
        // Unknown names are reported, except that with lenientColumns an unqualified name is left
        // with ref null; resolveOrderKeys treats such a node as a select-item name.
        if (!lenientColumns || oval[1] != null)
          QueryError.unknownName(node.pos, oval[0].toString());
        return;
      }
      column = ((ColumnNode)baseNode);
    }
    // While args[7] applies, a column outside a function argument must have been marked by
    // markProjected.
    if (hasFilter && !inFunctionArg && ! column.flag) {
      QueryError.notGrouped(node.pos, oval[0].toString());
    }
    node.copyFrom(column.typeInfo);
    node.intValue = column.level;
    node.auxValue = column.order;
    node.ref = column;
    node.setWidth(column.level);
  }

  /**
   * Computes the intValue of a select item or function node. It starts at 8, adds 1 when hasFilter
   * or groupedQuery is set, the operand is not a bare column, the column is calculated, strictMode
   * is on, or the order is negative, and adds 2 for a plain uncalculated column. Types 12, 17 and
   * 18 clear bit 2, strings add 32 and types 2 to 10 add 16. E.g. a plain string column with order
   * 0 and no grouping gives 8 + 2 + 32 = 42, and an integer column in a grouped query gives 8 + 1
   * + 16 = 25.
   */
  private final int computeFlags(AST expr) {
    int flags = 8;

    AST thatNode = expr.args[0];
    if (hasFilter || groupedQuery || thatNode.tag != 68) {
      flags++;
    }
    else {
      ColumnNode column = (ColumnNode) thatNode.ref;
      if (column.column != null && column.column.getCalcType() != 0) {
        flags++;
      }
      else {
        if (strictMode || (column.order < 0)) {
          flags++;
        }
        flags += 2;
      }
    }

    switch ( ( (ExprType) expr).typeCode) {
      case 12:
      case 17:
      case 18:
        flags &= ~2;
        break;
      case 16:
        flags += 32;
        break;
      default:
        if (( (ExprType) expr).typeCode >= 2 &&
            ( (ExprType) expr).typeCode <= 10)
          flags += 16;
        break;
    }

    return flags;
  }

  /**
   * Tag 67 resolves its argument args[0] itself, because resolveNode skips arguments for tags
   * 56-67; a star argument stops resolution. A numeric argument that is not tag 70 is widened by a
   * cast: types below 4 become 4 and type 6 becomes 7 (type 2 → 4, type 5 unchanged). The node
   * then copies the argument's type and gets its flags word from computeFlags.
   */
  private final void resolveFunction(AST expr) {
    AST node = expr.args[0];
    if (node.tag == 68) {
      Object cval[] = (Object[]) node.value;
      if (cval[0] != null && cval[0].hashCode() == Identifier.STAR.hash)
        return;
    }

    AST newNode = resolveNode(node);

    if (newNode.tag != 68) {
      if (newNode.isNumeric() &&
          newNode.tag != 70) {
        int selectType = ( (ExprType) newNode).typeCode;
        if (selectType < 4)
          selectType = 4;
        else if (selectType == 6)
          selectType = 7;

        if (selectType != ( (ExprType) newNode).typeCode) {
          newNode = AST.cast(0, selectType, 0, newNode);
          ( (ExprType) newNode).typeCode = selectType;
        }
      }
    }
    else if (expr.value == null) {
      // A function over a bare column with no name of its own takes the column's name.
      expr.value = ( (Object[]) newNode.value)[0];
    }

    expr.copyFrom(newNode);
    expr.args[0] = newNode;
    expr.intValue = computeFlags(expr);
  }

  /**
   * Tag 61: args[0] tables, [1] select list, [2] condition, [3] columns marked for the args[7]
   * check, [4] a further condition, [5] order keys, [6] parameters. Tables resolve first so that
   * column names can bind. Afterwards star items expand, args[3] and args[4] fold into order and
   * condition when args[7] is absent, order keys become list positions, and flags reach the node.
   */
  private final void resolveSelect(AST expr) {
    if (expr.args[6] != null)
      initVariants(expr.args[6].args);

    expr.args[0] = resolveNode(expr.args[0]);
    expr.args[2] = resolveNode(expr.args[2]);
    expr.args[3] = resolveNode(expr.args[3]);
    if (expr.args[3] != null)
      markProjected(expr.args[3]);

    // These are set only after args[0], [2] and [3] are resolved, so only args[1], [4] and [5] see
    // this select's values; they stay set until the next select or reset.
    hasFilter = expr.args[7] != null;
    groupedQuery = expr.intValue != 0;

    expr.args[1] = resolveNode(expr.args[1]);
    expr.args[4] = resolveNode(expr.args[4]);
    expr.args[5] = resolveNode(expr.args[5]);
    // The condition, already typed above, must be boolean here and is dropped if it folds to true.
    expr.args[2] = resolveOptionalNode(expr.args[2]);

    if (expr.args[2] != null)
      expr.mergeFlags(expr.args[2]);

    expandStarArgs(expr);

    // Without args[7], args[3] becomes the order, with each column wrapped as an order item,
    // unless an order is already given. args[4] is joined into the condition with tag 2, and both
    // slots are then cleared.
    if ( (expr.args[3] != null || expr.args[4] != null) && !hasFilter) {
      if (expr.args[5] == null && expr.args[3] != null) {
        AST refs[] = expr.args[3].args;
        for (int i = 0; i < refs.length; i++) {
          refs[i] = AST.orderItem(0, refs[i], 0, false);
        }
        expr.args[5] = expr.args[3];
      }
      if (expr.args[4] != null) {
        if (expr.args[2] == null)
          expr.args[2] = expr.args[4];
        else
          expr.args[2] = resolveBinary(AST.binary(0, 2, expr.args[2],
                                             expr.args[4]));

      }
      expr.args[3] = null;
      expr.args[4] = null;
    }

    if (expr.args[5] != null)
      resolveOrderKeys(expr);
    // Runs after resolveOrderKeys, so expr.auxValue already counts the appended order items.
    pruneSortArgs(expr);
    propagateUnassigned(expr);
  }

  /**
   * A UNION (tag 78): each SELECT is resolved in scopes of its own, and each must give as many
   * columns as the first, of the same types.
   */
  final AST resolveUnion(AST union) {
    if (union.args[6] != null)
      initVariants(union.args[6].args);
    AST selects[] = union.args[0].args;
    // The parser leaves the union's ORDER BY on the last SELECT, against whose columns its keys
    // are resolved.
    AST last = selects[selects.length - 1];
    // numberOrderKeys runs before the selects resolve, so keys naming a result column become
    // positions and resolveOrderKeys appends only the rest; last.auxValue then counts those.
    AST order = last.args[5];
    if (order != null && last.args[1] != null)
      numberOrderKeys(order.args, last.args[1].args);
    for (int i = 0; i < selects.length; i++) {
      pushScopes();
      selects[i] = resolveNode(selects[i]);
      restoreScopes();
      union.mergeFlags(selects[i]);
      // auxValue counts order items appended to a select's list, so only visible columns are
      // compared: 3 items with 0 appended match 4 items with 1 appended.
      if (selects[i].args[1].args.length - selects[i].auxValue !=
          selects[0].args[1].args.length - selects[0].auxValue)
        QueryError.columnCountMismatch(selects[i].pos);
      // Each visible column's type must equal that of the first select's column at the same index;
      // there is no unification.
      AST items[] = selects[i].args[1].args;
      for (int j = 0; j < items.length - selects[i].auxValue; j++) {
        int type = ( (ExprType) selects[0].args[1].args[j]).typeCode;
        if ( ( (ExprType) items[j]).typeCode != type)
          QueryError.incompatibleTypes(items[j].pos, ( (ExprType) items[j]).typeCode, type);
      }
    }
    // Keys that are all columns of the result order the whole union.
    if (order != null && last.auxValue == 0) {
      union.args[5] = last.args[5];
      last.args[5] = null;
    }
    return union;
  }

  /**
   * Order keys that name a select item, by its alias or by its column, become its position.
   */
  private final void numberOrderKeys(AST keys[], AST items[]) {
    for (int i = 0; i < keys.length; i++) {
      AST node = keys[i].args == null ? null : keys[i].args[0];
      for (int j = 0; node != null && node.tag == 68 && j < items.length; j++) {
        // An item's name is its alias or, for a bare column reference, the column name; other
        // items match no key.
        Object name = items[j].value != null ? items[j].value
            : items[j].args[0].tag == 68 ? ( (Object[]) items[j].args[0].value)[0] : null;
        if ( ( (Object[]) node.value)[0].equals(name)) {
          keys[i].args = null;
          // The key keeps only its high bit and becomes the 1-based position, e.g. j = 1 gives 2,
          // and args = null marks it as a position key.
          keys[i].intValue = (keys[i].intValue & 0x80000000) + j + 1;
          node = null;
        }
      }
    }
  }

  /**
   * Gives each parameter node its own new Variant.
   */
  private final void initVariants(AST queries[]) {
    for (int i = 0; i < queries.length; i++) {
      queries[i].variant = new Variant();
    }
  }

  /**
   * A condition must be boolean (typeCode 11). A constant one (flags 0) is folded, and folding to
   * true (intValue 1) returns null so the caller drops it, while false stays.
   */
  private final AST resolveOptionalNode(AST thisNode) {
    if (thisNode != null) {
      if ( ( (ExprType) thisNode).typeCode != 11)
        QueryError.notBoolean(thisNode.pos);

      if ( ( (ExprType) thisNode).flags == 0) {
        thisNode = evaluateNode(thisNode);
        if ( ( (ExprType) thisNode).typeCode > 1 &&
            thisNode.intValue == 1)
          thisNode = null;
      }
    }
    return thisNode;
  }

  /**
   * Returns the 1-based position of the first node whose value equals value, or -1; value must not
   * be null.
   */
  private final int indexOfValue(Object value, AST nodes[]) {
    for (int i = 0; i < nodes.length; i++) {
      if (value.equals(nodes[i].value))
        return i + 1;
    }
    return -1;
  }

  /**
   * Rewrites the order keys in args[5] as positions in the select list. An unbound column name
   * becomes the position of the item with that name, and a key already given as a position is
   * range-checked. Every other key is resolved and appended to the list as a hidden item named
   * $$oRdEr$$n, with their count kept in auxValue.
   */
  private final void resolveOrderKeys(AST expr) {
    if (!pruneNullOrders(expr))
      return;

    AST orderKeys[] = expr.args[5].args;
    AST exprs[] = expr.args[1].args;
    if (orderKeys == null)
      return;

    int nscols = 0;
    for (int i = 0; i < orderKeys.length; i++) {
      AST key = orderKeys[i];

      if (key.args != null) {
        AST node = key.args[0];

        if (node.tag == 68 && node.ref == null) {
          Object cval[] = (Object[]) node.value;
          // An unknown name is reported; otherwise the key keeps its high bit and takes the
          // position.
          int refIndex = indexOfValue(cval[0], exprs);
          if (refIndex < 0)
            QueryError.unknownName(node.pos, cval[0].toString());
          key.args = null;
          key.intValue = (key.intValue & 0x80000000) + refIndex;
        }
        else {
          nscols++;
        }
      }
      else {
        // Positions are 1-based: with 3 items, 1..3 are valid and 0 or 4 are reported.
        int refIndex = key.intValue & 0x7fffffff;
        if (refIndex < 1 || refIndex > exprs.length)
          QueryError.badOrderIndex(key.pos, refIndex);
      }
    }

    AST newExpr[] = new AST[exprs.length + nscols];
    System.arraycopy(exprs, 0, newExpr, 0, exprs.length);
    expr.args[1].args = newExpr;
    int xcols = 0;
    for (int i = 0; i < orderKeys.length; i++) {
      AST sortNode = orderKeys[i];
      if (sortNode.args != null) {
        sortNode.args[0] = resolveNode(sortNode.args[0]);
        sortNode.copyFrom(sortNode.args[0]);
        newExpr[exprs.length + xcols++] = sortNode;

        // E.g. with 3 items and one expression key, the key lands at index 3 with intValue 4 plus
        // its high bit and the name $$oRdEr$$1.
        sortNode.intValue = exprs.length + xcols +
            (sortNode.intValue & 0x80000000);
        sortNode.value = "$$oRdEr$$" + String.valueOf(xcols);
      }
    }
    expr.auxValue = nscols; // number of order expressions appended to the select list
  }

  /**
   * Removes constant keys whose expression is not a column reference and compacts the rest in
   * order. It returns false and nulls args[5] when nothing is left, e.g. when every key is a
   * literal.
   */
  private final boolean pruneNullOrders(AST expr) {
    AST orderKeys[] = expr.args[5].args;
    int nullCount = 0;
    for (int i = 0; i < orderKeys.length; i++) {
      AST order = orderKeys[i];
      if (order.isConstant() && order.args != null) {
        AST field = order.args[0];
        if (field.tag != 68) {
          orderKeys[i] = null;
          nullCount++;
        }
      }
    }
    if (nullCount > 0) {
      if (nullCount == orderKeys.length) {
        expr.args[5] = null;
        return false;
      }

      AST newOrder[] = new AST[orderKeys.length - nullCount];
      int idx = -1;
      for (int i = 0; i < orderKeys.length; i++) {
        if (orderKeys[i] != null)
          newOrder[++idx] = orderKeys[i];
      }
      expr.args[5].args = newOrder;
    }
    return true;
  }

  /**
   * Tag 66 resolves its wrapped expression with lenientColumns on only when that expression is a
   * bare column reference, then takes the original child's flags.
   */
  private final AST resolveParenthesized(AST expr) {
    if (expr.args != null) {
      AST node = expr.args[0];
      lenientColumns = node.tag == 68;
      expr.args[0] = resolveNode(node);
      lenientColumns = false;
      ( (ExprType) expr).flags = ( (ExprType) node).flags;
    }
    return expr;
  }

  /**
   * Clears ref on the select items ahead of the expr.auxValue order items appended at the end.
   */
  private final void pruneSortArgs(AST expr) {
    AST exprl[] = expr.args[1].args;
    int priorCols = expr.auxValue;

    int remainingCols = exprl.length - priorCols;
    ExprSet columnList = ExprSet.create();

    for (int i = 0; i < remainingCols; i++) {
      columnList.add(exprl[i]);
    }
    for (int i = 0; i < remainingCols; i++) {
      exprl[i].ref = null;
    }
  }

  /**
   * Fills in the select list. With no list, every column of every table in args[0] is listed in
   * order under its alias or name. Otherwise each item's flags merge into the select, and any item
   * that is a star column reference is replaced by the columns of the table its qualifier names.
   */
  private final void expandStarArgs(AST expr) {
    int idx = 0;
    ExprSet arglist;
    if (expr.args[1] == null) {
      arglist = ExprSet.create();

      expr.args[1] = AST.list( (AST[]) null);

      AST tableRefs[] = expr.args[0].args;
      for (int i = 0; i < tableRefs.length; i++) {
        AST source = tableRefs[i];
        Object oval[] = (Object[]) source.value;
        Identifier tblAlias = (oval[3] != null ? (Identifier) oval[3] :
                               (Identifier) oval[0]);
        idx = expandTable(arglist, tblAlias, idx, 0);
      }
    }
    else {
      arglist = new ExprSet(expr.args[1].args);

      for (int i = 0; i < arglist.size; i++) {
        AST exprtItem = arglist.items[i].args[0];

        expr.mergeFlags(exprtItem);
        if (exprtItem.tag == 68) {
          Object oval[] = (Object[]) exprtItem.value;
          if (oval[0].hashCode() == Identifier.STAR.hash) {
            // expandTable returns the index after the last inserted column, and the -1 offsets the
            // loop's i++. E.g. a star at 2 over a 3-column table fills 2..4 and returns 5, so the
            // loop continues at 5.
            i = expandTable(arglist, (Identifier) oval[1], i, 1) - 1;
          }
        }
      }
    }
    expr.args[1].args = arglist.toArray();
  }

  /**
   * Writes one select item per column of the table under tblAlias into arglist from idx on, after
   * resize is asked for columns.length - skip more entries (skip is 1 when a star item is
   * replaced). Each item wraps a column reference typed and bound as resolveColumnRef does, named
   * after the column, with flags from computeFlags.
   */
  private final int expandTable(ExprSet arglist, Identifier tblAlias, int idx,
                                int skip) {
    QueryPlan plan = (QueryPlan) aliasScope.lookup(tblAlias);
    ColumnNode columns[] = plan.nodes;
    // The post-decrement hands resize the start index, so the first ++idx below writes there.
    arglist.resize(idx--, columns.length - skip);
    for (int i = 0; i < columns.length; i++) {
      ColumnNode column = columns[i];
      // With args[7] in force, every column must have been marked by markProjected, as in
      // resolveColumnRef.
      if (hasFilter && !column.flag) {
        QueryError.notGrouped(0, "*");
      }
      Identifier name = columns[i].name;
      AST colRef = AST.columnRef(0, name, tblAlias, null, null);
      colRef.copyFrom(column.typeInfo);
      colRef.intValue = column.level;
      colRef.auxValue = column.order;
      colRef.ref = column;

      AST itemNode = AST.item(0, name, colRef);
      itemNode.copyFrom(colRef);
      itemNode.intValue = computeFlags(itemNode);
      arglist.items[++idx] = itemNode;
    }
    return idx + 1;
  }

  /**
   * Marks the column bound by each node of cols, so later references to it pass the args[7] check.
   */
  private final void markProjected(AST cols) {
    for (int i = 0; i < cols.args.length; i++) {
      ( (ColumnNode) cols.args[i].ref).flag = true;
    }
  }

  /**
   * Tag 71 with two or three operands: args[0] must be a string or null type, the others exact or
   * null. The node takes args[0]'s flags and type 16, merges the others' flags, and is folded when
   * constant.
   */
  private final AST resolveOr(AST expr) {
    ExprType child1 = (ExprType) expr.args[0];
    ExprType child2 = (ExprType) expr.args[1];
    ExprType child3 = (ExprType) expr.args[2];

    if ( (child1.typeCode != 16 && child1.typeCode > 1) ||
        (!child2.isExact() && child2.typeCode > 1) ||
        (child3 != null && !child3.isExact() && child3.typeCode > 1)) {
      if (child3 != null) {
        QueryError.badOperands(expr.pos, Keywords.nameOf(60),
                     new Object[] {
                     child1.typeName(), child2.typeName(), child3.typeName()});
      }
      else {
        QueryError.badOperands(expr.pos, Keywords.nameOf(60),
                     new Object[] {
                     child1.typeName(), child2.typeName()});
      }
    }

    expr.copyFrom(child1);
    ( (ExprType) expr).typeCode = 16;

    expr.mergeFlags(child2);
    if (child3 != null)
      expr.mergeFlags(child3);

    if ( ( (ExprType) expr).flags == 0)
      return evaluateNode(expr);
    return expr;
  }

  /**
   * The WHENs of a CASE with an operand must compare with it, the others must be conditions. The
   * THEN and ELSE results share one type (numeric ones unify) and are cast to it; a missing ELSE
   * counts as NULL.
   */
  private final AST resolveCase(AST node) {
    AST args[] = node.args;
    int last = args.length - 1;
    // WHENs are checked against condition when there is no operand; result starts as the null type
    // and picks up the first non-null result type.
    ExprType condition = new ExprType(0, 11, 0);
    ExprType result = new ExprType(0, 1, 0);
    node.flags = 0;
    for (int i = 0; i <= last; i++) {
      AST arg = args[i];
      if (arg == null)
        continue;
      node.mergeFlags(arg);
      if (i == 0)
        continue;
      // E.g. with six args, index 0 is the operand, 1 and 3 are WHENs, 2 and 4 are THENs and 5 is
      // the ELSE; an error at index 3 names WHEN 2, and one at index 4 names THEN 2.
      if (i % 2 == 1 && i < last) {
        ExprType expected = args[0] != null ? args[0] : condition;
        if (!expected.isComparable(arg))
          QueryError.caseTypeMismatch(28, arg.pos, (i + 1) / 2, arg.typeName(), expected.typeName());
      }
      else if (!result.isComparable(arg))
        QueryError.caseTypeMismatch(i == last ? 30 : 29, arg.pos, i / 2, arg.typeName(), result.typeName());
      else if (result.typeCode <= 1) {
        if (arg.typeCode != 1)
          result.copyFrom(arg);
      }
      else if (arg.typeCode > 1 && (arg.typeCode != result.typeCode || arg.scale != result.scale)) {
        ExprType unified = new ExprType();
        unified.unify(result, arg);
        result = unified;
      }
    }
    // Reported when every result is null-typed.
    if (result.typeCode == 1)
      QueryError.nullCase(node.pos);
    node.typeCode = result.typeCode;
    node.scale = result.scale;
    // Casts wait until all results are seen, so each is cast to the final unified type.
    for (int i = 2; i <= last; i++) {
      if (args[i] != null && (i % 2 == 0 || i == last))
        args[i] = coerceTo(args[i].pos, args[i], node);
    }
    if (node.flags == 0)
      return evaluateNode(node);
    return node;
  }

  /**
   * Tags 56-60 resolve their optional argument with inFunctionArg set, so its column references
   * skip the notGrouped check and a nested tag 56-60 node is reported; the keyword id is tag - 56
   * + 95, e.g. 58 → 97. Tag 56 needs a number and gives type 7, 57 needs a number and keeps its
   * type, and 58 and 59 need a value type and set intValue 0. Tag 60 gives type 4 and also accepts
   * no argument. Outside an args[7] select each is reported, and flag 0x40000000 marks the node.
   */
  private final void resolveNullCheck(AST expr) {
    boolean condition = true;
    AST node = expr.args[0];
    if (node != null) {
      if (inFunctionArg) {
        QueryError.nestedAggregate(expr.pos, Keywords.nameOf(expr.tag - 56 + 95));
      }

      inFunctionArg = true;

      expr.args[0] = node = resolveNode(node);
      inFunctionArg = false;
      expr.copyFrom(node);
    }

    switch (expr.tag) {
      case 56:
        condition = node.isNumeric();
        ( (ExprType) expr).typeCode = 7;
        ( (ExprType) expr).scale = 0;
        break;
      case 57:
        condition = node.isNumeric();
        break;
      case 58:
      case 59:
        condition = node.isValueType();
        expr.intValue = 0;
        break;
      case 60:
        ( (ExprType) expr).typeCode = 4;
        ( (ExprType) expr).scale = 0;
        break;
    }
    if (!hasFilter)
      QueryError.aggregateNotAllowed(expr.pos);
    if (!condition)
      QueryError.badOperands(expr.pos,
                   Keywords.nameOf(expr.tag - 56 + 95),
                   new Object[] {
                   node.typeName()});
    ( (ExprType) expr).flags |= 0x40000000;
  }

  private final long currentTime() {
    if (startTime == 0)
      startTime = (new java.util.Date()).getTime();
    return startTime;
  }

  /**
   * Literal tag t gets type 1 + t - 38, e.g. 41 → 4, 47 → 10, 53 → 16. Decimals take the
   * BigDecimal's scale, and date, time and timestamp literals without text take the statement
   * time. Others are parsed by the java.sql valueOf methods (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd
   * hh:mm:ss[.f]), which throw IllegalArgumentException on other formats.
   */
  private final void resolveLiteral(AST node) {
    ( (ExprType) node).scale = 0;
    ( (ExprType) node).typeCode = 1 + node.tag - 38;
    switch (node.tag) {
      case 47:
        ( (ExprType) node).scale = ( (BigDecimal) node.value).scale();
        break;
      case 50:
        node.value = (node.value == null ?
                      new Date(currentTime()) :
                      Date.valueOf(node.value.toString()));
        break;
      case 51:
        node.value = (node.value == null ?
                      new Time(currentTime()) :
                      Time.valueOf(node.value.toString()));
        break;
      case 52:
        node.value = (node.value == null ?
                      new Timestamp(currentTime()) :
                      Timestamp.valueOf(node.value.toString()));
        break;
    }
  }

  /**
   * Tags 18-37 over one operand args[0]. The node starts with the operand's type: 18-19 need a
   * number, 20 a boolean and 21-22 a string, 23 takes a string and gives 4, and 24-26 and 27-29
   * take time-like or date-like operands and give 4. Tags 30-31, 33-35 and 37 need a boolean,
   * while 32 and 36 give a boolean for any operand. Type -1 marks an invalid operand, reported
   * with the operator's name.
   */
  private final AST resolveArithmetic(AST node) {
    AST thisNode = node.args[0];
    node.copyFrom(thisNode);
    // An operand of null type gives a result of type 4, type 16 for tags 21 and 22, or boolean for
    // tag 20 and tags 30 and up.
    if ( ( (ExprType) node).typeCode <= 1) {
      if (node.tag < 30 && node.tag != 20) {
        if (node.tag != 21 && node.tag != 22)
          ( (ExprType) node).typeCode = 4;
        else
          ( (ExprType) node).typeCode = 16;
      }
      else {
        ( (ExprType) node).typeCode = 11;
      }
    }
    else {
      switch (node.tag) {
        case 18:
        case 19:
          if (! (node.isNumeric())) {
            ( (ExprType) node).typeCode = -1;
          }
          break;

        case 20:
          if ( ( (ExprType) node).typeCode != 11) {
            ( (ExprType) node).typeCode = -1;
          }
          break;

        case 21:
        case 22:
          if ( ( (ExprType) node).typeCode != 16) {
            ( (ExprType) node).typeCode = -1;
          }
          break;

        case 23:
          if ( ( (ExprType) node).typeCode != 16) {
            ( (ExprType) node).typeCode = -1;
          }
          else
            ( (ExprType) node).typeCode = 4;
          break;

        case 24:
        case 25:
        case 26:
          if (thisNode.isTimeLike())
            ( (ExprType) node).typeCode = 4;
          else
            reportBadOperand(node);
          break;

        case 27:
        case 28:
        case 29:
          if (thisNode.isDateLike())
            ( (ExprType) node).typeCode = 4;
          else
            reportBadOperand(node);
          break;

        case 30:
        case 31:
        case 33:
        case 34:
        case 35:
        case 37:
          if ( ( (ExprType) node).typeCode != 11)
            ( (ExprType) node).typeCode = -1;
          break;

        case 32:
        case 36:
          ( (ExprType) node).typeCode = 11;
          break;

      }
    }
    if ( ( (ExprType) node).typeCode < 0)
      QueryError.badOperands(node.pos, OperatorNames.nameOf(node.tag),
                   new Object[] {
                   thisNode.typeName()});

    // Folded when the operand is constant.
    if ( ( (ExprType) node).flags == 0)
      return evaluateNode(node);
    return node;
  }

  private final void reportBadOperand(AST node) {
    String op = operatorName(node.tag);
    QueryError.badFunctionArgument(node.pos, op, node.args[0].typeName());
  }

  /**
   * Maps tags 24-29 to keyword ids 114-119 (tag + 90); any other tag uses id 0.
   */
  static String operatorName(int tag) {
    int keyId = 0;
    switch (tag) {
      case 24:
        keyId = 114;
        break;
      case 25:
        keyId = 115;
        break;
      case 26:
        keyId = 116;
        break;
      case 27:
        keyId = 117;
        break;
      case 28:
        keyId = 118;
        break;
      case 29:
        keyId = 119;
        break;
    }
    return Keywords.nameOf(keyId);
  }

  /**
   * Returns the Column behind a column reference, looking through a tag 67 node to its argument;
   * null for other nodes or an unbound reference.
   */
  static Column columnOf(AST node) {
    switch (node.tag) {
      case 68:
        ColumnNode column = (ColumnNode) node.ref;
        return column != null ? column.column : null;
      case 67:
        return columnOf(node.args[0]);
    }
    return null;
  }

  /**
   * Tags up to 17 with two operands, typed by combineOperands. A null result type becomes boolean
   * for tags up to 2, type 2 for 3-12 and string for 13-17. Tags up to 2 need booleans, and 3-8
   * compare and become boolean. Tags 9-12 need numbers, except that 9 over strings becomes tag 13
   * and 9 or 10 may instead intersect the operand types. Tags 13-17 need strings, with 14 giving
   * 4.
   */
  private final AST resolveBinary(AST node) {
    AST thisNode = node.args[0];
    AST thatNode = node.args[1];
    boolean ok = node.combineOperands(thisNode, thatNode, node.tag);
    if ( ( (ExprType) node).typeCode <= 1) {
      if (node.tag <= 2)
        ( (ExprType) node).typeCode = 11;
      else if (node.tag <= 12)
        ( (ExprType) node).typeCode = 2;
      else
        ( (ExprType) node).typeCode = 16;
    }

    if (node.tag <= 2) {
      if ( ( (ExprType) node).typeCode != 11)
        ok = false;
    }
    else if (node.tag <= 8) {
      // Tags 3 and 6 also accept operands that are not value types.
      if (node.tag != 6 && node.tag != 3 && !node.isValueType())
        ok = false;

      if (ok) {
        if ( ( ( (ExprType) thisNode).typeCode != ( (ExprType) thatNode).typeCode)
            || ( ( (ExprType) thisNode).scale != ( (ExprType) thatNode).scale)) {
          int column = -2;
          // Only a column compared with a constant of another type goes through the planner, with
          // the operator turned around when the column is on the right.
          if (thisNode.tag == 68 && ( (ExprType) thatNode).flags == 0) {
            column = lookupPosition( (ExprType) thisNode, thatNode, node.tag, false, node.pos);
          }
          else if (thatNode.tag == 68 && ( (ExprType) thisNode).flags == 0) {
            column = lookupPosition( (ExprType) thatNode, thisNode, node.tag, true, node.pos);
          }

          // The planner settled the comparison, so the node becomes a boolean literal (tag 48)
          // with that result in intValue.
          if (column >= 0) {
            AST columnNode = AST.leaf(0, 48, null, column);
            ( (ExprType) columnNode).typeCode = 11;
            return columnNode;
          }
          else if (column == -1) {
            // For -1 the constant operand is replaced by the value the planner left in
            // planner.top.
            if ( (thisNode.tag == 68)) {
              thatNode = fromVariant(planner.top);
            }
            else {
              thisNode = fromVariant(planner.top);
            }
          }
        }
      }

      // The operands' common type is kept in auxValue before the node itself is retyped as boolean.
      node.auxValue = ( (ExprType) node).typeCode;
      ( (ExprType) node).typeCode = 11;
      ( (ExprType) node).scale = 0;
    }
    else if (node.tag <= 12) {
      if (node.tag == 9 && ( (ExprType) node).typeCode == 16) {
        node.tag = 13;
      }
      else if (!node.isNumeric())
        ok = false;
      // For 9 and 10 the node instead takes the left type intersected with the right, and auxValue
      // is set to 15.
      if (!ok && (node.tag == 9 || node.tag == 10)) {
        node.copyFrom(thisNode);
        ok = node.intersectWith(thatNode, node.tag);
        node.auxValue = 15;
      }
    }
    else {
      if ( ( (ExprType) node).typeCode != 16) {
        ok = false;
      }
      if (node.tag == 14) {
        ( (ExprType) node).typeCode = 4;
      }
    }
    if (!ok)
      QueryError.badOperands(node.pos, OperatorNames.binaryName(node.tag),
                   new Object[] {
                   thisNode.typeName(), thatNode.typeName()});

    node.args[0] = thisNode;
    node.args[1] = thatNode;
    if ( ( (ExprType) node).flags == 0)
      return evaluateNode(node);

    // With one constant operand: under tag 1, a true constant is returned and a false one yields
    // the other operand; tag 2 does the reverse. Under any other tag a null-typed constant is
    // returned.
    if (( (ExprType) thisNode).flags == 0) {
      if (matchesOrFlag(node.tag, thisNode))
        return thatNode;
      if (isSortFlag(node.tag, thisNode))
        return thisNode;
    }
    else if ( ( (ExprType) thatNode).flags == 0) {
      if (matchesOrFlag(node.tag, thatNode))
        return thisNode;
      if (isSortFlag(node.tag, thatNode))
        return thatNode;
    }
    return node;
  }

  /**
   * True when the constant operand alone decides the result: true under tag 1, false under tag 2,
   * or null-typed under any other tag.
   */
  private final boolean isSortFlag(int keyword, AST thisNode) {
    switch (keyword) {
      case 1:
        return ( ( (ExprType) thisNode).typeCode > 1 &&
                (thisNode.intValue == 1));
      case 2:
        return ( ( (ExprType) thisNode).typeCode > 1 &&
                (thisNode.intValue == 0));
      default:
        return ( ( (ExprType) thisNode).typeCode <= 1);
    }
  }

  /**
   * True when the constant operand can give way to the other: false under tag 1, true under tag 2.
   */
  private final boolean matchesOrFlag(int keyword, AST thisNode) {
    switch (keyword) {
      case 1:
        return ( ( (ExprType) thisNode).typeCode > 1 &&
                (thisNode.intValue == 0));
      case 2:
        return ( ( (ExprType) thisNode).typeCode > 1 &&
                (thisNode.intValue == 1));
      default:
        return false;
    }
  }

  /**
   * Folds a constant node through the planner into a literal built from planner.top; on any
   * exception the node is returned unfolded.
   */
  private final AST evaluateNode(AST node) {
    if (planner == null)
      createPlanner();
    try {
      planner.evalNode(node);
      node = fromVariant(planner.top);
    }
    catch (Exception ex) {

    }
    return node;
  }

  /**
   * Makes a literal leaf from a Variant with tag type + 37 (type 0 → 38), typeCode type, and for
   * type 10 the BigDecimal's scale. Types 2-4 and 11 go into intValue (true → 1) and the others
   * into value, with unlisted types leaving it null; e.g. type 7 → tag 44 holding a Double.
   */
  static AST fromVariant(Variant vnt) {
    Object value = null;
    int scale = 0;
    int val = 0;
    int type = vnt.getType();
    int constant = type == 0 ? 38 : type + 38 - 1;

    switch (type) {
      case 2:
      case 3:
      case 4:
        val = vnt.getAsInt();
        break;
      case 5:
        value = new Long(vnt.getLong());
        break;
      case 6:
        value = new Float(vnt.getFloat());
        break;
      case 7:
        value = new Double(vnt.getDouble());
        break;
      case 10:
        value = vnt.getBigDecimal();
        scale = vnt.getBigDecimal().scale();
        break;
      case 11:
        val = vnt.getBoolean() ? 1 : 0;
        break;
      case 13:
        value = vnt.getDate();
        // Date, time and timestamp values are cleared from the Variant once taken.
        vnt.setDate(null);
        break;
      case 14:
        value = vnt.getTime();
        vnt.setTime(null);
        break;
      case 15:
        value = vnt.getTimestamp();
        vnt.setTimestamp(null);
        break;
      case 16:
        value = vnt.getString();
        break;
    }

    AST node = AST.leaf(0, constant, value, val);
    ( (ExprType) node).typeCode = type;
    ( (ExprType) node).scale = scale;

    return node;
  }

  /**
   * Casts node to type unless coercion is off, the types already match or node is null-typed. A
   * constant cast is folded at once when the planner can evaluate it.
   */
  private final AST coerceTo(int pos, AST node, ExprType type) {
    if (skipCoercion || ( (ExprType) node).typeCode == type.typeCode || ( (ExprType) node).typeCode <= 1)
      return node;

    AST newNode = AST.cast(pos, type.typeCode, type.scale, node);
    newNode.copyFrom(node);
    ( (ExprType) newNode).typeCode = type.typeCode;
    if ( ( (ExprType) newNode).flags != 0)
      return newNode;
    return evaluateNode(newNode);
  }

  /**
   * Re-types, bottom-up, only nodes carrying 0x80000000, the parameter-dependent ones. Binary,
   * unary, tag 71 and parameter nodes are redone from their parameters' current types. Return
   * values are not linked back in, so only in-place typing takes effect.
   */
  private final void resolveTree(AST node) {
    if (node == null || (( (ExprType) node).flags & 0x80000000) == 0)
      return;

    if (node.args != null) {
      AST args[] = node.args;

      for (int i = 0; i < args.length; i++)
        resolveTree(args[i]);
    }

    if (node.tag <= 17)
      resolveBinary(node);
    else if (node.tag <= 37)
      resolveArithmetic(node);
    else if (node.tag == 71)
      resolveOr(node);
    else if (node.tag == 74)
      resolveVariant(node);
  }

  /**
   * Reports any parameter still unassigned, then re-types the parameter-dependent nodes with
   * coercion off so that no casts are inserted; finally restores coercion even if resolving fails.
   * Without parameters the tree is returned as is.
   */
  final AST resolveQuery(AST query, String sql) {
    AST queries[] = QueryEngine.collectParameters(query);
    
    if (queries != null) {
      for (int i = 0; i < queries.length; i++) {
        if (queries[i].variant.isUnassignedNull()) {
          QueryError.unassignedParameter();
        }
      }

      try {
          skipCoercion = true;
          resolveTree(query);
      }
      finally {
          skipCoercion = false;
      }
    }
    return query;
  }

  /**
   * Returns the resolved node, which may be a replacement such as a folded literal, so callers
   * store the result. Arguments resolve first except for tags 56-67, whose handlers resolve their
   * own. Tags 65, 81 and 82 pass through, and tags outside the switch, such as 78, go to
   * unknownNode.
   */
  final AST resolveNode(AST node) {
    if (node == null)
      return null;

    if (node.args != null &&
        (node.tag < 56 || node.tag > 67)) {
      AST args[] = node.args;
      for (int i = 0; i < args.length; i++)
        args[i] = resolveNode(args[i]);
    }

    if (node.tag <= 17)
      node = resolveBinary(node);
    else if (node.tag <= 37)
      node = resolveArithmetic(node);
    else if (node.tag <= 55)
      resolveLiteral(node);
    else if (node.tag <= 60)
      resolveNullCheck(node);
    else
      switch (node.tag) {
        case 61:
          resolveSelect(node);
          break;
        case 62:
          resolveInsertValues(node);
          break;
        case 63:
          resolveProjection(node);
          break;
        case 64:
          resolveSelectArgs(node);
          break;
        case 65:
        case 81:
        case 82:
          break;
        case 66:
          node = resolveParenthesized(node);
          break;
        case 67:
          resolveFunction(node);
          break;
        case 68:
          resolveColumnRef(node);
          break;
        case 69:
          resolveTableRef(node);
          break;
        case 70:
          checkComparison(node);
          break;
        case 71:
          node = resolveOr(node);
          break;
        case 72:
          propagateUnassigned(node);
          break;
        case 74:
          resolveVariant(node);
          break;
        case 75:
          node = resolveNegatedRange(node);
          break;
        case 76:
          node = resolveRange(node);
          break;
        case 77:
          resolveAssignment(node);
          break;
        case 79:
          node = resolveCase(node);
          break;
        case 80:
          applyColumnList(node);
          break;
        case 83:
          resolveColumnSet(node);
          break;
        case 84:
          sortArgs(node);
          break;
        default:
          QueryError.unknownNode();
      }
    return node;
  }

  /**
   * Undoes pushScopes by restoring paramCounter and returning to the parent scopes; each call must
   * pair with one pushScopes.
   */
  private final void restoreScopes() {
    paramCounter = aliasScope.savedCounter;
    nameScope = nameScope.parent;
    aliasScope = aliasScope.parent;
  }

  /**
   * Opens child name and alias scopes, saves paramCounter in the new alias scope and restarts it
   * at -1, so tables in the nested query number from 0.
   */
  private final void pushScopes() {
    nameScope = new NameScope(nameScope);
    aliasScope = new NameScope(aliasScope);
    aliasScope.savedCounter = this.paramCounter;
    paramCounter = -1;
  }

  /**
   * Prepares for a new statement. It calls releaseUnused on the store and drops it, creates root
   * scopes, and clears the counters, cached time and per-select flags; planner, strictMode and
   * skipCoercion are kept.
   */
  final void reset() throws DataSetException {
    if (store != null) {
      store.releaseUnused();
      store = null;
    }
    nameScope = new NameScope(null);
    aliasScope = new NameScope(null);
    paramCounter = -1;
    startTime = 0;
    hasFilter = false;
    groupedQuery = false;
    inFunctionArg = false;
    lenientColumns = false;
  }

  /**
   * Needs store set, since the planner uses its connection; evaluateNode and lookupPosition call
   * this on first need.
   */
  final void createPlanner() {
    planner = new SqlContext(store.connection, 4);
  }

  /**
   * Opens a cursor for the table under alias, numbered with the next paramCounter value, and
   * returns its plan.
   */
  private final QueryPlan resolveRef(int pos, Identifier tableName,
                                     Identifier alias) {
    return store.openCursor(this, pos, tableName, alias, ++paramCounter);
  }
}
