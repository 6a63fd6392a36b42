package com.borland.datastore.sql;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.PatternMatch;
import com.borland.datastore.SqlHelp;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////
//////////////////////////////// AST Evaluator ////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

class SqlContext implements LoadCancel {

  /**
   * Null yields false. Tags 62 to 64 look only at args[0]. Tag 69 defers to its plan's isDirty.
   * Tag 61 is true if any item under args[0] is.
   */
  final static boolean containsColumnRef(AST ast) throws DataSetException {
    if (ast == null) return false;

    switch (ast.tag) {
      case 62:
      case 63:
      case 64:
        return containsColumnRef(ast.args[0]);

      case 69:
        return ((QueryPlan) ast.ref).isDirty();

      case 61:
        AST tableExp = ast.args[0];
        AST[] items = tableExp.args;
        for (int i = 0; i < items.length; i++)
          if (containsColumnRef(items[i]))
            return true;
        return false;

      default:
        return false;
    }
  }

  final void lockTables(AST ast, int lockMode, boolean privileged) throws DataSetException {
    // Nothing is locked for a read-only helper or a null tree.
    if (sqlHelp.isReadOnly())
      return;

    if (ast == null)
      return;

    switch (ast.tag) {
      // A UNION locks the tables of its selects as one SELECT locks its tables.
      case 78:
      case 61:
        final AST tableExp = ast.args[0];
        final AST[] items = tableExp.args;

        // With more than one item, mode 2055 becomes 4103 for all of them. The change is local to
        // this call and its children.
        if (lockMode == 2055 && items.length > 1)
          lockMode = 4103;

        for (int i = 0; i < items.length; i++)
          lockTables(items[i], lockMode, privileged);

        break;

      case 62:
        final AST[] args = ast.args;
        // Tag 62 locks args[2] first and then falls through to lock args[0].
        lockTables(args[2], lockMode, privileged);
        // falls through
      case 63:
      case 64:
        lockTables(ast.args[0], lockMode, privileged);
        break;

      case 69:
        QueryPlan plan = (QueryPlan) ast.ref;
        // The promotion applies only to this plan, because lockMode is a parameter.
        if ((lockMode == 2055) &&
            connection.getTxIsolation() == 8) {
          lockMode = 4103;
        }
        if (plan.dataSet != null) {
          sqlHelp.lock(plan.dataSet, lockMode, privileged);
        }
        break;

      case 80:
      case 83:
        // Locks by name with a fixed mode, ignoring lockMode and privileged.
        sqlHelp.lock(ast.value.toString(), 8448);
        break;
    }
  }

  //
  // Execution State
  //

  // Cursor holding the results of a query
  private Cursor cursor;

  // The number of rows affected by an update query is returned here
  private int updateCount;

  // The statement currently being executed
  State state;

  //
  // BUILT-IN FUNCTIONS
  //

  // helper function to get datepart
  private final void extractDatePart(int node_type) {
    Date theDate = null;
    int value = 0;

    // top must hold a date, time or timestamp; anything else is an internal error.
    switch (top.getType()) {
      case 13: // date
        theDate = top.getDate();
        break;
      case 14: // time
        theDate = top.getTime();
        break;
      case 15: // timestamp
        theDate = top.getTimestamp();
        break;
      default:
        QueryError.internalError();
    }

    switch (node_type) {
      // Date.getYear counts from 1900 and getMonth from 0. Example: March 2003 gives 103 and 2,
      // which become 2003 and 3.
      case 24: value = theDate.getYear() + 1900; break;
      case 25: value = theDate.getMonth() + 1; break;
      case 26: value = theDate.getDate(); break;
      case 27: value = theDate.getHours(); break;
      case 28: value = theDate.getMinutes(); break;
      case 29: value = theDate.getSeconds(); break;
      default: QueryError.internalError();
    }

    top.setInt(value);
  }

  //
  // ARITHMETIC OPERATIONS
  //

  private final void divide(int offset, Variant rightSide) {
    //
    // Floating point operands are divided as DOUBLE, all others as DECIMAL.
    //
    int rType = coerceTypes(rightSide, false);

    // Non-floating operands are divided as DECIMAL at scale 15 with half-even rounding, e.g. 1 / 3
    // gives 0.333333333333333. A zero DECIMAL divisor raises ArithmeticException, which is
    // reported as divide by zero.
    try {
      switch (rType) {
        default:

          // Result is a DECIMAL with 15 digits of scale
          top.setBigDecimal(top.getAsBigDecimal().divide(
              rightSide.getAsBigDecimal(), 15,
              BigDecimal.ROUND_HALF_EVEN)
          );
          break;

        case 6: // float
        case 7: // double
          //
          // Result is DOUBLE
          //
          double rValue = rightSide.getAsDouble();
          // Double division by zero yields infinity or NaN rather than an exception, so zero is
          // checked explicitly.
          if (rValue == 0.0)
            QueryError.divideByZero(offset);

          double result = top.getAsDouble() / rValue;

          // An infinite quotient is reported as an overflow instead of being stored.
          if (!Double.isInfinite(result)) {
            top.setDouble(result);
            break;
          }

          QueryError.overflow(offset);
      }
    } catch (ArithmeticException e) {
      QueryError.divideByZero(offset);
    }
  }

