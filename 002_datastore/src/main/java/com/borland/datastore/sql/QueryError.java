/*
 * QueryError is a DataSetException whose code is 3000 plus a message number, whose text comes from
 * Res.bundle, and whose position packs a line and a column of the statement text. Each static
 * helper picks one message number and its arguments and passes them to raise, which builds the
 * error and throws it. raise throws through a generic helper, so the checked exception leaves
 * methods that declare no throws clause. Callers can rely on none of these helpers returning
 * normally.
 */
package com.borland.datastore.sql;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * An error in a statement, with the message of ResTable and, where known, the line and column of
 * the statement text it refers to. Every static helper throws; like the evaluator that calls them
 * from its arithmetic, they declare no exceptions.
 */
public class QueryError
  extends DataSetException
{
  /**
   * Codes are BASE_CODE plus the message number, e.g. message 20 gives code 3020.
   */
  private static final int BASE_CODE = 3000;
  private int pos;

  /**
   * 1-based; 0 when the error has no position in the statement text.
   */
  public int getLineNumber()
  {
    // An unsigned shift keeps the line non-negative even when the top bit of pos is set.
    return pos >>> 16;
  }

  public int getColumnNumber()
  {
    // The mask keeps only the low 16 bits, so the column ranges from 0 to 65535.
    return pos & 0xFFFF;
  }

  private static void raise(int message, int pos, Object[] args)
  {
    // Binding T to RuntimeException lets the compiler treat this throw as unchecked, while the
    // object thrown is still a QueryError.
    QueryError.<RuntimeException>hide(new QueryError(message, pos, Res.bundle.format(message, args)));
  }

  @SuppressWarnings("unchecked")
  private static <T extends Exception> void hide(Exception e) throws T
  {
    // The cast to T is erased at run time, so the exception is thrown unchanged.
    throw (T) e;
  }

  private static void raise(int message, int pos)
  {
    // A message without arguments is formatted with an empty argument array.
    raise(message, pos, new Object[0]);
  }

  private static void raise(int message, int pos, Object arg)
  {
    raise(message, pos, new Object[] { arg });
  }

  private static void raise(int message, int pos, Object arg1, Object arg2)
  {
    raise(message, pos, new Object[] { arg1, arg2 });
  }

  /**
   * Errors of the statement text itself: messages 0-15, 22 and 33.
   */
  static void syntaxError(int message, int pos, String text)
  {
    raise(message, pos, text);
  }

  static void expected(int pos, String expected, String found)
  {
    raise(10, pos, expected, found);
  }

  static void internalError()
  {
    // Message 11 has no position, so getLineNumber and getColumnNumber both return 0.
    raise(11, 0);
  }

  static void unknownNode()
  {
    // This reports the same message 11 as internalError.
    raise(11, 0);
  }

  static void overflow(int pos)
  {
    raise(6, pos);
  }

  /**
   * types are the operand type names, listed after the operator as in a call.
   */
  static void badOperands(int pos, String operator, Object[] types)
  {
    StringBuffer list = new StringBuffer();
    for (int i = 0; i < types.length; i++) {
      // The separator goes before every name but the first, e.g. INT and STRING give "INT,
      // STRING".
      list.append(i == 0 ? "" : ", ").append(types[i]);
    }
    raise(16, pos, operator, list.toString());
  }

  static void unsupportedQualifier(int pos)
  {
    raise(17, pos);
  }

  static void tableNotFound(int pos, String table)
  {
    raise(18, pos, table);
  }

  static void dataSetError(int pos, String table, String message)
  {
    raise(19, pos, table, message);
  }

  static void unknownName(int pos, String column)
  {
    raise(20, pos, column);
  }

  static void connectionFailed()
  {
    raise(21, 0);
  }

  static void invalidEscape(int pos)
  {
    raise(23, pos);
  }

  static void invalidPattern(int pos)
  {
    raise(24, pos);
  }

  static void invalidTrimCharacter(int pos)
  {
    raise(25, pos);
  }

  static void invalidLength(int pos)
  {
    raise(26, pos);
  }

  static void badFunctionArgument(int pos, String function, String type)
  {
    raise(27, pos, function, type);
  }

  /**
   * Messages 28-30: a WHEN, THEN or ELSE of a CASE whose type does not fit; clause is 1-based.
   */
  static void caseTypeMismatch(int message, int pos, int clause, String found, String expected)
  {
    // The second argument slot is left null, and the clause number is passed as text.
    raise(message, pos, new Object[] { Integer.toString(clause), null, found, expected });
  }

  static void nullCase(int pos)
  {
    raise(31, pos);
  }

  static void notBoolean(int pos)
  {
    raise(32, pos);
  }

  static void duplicateTable(String table)
  {
    raise(34, 0, table);
  }

  static void indexNotFound(int pos, String index, String table)
  {
    raise(35, pos, index, table);
  }

  static void duplicateIndex(String index, String table)
  {
    raise(36, 0, index, table);
  }

  static void columnNotFound(int pos, String column)
  {
    raise(37, pos, column);
  }

  static void unassignedParameter()
  {
    raise(39, 0);
  }

  static void badOrderIndex(int pos, int ordinal)
  {
    raise(41, pos, Integer.toString(ordinal));
  }

  static void nestedAggregate(int pos, String function)
  {
    raise(42, pos, function);
  }

  static void notGrouped(int pos, String column)
  {
    raise(43, pos, column);
  }

  static void aggregateNotAllowed(int pos)
  {
    raise(44, pos);
  }

  static void columnCountMismatch(int pos)
  {
    raise(45, pos);
  }

  static void incomparable(int pos, String columnType, String valueType)
  {
    raise(46, pos, columnType, valueType);
  }

  static void typeMismatch(int pos, int columnType, int valueType)
  {
    // Uses the same message 46 as incomparable, but with type names taken from the Variant type
    // codes.
    raise(46, pos, Variant.typeName(columnType), Variant.typeName(valueType));
  }

  static void notUpdatableColumn(int pos)
  {
    raise(47, pos);
  }

  static void duplicateColumn(int pos)
  {
    raise(48, pos);
  }

  static void divideByZero(int pos)
  {
    raise(49, pos);
  }

  static void mustBeQuoted(int pos, Object name)
  {
    raise(50, pos, name);
  }

  static void incompatibleTypes(int pos, int fromType, int toType)
  {
    raise(51, pos, Variant.typeName(fromType), Variant.typeName(toType));
  }

  static void invalidDefault(int pos)
  {
    raise(52, pos);
  }

  private QueryError(int message, int pos, String text)
  {
    // The code passed on is BASE_CODE plus message, and text is the message already formatted.
    super(BASE_CODE + message, text);
    this.pos = pos;
  }
}