  private final void multiply(int offset, Variant rightSide) {
    //
    // The result of a math operation may make it necessary to
    // widen the left operand
    //
    int rType = coerceTypes(rightSide, false);

    switch (rType) {
      default:
        break;

      case 10: // BigDecimal
        top.setBigDecimal(top.getAsBigDecimal().multiply(
            rightSide.getAsBigDecimal())
        );
        break;

      case 2: // byte
      case 3: // short
        // Byte and short products cannot overflow an int: at most 32768 * 32768 = 2^30. The result
        // is then narrowed to the smallest fitting type, and to byte only for byte operands, e.g.
        // byte 100 * 2 = 200 becomes a short.
        int result = top.getAsInt() * rightSide.getAsInt();

        // keep a byte result if it was a byte multiply
        if ((rType == 2) && (result <= Byte.MAX_VALUE) && (result >= Byte.MIN_VALUE)) {
          top.setByte((byte) result);
        }
        else if ((result <= Short.MAX_VALUE) && (result >= Short.MIN_VALUE)) {
          top.setShort((short) result);
        }
        else {
          top.setInt(result);
        }

        break;
      case 4: // int
        // An int product fits a long, since its magnitude is at most 2^62. It is widened to long
        // only when it leaves the int range.
        long temp = top.getAsLong() * rightSide.getAsLong();
        if ((temp > Integer.MAX_VALUE) || (temp < Integer.MIN_VALUE))
          top.setLong(temp);
        else
          top.setInt((int) temp);
        break;

      case 5: // long
        long leftLong = top.getAsLong();
        long rightLong = rightSide.getAsLong();

        // If both operands lie strictly inside the int range, the product's magnitude is below
        // 2^62 and fits a long. Otherwise the multiply is done in BigInteger.
        if ((leftLong > Integer.MAX_VALUE) || (leftLong <= Integer.MIN_VALUE) ||
            (rightLong > Integer.MAX_VALUE) || (rightLong <= Integer.MIN_VALUE)) {

          // the product may not fit into a long
          BigInteger bs1 = BigInteger.valueOf(leftLong);
          BigInteger bs2 = BigInteger.valueOf(rightLong);
          bs1 = bs1.multiply(bs2);

          // A bitLength of 63 or less means the value fits a signed long. A larger product becomes
          // a DECIMAL.
          if (bs1.bitLength() <= 63) {
            top.setLong(bs1.longValue());
          }
          else {
            top.setBigDecimal(new BigDecimal(bs1));
          }

        }
        else {
          long product = leftLong * rightLong;
          top.setLong(product);
        }
        break;

      case 6: // float
        // First step is to do float
        float prodF = top.getAsFloat() * rightSide.getAsFloat();
        // A float product that overflows is redone in double, e.g. 1e30f * 1e30f is infinite as
        // FLOAT but 1e60 as DOUBLE. Only a double overflow is reported.
        if (!Float.isInfinite(prodF)) {
          top.setFloat(prodF);

          break;
        }

        // Product overflows FLOAT:
        // we have a chance of finishing it off if we
        // take the calculation out to double
        double laxProdF = (double) top.getAsFloat() *
            (double) rightSide.getAsFloat();
        if (!Double.isInfinite(laxProdF)) {
          top.setDouble(laxProdF);
          break;
        }
        QueryError.overflow(offset);
        break;

      case 7: // double
        double prod = top.getAsDouble() * rightSide.getAsDouble();

        if (!Double.isInfinite(prod)) {
          top.setDouble(prod);
          break;
        }

        QueryError.overflow(offset);
        break;
    }
  }

  private final void subtract(int offset, Variant rightSide) {
    // rightSide is negated in place, so the caller's Variant is changed. Negating a minimum value
    // widens it first, e.g. int 0 - Integer.MIN_VALUE adds long 2147483648.
    negate(rightSide);
    add(offset, rightSide);
  }

  private final void add(int offset, Variant rightSide) {
    //
    // The result of a math operation may make it necessary to
    // widen the left operand
    //
    int rType = coerceTypes(rightSide, true);

    // Non-numeric types leave top unchanged.
    switch (rType) {
      default:
      case 11:
      case 13:
      case 14:
      case 15:
      case 16:
      case 18:
        break;

      case 2: // byte
        // Plain getters are enough here because coerceTypes has already given both operands this
        // type.
        byte lv = top.getByte();
        byte rv = rightSide.getByte();
        byte res = (byte) (lv + rv);

        // overflow has occured if both sign bits set but the result sign bit
        // is clear, or both are clear but the result is set.
        boolean bovr = ((lv ^ rv) >= 0 && (lv ^ res) < 0);
        if (bovr)
          top.setShort((short) (lv + rv));
        else
          top.setByte(res);
        break;

      case 3: // short
        short lvS = top.getShort();
        short rvS = rightSide.getShort();
        short resS = (short) (lvS + rvS);

        boolean iOvr = ((lvS ^ rvS) >= 0 && (lvS ^ resS) < 0);
        if (iOvr)
          top.setInt(lvS + rvS);
        else
          top.setShort(resS);
        break;

      case 4: // int
        int lvI = top.getInt();
        int rvI = rightSide.getInt();
        int resI = lvI + rvI;

        // overflow has occured if both sign bits set but the result sign bit
        // is clear, or both are clear but the result is set.
        boolean oVr = ((lvI ^ rvI) >= 0 && (lvI ^ resI) < 0);
        if (oVr)
          top.setLong((long) lvI + (long) rvI);
        else
          top.setInt(resI);
        break;

      case 5: // long
        long lvL = top.getLong();
        long rvL = rightSide.getLong();
        long resL = lvL + rvL;

        // overflow has occured if both sign bits set but the result sign bit
        // is clear, or both are clear but the result is set.
        boolean lOvr = ((lvL ^ rvL) >= 0 && (lvL ^ resL) < 0);
        // A long overflow is recomputed exactly as DECIMAL.
        if (lOvr)
          top.setBigDecimal(top.getAsBigDecimal().add(
              rightSide.getAsBigDecimal()));
        else
          top.setLong(resL);
        break;

      case 6: // float
        float rOP1 = top.getFloat();
        float rOP2 = rightSide.getFloat();
        float sum = rOP1 + rOP2;

        if (!Float.isInfinite(sum)) {
          top.setFloat(sum);
          break;
        }

        // Sum overflows FLOAT:
        // we have a chance of finishing it off if we
        // take the calculation out to double
        double laxSum = (double) rOP1 + (double) rOP2;
        if (!Double.isInfinite(laxSum)) {
          top.setDouble(laxSum);
          break;
        }
        QueryError.overflow(offset);
        break;

      case 7: // double
        double ldOpA = top.getDouble();
        double ldOpB = rightSide.getDouble();
        double doubleSum = ldOpA + ldOpB;

        if (!Double.isInfinite(doubleSum)) {
          top.setDouble(doubleSum);
          break;
        }

        QueryError.overflow(offset);
        break;

      case 10: // BigDecimal
        top.setBigDecimal(
            top.getAsBigDecimal().add(rightSide.getAsBigDecimal()));
        break;
    }
  }

  /**
   * Returns the type code that both top and rightSide now hold. Equal types return at once with no
   * conversion.
   */
  private final int coerceTypes(Variant rightSide, boolean doBinaryNumbers) {
    //
    // Widen both operands to a common type.
    //
    final int rtype = top.getType();

    final int rightType = rightSide.getType();

    final int widerTypeCode;

    if (rtype > rightType)
      widerTypeCode = rtype;
    else
      widerTypeCode = rightType;

    // fast exit
    if (rtype == rightType)
      return widerTypeCode;

    int targetTypeCode = widerTypeCode;

    // Types from FLOAT on are computed as DOUBLE, unless the wider type is
    // DECIMAL and the other operand is an integer type
    if (targetTypeCode >= 6 &&
        (targetTypeCode != 10 ||
        (( (rtype > rightType) ?
           rightType : rtype) >= 6))) {

      targetTypeCode = 7;
    }

    // Ensure that left side conversion is required
    if (rtype != targetTypeCode)
      SqlContext.castToType(targetTypeCode, top);

    // Ensure that right side conversion is required
    if (rightType != targetTypeCode)
      SqlContext.castToType(targetTypeCode, rightSide);

    return targetTypeCode;

  }

  private static void negate(Variant v) {

    int rType = v.getType();

    // A minimum value has no positive counterpart in its own type, so it is widened, e.g. byte
    // -128 becomes short 128. Non-numeric types are left unchanged.
    switch (rType) {
      default: break;

      case 2: // byte
        byte bv = v.getByte();
        if (bv > Byte.MIN_VALUE)
          v.setByte((byte) (-bv));
        else
          v.setShort((short) (-bv));
        break;

      case 3: // short
        short sv = v.getShort();
        if (sv > Short.MIN_VALUE)
          v.setShort((short) (-sv));
        else
          v.setInt(-sv);
        break;

      case 4: // int
        int iv = v.getInt();
        if (iv > Integer.MIN_VALUE)
          v.setInt(-iv);
        else
          v.setLong(-(long) iv);
        break;

      case 5: // long
        long lv = v.getLong();
        if (lv > Long.MIN_VALUE)
          v.setLong(-lv);
        else
          v.setBigDecimal(BigDecimal.valueOf(lv, 0).negate());
        break;

      case 6: // float
        v.setFloat(-v.getFloat());
        break;

      case 7: // double
        v.setDouble(-v.getDouble());
        break;

      case 10: // BigDecimal
        v.setBigDecimal(v.getBigDecimal().negate());
    }

  }

  //
  // ASSIGNMENT OPERATIONS
  //

  // Convert the contents of top for assignment to a column type.
  int convertType(int max_prec, int assign_scope, int colTypeCode, int math_prec) {
    return ConvertVariant.convertType(this.top, colTypeCode - 6, max_prec,
                                         assign_scope, math_prec);
  }

  // Convert desired variant type to correct value.
  private static void castToType(int targetTypeCode, Variant rightSide) {

    switch (targetTypeCode) {

      case 2: // byte
        rightSide.setByte((byte) rightSide.getAsInt());

        break;

      case 3: // short
        rightSide.setShort((short) rightSide.getAsInt());

        break;

      case 4: // int
        rightSide.setInt(rightSide.getAsInt());

        break;

      case 5: // long
        rightSide.setLong(rightSide.getAsLong());
        break;

      case 10: // BigDecimal
        rightSide.setBigDecimal(rightSide.getAsBigDecimal());
        break;

      case 6: // float
        rightSide.setFloat(rightSide.getAsFloat());
        break;

      case 7: // double
        rightSide.setDouble(rightSide.getAsDouble());
        break;
    }
  }

  //
  // OPERATIONS
  //

  private final void evalQuery(AST clause) throws DataSetException {
    // A query or update reports a count and clears any cursor; a subquery does the reverse.
    updateCount = Plan.deleteRows(this, clause);
    cursor = null;
  }

  private final void evalUpdate(AST clause) throws DataSetException {
    updateCount = Plan.updateRows(this, clause);
    cursor = null;
  }

  private final void evalInsert(AST clause) throws DataSetException {
    AST what = clause.args[2];

    // With tag 61 the rows come from a cursor and are appended by table name. Otherwise exactly
    // one row is added.
    if (what.tag == 61) {
      String tname = clause.args[0].ref.toString();
      Cursor subquery = Plan.openCursor(this, what);
      updateCount = sqlHelp.append(tname, subquery);
    }

    else {
      DataSet dataSet = ((QueryPlan) clause.args[0].ref).dataSet;
      DataRow row;
      // The DataRow is cached in clause.ref, so later executions of the same clause reuse it and
      // skip building the column list.
      if (clause.ref != null) {
        row = (DataRow) clause.ref;
      }
      else {
        if (clause.args[1] == null)
          row = new DataRow(dataSet);
        else {
          AST[] columns = clause.args[1].args;
          String[] names = new String[columns.length];
          for (int i = 0; i < names.length; i++)
            names[i] = ((Object[]) (columns[i].value))[0].toString();
          row = new DataRow(dataSet, names);
        }
        clause.ref = row;
      }

      AST[] values = what.args;
      // Values are assigned by position, so their order must match the named columns, or all
      // columns when none are listed.
      for (int i = 0; i < values.length; i++) {
        evalNode(values[i]);
        row.setVariant(i, top);
      }
      dataSet.addRow(row);
      updateCount = 1;
    }

    cursor = null;
    return;
  }

  private final void assignValue(AST clause) throws DataSetException {
    Identifier key = (Identifier) clause.value;
    Object value = clause.ref;
    // A positive intValue creates the index; zero or below drops it.
    if (clause.intValue > 0) {
      dataManager.createIndex(key, value);
    }
    else {
      dataManager.dropIndex(key, (Identifier) value);
    }
  }

  private final void dropTables(AST clause) throws DataSetException {
    AST tables = clause.args[0];
    AST[] list = tables.args;
    for (int i = 0; i < list.length; i++) {
      dataManager.lockTable((Identifier) ( (Object[]) (list[i].value))[0]);
    }
  }

  private final void createTable(AST clause) throws DataSetException {
    Object[] lname = (Object[]) (clause.ref);
    AST[] items = clause.args;
    dataManager.restructureTable(
        (Identifier) (clause.value), (Column[]) lname[0],
        (Vector) (items[1].value), (Vector) (items[2].value),
        (Column[]) lname[1],
        (Vector) (items[4].value), (Vector) (items[5].value)
    );
  }

  private final void modifyRows(AST clause) throws DataSetException {
    Identifier key = (Identifier) clause.value;
    // A positive intValue creates the table; zero or below drops it.
    if (clause.intValue > 0) {
      dataManager.createTable(key, clause.ref,
                              (Vector) (clause.args[1].value));
    }
    else {
      dataManager.dropTable(key);
    }
  }

  private final void castValue(AST clause) throws DataSetException {
    evalNode(clause.args[0]);
    // NULL passes through without conversion.
    if (top.isNull())
      return;

    // Convert the desired operand to the correct variant type.
    ConvertVariant.convertVariant(top, ( (ExprType) clause).typeCode,
                                  clause.auxValue, clause.pos);

  }

  private final void evalOperand(AST clause) throws DataSetException {
    evalNode(clause.args[0]);
  }

  private final void loadVariable(AST clause) throws DataSetException {
    top.setVariant(valueSource.getVariable(clause.auxValue));
  }

  private final void loadColumn(AST clause) throws DataSetException {
    top.setVariant(valueSource.getColumnValue( (ColumnNode) clause.ref));
  }

  private final void evalAll(AST clause) throws DataSetException {
    int len = clause.args.length;
    for (int i = 0; i < len; i++)
      evalNode(clause.args[i]);
  }

  private final void evalSubquery(AST clause) throws DataSetException {
    cursor = Plan.openCursor(this, clause);
    updateCount = 0;
  }

  private final void evalGroup(AST clause) throws DataSetException {
    evalNode(clause.args[0]);
  }

  // evaluate like predicate
  private final void evalLike(AST clause) throws DataSetException {

    // The escape is evaluated first, then the pattern, then the operand. Each one overwrites top,
    // so the pattern string is compiled before the operand is evaluated. Any NULL leaves NULL as
    // the unknown result. 0 means no escape character.
    char escape = 0;
    if (clause.args[2] != null) {
      // evaluate escape clause
      evalNode(clause.args[2]);

      if (top.isNull()) // a null escape char makes the result unknown
        return;

      String escapeStr = top.getString();
      // The escape must be exactly one character long.
      if (escapeStr.length() != 1)
        QueryError.invalidEscape(clause.pos);

      escape = escapeStr.charAt(0);
    }

    // evaluate RHS
    evalNode(clause.args[1]);

    if (top.isNull()) // a null pattern makes the result unknown
      return;

    String pattern = top.getString();
    PatternMatch patternMatch = QueryEngine.createPatternMatch(clause.pos, pattern, escape);

    // evaluate LHS
    evalNode(clause.args[0]);
    if (top.isNull()) {
      return;
    }

    top.setBoolean(patternMatch.match(top.getString()));
  }

  // evaluate between predicate
  private final void evalBetween(AST clause) throws DataSetException {
    // A NULL tested value leaves NULL on top.
    evalNode(clause.args[0]);
    if (top.isNull())
      return;

    boolean leftNull = false;

    if (clause.args[1] != null) {
      push();
      evalNode(clause.args[1]);
      leftNull = top.isNull();
      if (leftNull)
        this.pop();
      else {
        Variant left = pop();
        if (this.top.getType() != left.getType())
          coerceTypes(left, true);
        // intValue sets the lower bound rule. With 0 the test is inclusive, since only bound >
        // value fails. With -1 the test is exclusive, since bound >= value fails.
        if (left.compareTo(top) > clause.intValue) {
          // fails even if right side is NULL
          top.setBoolean(false);
          return;
        }
      }
    }
    if (clause.args[2] == null) {
      if (leftNull) {
        top.setAssignedNull();
        return;
      }
      top.setBoolean(true);
    }
    else {
      push();
      evalNode(clause.args[2]);
      if (top.isNull()) {
        // if any are null, unknown
        popTop();
        return;
      }
      Variant after = pop();
      if (this.top.getType() != after.getType())
        coerceTypes(after, true);
      int result = top.compareTo(after);
      // auxValue works the same way for the upper bound. With 0, value <= bound passes. With -1,
      // only value < bound passes.
      top.setBoolean(result <= clause.auxValue);
      // if left is null and right is true, return NULL.
      if (leftNull && result <= clause.auxValue)
        top.setAssignedNull();
    }
  }

  // CASE: the THEN of the first WHEN that holds (with an operand: that equals it), else the ELSE
  // result, or NULL without one. A NULL operand or WHEN value never matches.
  private final void evalCase(AST clause) throws DataSetException {
    AST[] args = clause.args;
    int last = args.length - 1;
    int i = 1;
    for (; i < last; i += 2) {
      if (args[0] == null)
        evalNode(args[i]);
      else {
        evalNode(args[0]);
        if (top.isNull())
          continue;
        push();
        evalNode(args[i]);
        if (top.isNull()) {
          popTop();
          continue;
        }
        Variant right = pop();
        if (top.getType() != right.getType())
          coerceTypes(right, true);
        top.setBoolean(top.equals(right));
      }
      if (!top.isNull() && top.getBoolean())
        break;
    }
    if (i < last)
      evalNode(args[i + 1]);
    else if (args[last] != null)
      evalNode(args[last]);
    else
      top.setAssignedNull();
  }

  // load a literal value
  private final void loadLiteral(AST clause) {
    top.setVariant(clause.variant);
  }

  // substring clause
  private final void evalSubstring(AST clause) throws DataSetException {
    // string
    evalNode(clause.args[0]);
    if (top.isNull())
      return;
    String fromStr = top.getString();

    // start
    evalNode(clause.args[1]);
    if (top.isNull())
      return;
    // The start position is 1-based and clamped into [0, length], so 0 behaves like 1. Example:
    // "hello" from 2 for 10 gives start index 1 and length 4, so "ello".
    int startIndex = top.getAsInt();
    int length;
    startIndex -= 1;
    if (startIndex < 0) {
      startIndex = 0;
    }
    else if (startIndex > fromStr.length())
      startIndex = fromStr.length();

    String outStr;
    // length
    if (clause.args[2] == null) { // no length specified
      outStr = fromStr.substring(startIndex);
    }
    else {
      evalNode(clause.args[2]);
      if (top.isNull())
        return;

      length = top.getAsInt();
      // A negative length is rejected. An overlong length is cut to the end of the string.
      if (length < 0)
        QueryError.invalidLength(clause.pos);
      if (length > fromStr.length() - startIndex)
        length = fromStr.length() - startIndex;
      outStr = fromStr.substring(startIndex, startIndex + length);
    }

    top.setString(outStr);
    return;
  }

  static void setLiteral(final AST clause, final Variant dest) {
    // Small integer types and booleans come from intValue, and other types from value. Unlisted
    // codes leave dest unchanged.
    switch (((ExprType)clause).typeCode) {
      case 0: // unassigned null
        dest.setUnassignedNull();
        break;
      case 1: // assigned null
        dest.setAssignedNull();
        break;
      case 2: // byte
        dest.setByte((byte) clause.intValue);
        break;
      case 3: // short
        dest.setShort((short) clause.intValue);
        break;
      case 4: // int
        dest.setInt(clause.intValue);
        break;
      case 5: // long
        dest.setLong( ( (Long) clause.value).longValue());
        break;
      case 6: // float
        dest.setFloat( ( (Float) clause.value).floatValue());
        break;
      case 7: // double
        dest.setDouble( ( (Double) clause.value).doubleValue());
        break;

      case 10: // BigDecimal
        dest.setBigDecimal( (BigDecimal) clause.value);
        break;

      case 11: // boolean
        dest.setBoolean(clause.intValue != 0);
        break;
      case 12: // input stream
        dest.setInputStream( (InputStream) clause.value);
        break;
      case 13: // date
        dest.setDate( (java.sql.Date) clause.value);
        break;
      case 14: // time
        dest.setTime( (Time) clause.value);
        break;
      case 15: // timestamp
        dest.setTimestamp( (Timestamp) clause.value);
        break;
      case 16: // string
        dest.setString( (String) clause.value);
        break;
      case 18: { // byte array
        byte[] bytes = (byte[]) clause.value;
        dest.setByteArray(bytes, bytes.length);
        break;
      }
    }
  }

  // Load literal string, decimal, date time or integer
  private final void evalLiteral(final AST clause) {
    setLiteral(clause, this.top);
  }

  // Unary operations, boolean tests and date part extraction
  private final void evalUnaryOp(AST clause) throws DataSetException {

    // leave item at the top of stack with result
    evalNode(clause.args[0]);

    // Null operands give a null result, except for the tests from tag 30 on.
    if (clause.tag < 30 && top.isNull())
      return;

    // Tags 21 and 22 change case using the connection's locale, falling back to the default
    // locale. Tag 23 gives the length in chars. Unlisted tags are date part extractions.
    switch (clause.tag) {
      case 18:
        break;
      case 19:
        negate(top);
        break;
      case 20:
        top.setBoolean(!top.getBoolean());
        break;
      case 21:
        top.setString(top.getString().toLowerCase(locale));
        break;
      case 22:
        top.setString(top.getString().toUpperCase(locale));
        break;
      case 23:
        top.setInt(top.getString().length());
        break;

      case 30:
        top.setBoolean(top.getBoolean());
        break;

      // not NULL and not TRUE
      case 31:
        // Tags 31 and 35 test for NULL before reading the boolean.
        top.setBoolean(top.isNull() ? false : !top.getBoolean());
        break;

      case 32:
      case 33:
        top.setBoolean(top.isNull());
        break;

      case 34:
        top.setBoolean(!top.getBoolean());
        break;

      // NULL or TRUE
      case 35:
        top.setBoolean(top.isNull() ? true : top.getBoolean());
        break;

      case 36:
      case 37:
        top.setBoolean(!top.isNull());
        break;

      default:
        extractDatePart(clause.tag);
        break;
    }
  }

  // Trim the contents of the string
  private final void trimString(AST operator, Variant string) {

    int end;
    final String trimStr = top.getString();
    // The trim character string must be exactly one character.
    if (trimStr.length() != 1) {
      QueryError.invalidTrimCharacter(operator.pos);
    }
    final char ch_remove = trimStr.charAt(0);
    // Get the string which will be trimmed.
    final String toTrim = string.getString();
    final char[] charArray = toTrim.toCharArray();
    int start = 0;
    int charCount = charArray.length;
    end = charCount;

    // Tag 16 trims only leading characters, tag 17 only trailing ones, and other tags trim both
    // ends. Example: "xxaxx" trimmed of 'x' on both ends gives start 2 and end 3, so "a".
    if (operator.tag != 17) { // trim leading
      for (; (start < charCount) && (charArray[start] == ch_remove); start++) {
        ;
      }
      // If every character matches, the result is the empty string. The trailing loop then does
      // not run, because end falls below start.
      if (start == charCount)
        end = start = 0;
    }

    if (operator.tag != 16) { // trim trailing
      end--;

      for (; (end >= start) && (charArray[end] == ch_remove); end--) {
        ;
      }
      end++;
    }
    top.setString(toTrim.substring(start, end));

  }

  final private void bigDecimalToTimestamp(Variant decimal, Variant dest) {

    // The value is milliseconds with a fraction. The floor gives whole milliseconds, and the
    // remainder, between 0 and 1, is scaled by 10^6. Example: 1500.25 becomes 1500 ms and 250000.
    // Example: -0.5 becomes -1 ms and 500000.
    BigDecimal d = decimal.getAsBigDecimal();

    // whole milliseconds, rounded towards negative infinity
    BigDecimal millis = d.setScale(0, BigDecimal.ROUND_FLOOR);
    d = d.subtract(millis);

    // the fraction of a millisecond is scaled so it can be passed as nanos
    d = d.movePointRight(6).setScale(0, BigDecimal.ROUND_HALF_EVEN);
    dest.setTimestamp(millis.longValue(), d.intValue());
  }

  final private void timestampToBigDecimal(Variant timestamp, Variant dest) {

    Timestamp date = timestamp.getTimestamp();
    BigDecimal temp = BigDecimal.valueOf(date.getTime());

    int nanos = date.getNanos();

    if (nanos != 0) {
      // getTime() holds the whole milliseconds, so only the nanos below one millisecond are added,
      // at scale 6, e.g. 250000 gives 0.250000: the inverse of the scaling in bigDecimalToTimestamp.
      temp = temp.add(BigDecimal.valueOf(nanos % 1000000, 6));
    }

    dest.setBigDecimal(temp);

  }

  // truncate a day down to midnight in the local time zone
  private final long truncateToDay(long ms) {

    long outMs = ms - Variant.getTimeZoneOffset();
    // Integer division drops the time of day, e.g. 90,000,000 ms becomes 86,400,000 when the
    // offset is 0.
    outMs = outMs / 86400000 * 86400000;
    return outMs + Variant.getTimeZoneOffset();
  }

  // Date, time and timestamp addition (tag 9) and subtraction
  private final void dateArithmetic(AST operator, final Variant rightSide) {

    final Variant left = top;
    // A right operand with a type code of 13 or more is treated as a date/time value rather than a
    // number.
    boolean incl_right = (rightSide.getType() >= 13);
    push();

    if (operator.tag == 9) {

      if (incl_right)
        this.dupTop();
      Variant rOp1 = this.stack[stackTop - 1];
      Variant rOp2 = this.stack[stackTop];
      long operand1;
      switch (rOp1.getType()) {
        case 13: // date

          operand1 = rOp1.getAsLong();
          // convert days to milliseconds
          push();
          // Days are multiplied by 86,400,000 milliseconds per day, e.g. 2 becomes 172,800,000.
          top.setInt(86400000);
          Variant daysInM = this.pop();
          this.multiply(operator.pos, daysInM);
          // falls through

        case 14: // time
          operand1 = rOp1.getAsLong();
          push();

          top.setLong(operand1);
          Variant timeVal = this.pop();
          this.add(operator.pos, timeVal);

          ConvertVariant.convertVariant(top, 5, 0,
                                        operator.pos);
          Variant bdDate = this.pop();
          if (rOp1.getType() == 14)
            top.setTime(bdDate.getAsLong());
          else
            top.setDate(bdDate.getAsLong());
          return;

        case 15: // timestamp
          // Add as a decimal number of milliseconds

          this.push();
          this.timestampToBigDecimal(rOp1, this.top);
          this.add(operator.pos, pop());
          // Converting to DECIMAL with scale 6 keeps the sub-millisecond fraction that becomes
          // nanos.
          ConvertVariant.convertVariant(this.top, 10, 6,
                                        operator.pos);

          this.bigDecimalToTimestamp(pop(), this.top);
          return;

        default:
          return;

      }
    }
    else {

      boolean day_time = ( rightSide.getType() >= 13);
      long rvalD = 0;
      long lvalD = left.getAsLong();

      if (day_time)
        rvalD = rightSide.getAsLong();

      switch (left.getType()) {

        default:
          return;

        case 15: // timestamp
          // Subtract as a decimal number of milliseconds

          this.push();
          this.timestampToBigDecimal(left, this.top);
          this.dupTop();
          if (day_time)
            this.timestampToBigDecimal(rightSide, this.top);

          this.subtract(operator.pos, pop());
          ConvertVariant.convertVariant(this.top, 10, 6,
                                        operator.pos);
          Variant bdDate = this.pop();
          if (day_time)
            top.setVariant(bdDate);
          else
            this.bigDecimalToTimestamp(bdDate, this.top);
          return;

        case 13: // date
          // round down to midnight
          lvalD = this.truncateToDay(lvalD);

          // Both sides are truncated to midnight, so the millisecond difference is a whole number
          // of days.
          if (day_time)
            rvalD = truncateToDay(rvalD);
          else {
            // convert days to milliseconds
            push();
            top.setInt(86400000);
            Variant daysInM = this.pop();
            this.multiply(operator.pos, daysInM);
          }
          break;

        case 14: // time
          break;
      }

      push();

      top.setLong(lvalD);

      this.dupTop();
      if (day_time)
        top.setLong(rvalD);
      this.subtract(operator.pos, this.pop());

      ConvertVariant.convertVariant(this.top, 5, 0, operator.pos);

      Variant dLong = this.pop();

      // The difference of two date/time values is a number, in
      // milliseconds for TIME and in days for DATE
      if (left.getType() == 14) {
        if (day_time)
          top.setLong(dLong.getAsLong());
        else
          top.setTime(dLong.getAsLong());
      }
      else {
        if (day_time)
          top.setLong(dLong.getAsLong() / 86400000);
        else
          top.setDate(dLong.getAsLong());
      }
    }
  }

  private final void applyOperator(AST operator, Variant right) {

    switch (operator.tag) {
      case 13:
        top.setString( String.valueOf(top.getString()) +
                      String.valueOf(right.getString()));
        break;

      case 14:
        // top is the string searched for and right the string searched. Not found gives -1 + 1 =
        // 0. Example: "b" in "abc" gives 2.
        top.setInt(right.getString().indexOf(top.getString()) + 1); // + 1 for 1's based indexing
        break;

      case 9:
        this.add(operator.pos, right);
        break;

      case 10:
        this.subtract(operator.pos, right);
        break;

      case 12:
        this.divide(operator.pos, right);
        break;

      case 11:
        this.multiply(operator.pos, right);
        break;
    }

  }

  private final void compareOperands(AST operatorType, Variant right) {

    // bring both operands to a common type before comparing
    if (top.getType() != right.getType()) {
      coerceTypes(right, true);
    }

    switch (operatorType.tag) {
      // Tags 3 and 6 use equals; the remaining comparison tags use compareTo.
      case 3:
        top.setBoolean(!top.equals(right));
        break;

      case 6:
        top.setBoolean(top.equals(right));
        break;

      default:

        int result = top.compareTo(right);
        switch (operatorType.tag) {
          case 5: top.setBoolean(result <= 0); break;
          case 4: top.setBoolean(result < 0); break;
          case 8: top.setBoolean(result > 0); break;
          case 7: top.setBoolean(result >= 0); break;
        }
    }
  }

  private final void evalLogical(AST clause) throws DataSetException {
    evalNode(clause.args[0]);
    boolean leftNull = top.isNull();
    // Three-valued logic. For OR, the right side is evaluated only when the left is not TRUE. A
    // NULL left with a FALSE right gives NULL.
    if (clause.tag == 1) { // OR
      if (!top.getBoolean()) {
        evalNode(clause.args[1]);
        if ( (!top.getBoolean()) && leftNull)
          // if both are not true and one is null, null
          top.setAssignedNull();
      }

      // if left is true, leave that result unchanged.
    }
    else if (clause.tag == 2) { // AND
      // For AND, a FALSE left that is not NULL short-circuits to FALSE. A NULL left with a TRUE
      // right gives NULL, and a NULL left with a FALSE right gives FALSE.
      if (top.getBoolean() || leftNull) {
        evalNode(clause.args[1]);
        if (top.getBoolean() && leftNull) {
          // if one is true and the other null, null
          top.setAssignedNull();
        }
      }
    }
  }

  private final void evalBinary(AST operator) throws DataSetException {

    // The order of the tag range tests matters. Tags up to 2 are logic, up to 8 comparisons, and 9
    // and 10 with auxValue 15 are date arithmetic. Other tags up to 14 are operators, and the rest
    // go to trimString.
    if (operator.tag <= 2) {
      // logic (OR and AND)
      evalLogical(operator);
      return;
    }

    // Left operand stays on the stack as the result
    evalNode(operator.args[0]);

    // The left operand is still on top and already NULL, so no push is made.
    if (top.isNull())
      return; // result is always NULL
    // Push left operand
    push();

    // right operand
    evalNode(operator.args[1]);

    if (top.isNull())
      // empty the stack and result is always NULL
    {
      // popTop drops the saved left operand and keeps the NULL right value as the result,
      // restoring the stack depth.
      popTop();
      return;
    }

    Variant right = pop();

    // Predicates between values
    if (operator.tag <= 8) {

      compareOperands(operator, right);
    }
    else {   // Math Calculations on Top of Stack

      // date/time addition and subtraction with a timestamp result type
      if ( (operator.tag <= 10) &&
          (operator.auxValue == 15)) {
        this.dateArithmetic(operator, right);
      }
      else if (operator.tag <= 14) {

        applyOperator(operator, right);
      }
      else {
        trimString(operator, right);
      }
    }
  }

  final void evalNode(AST clause) throws DataSetException {
    // Dispatch by tag range: up to 17 binary, 18 to 37 unary, 38 to 55 literal, 56 to 60 variable.
    // Higher tags are matched individually.
    if (clause.tag <= 17) {
      evalBinary(clause);
    }
    else if (clause.tag <= 37) {
      evalUnaryOp(clause);
    }
    else if (clause.tag <= 55) {
      evalLiteral(clause);
    }
    else if (clause.tag <= 60) {
      loadVariable(clause);
    }
    else
      switch (clause.tag) {
        case 64:
          evalQuery(clause);
          break;

        case 62:
          evalInsert(clause);
          break;

        case 63:
          evalUpdate(clause);
          break;

        case 66:
        case 67:
          evalOperand(clause);
          break;

        case 68:
          loadColumn(clause);
          break;

        case 69:
          QueryError.internalError();
          // falls through
        case 70:
          castValue(clause);
          break;

        case 71:
          evalSubstring(clause);
          break;

        case 72:
          evalAll(clause);
          break;

        case 78:
        case 61:
          // Query results are kept in the cursor
          evalSubquery(clause);
          break;

        case 77:
          evalGroup(clause);
          break;

        case 76:
          evalLike(clause);
          break;

        case 75:
          evalBetween(clause);
          break;

        case 79:
          evalCase(clause);
          break;

        case 74:
          loadLiteral(clause);
          break;

        case 84:
          dropTables(clause);
          break;

        case 83:
          createTable(clause);
          break;

        case 80:
          modifyRows(clause);
          break;

        case 81:
          assignValue(clause);
          break;

        default:
          QueryError.internalError();
      }
  }

  final void execute(State state1) throws DataSetException {
    state = state1;

    evalNode(state.ast);

    // hand the results over to the statement
    state.resultCursor = cursor;
    state.updateCount = updateCount;
    updateCount = 0;
    cursor = null;
  }

  //
  // Evaluates an optional expression; a missing one yields an unassigned null.
  //
  final void evalOptional(AST clause) throws DataSetException {

    if (clause == null) {
      top.setUnassignedNull();
    }
    else {
      evalNode(clause);
    }
  }

  //
  // ACCESSORS
  //

  //
  // Function to create physical table name like "TABLE3"
  //
  final String tableName(int clause_number) {
    return "TABLE".concat(Integer.toString(clause_number));
  }

  private final void dupTop() {
    // Exchanges the top two slots without copying data. Top then refers to the Variant that was
    // beneath it, and the old top Variant moves one slot down.
    stack[stackTop] = stack[stackTop - 1];
    stack[stackTop - 1] = top;
    top = stack[stackTop];
  }

  private final void popTop() {
    stack[stackTop] = stack[stackTop - 1];
    // Discards the slot beneath top but keeps top's current value as the result. The two slot
    // objects trade places, so the depth drops by one and no Variant is lost from the array.
    stack[--stackTop] = top;
  }

  final Variant pop() {
    // The returned Variant stays in the array at the slot above the new top, and the next push
    // makes it top again. Callers must finish with it before pushing.
    Variant result = top;
    top = stack[--stackTop];
    return result;
  }

  final void push() {
    // Growth keeps the same Variant objects, so references taken from the stack stay valid. Only
    // the new upper half gets fresh Variants, e.g. 8 slots become 16.
    if (++stackTop == stack.length) {
      //
      // Stack is full: enlarge the stack by making
      // a new stack of double the size
      //
      int newLength = stack.length + stack.length;

      Variant[] newStack = new Variant[newLength];
      System.arraycopy(stack, 0, newStack, 0, stack.length);
      for (int i = stack.length; i < newLength; i++)
        newStack[i] = new Variant();

      stack = newStack;
    }

    top = stack[stackTop];
  }

  SqlContext(DataStoreConnection connection, int stackSize) {

    this.connection = connection;
    this.sqlHelp = new SqlHelp(connection);

    dataManager = new TableManager(connection);

    // Stack mechanism
    stack = new Variant[stackSize];
    for (int i = 0; i < stackSize; i++) {
      stack[i] = new Variant();
    }
    top = stack[0];

    this.locale = connection.getLocale();
    // Falls back to the JVM default locale when the connection has none.
    if (locale == null)
      locale = Locale.getDefault();

  }

  public void cancelLoad() {
  }

  //
  // Fields
  //
  DataStoreConnection connection;
  Locale locale;
  Variant[] spareVariants;
  int stackTop;
  Variant[] stack;
  Variant top;
  TableManager dataManager;
  SqlExprCursor valueSource;
  SqlHelp sqlHelp;

}
