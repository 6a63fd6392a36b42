package com.borland.datastore.sql;

import com.borland.dx.dataset.Variant;

/**
 * A node of a parsed statement; the inherited type fields are filled in by the resolver.
 * <p>Tags: 1-17 binary (1 OR, 2 AND, 3-8 comparisons, 9-12 arithmetic, 13 concatenation, 14
 * POSITION, 15-17 TRIM of both ends, leading, trailing); 18-37 unary (18, 19 sign, 20 NOT, 21
 * LOWER, 22 UPPER, 23 CHAR_LENGTH, 24-29 YEAR to SECOND, 30-37 IS tests); 38-55 literals of type
 * tag - 37 (38 NULL); 56-60 aggregates AVG, SUM, MIN, MAX, COUNT; 61 SELECT; 62 INSERT; 63 UPDATE;
 * 64 DELETE; 65 column definition; 66 ORDER BY item; 67 select item; 68 column; 69 table; 70 CAST;
 * 71 SUBSTRING; 72 list; 73 other function; 74 parameter; 75 BETWEEN; 76 LIKE; 77 assignment; 80
 * CREATE or DROP TABLE; 81 CREATE or DROP INDEX; 82 value holder; 83 ALTER TABLE; 84 LOCK TABLE; 78
 * UNION (args[0] the list of SELECTs, 6 parameters, intValue 1 to drop duplicates); 79 CASE (args
 * as OperatorNames.parseCase makes them).
 * <p>SELECT args: 0 tables, 1 items (null for *), 2 WHERE, 3 GROUP BY, 4 HAVING, 5 ORDER BY, 6
 * parameters, 7 aggregates. A column's value is {column, table, schema, catalog} and a table's
 * {table, schema, catalog, alias}. pos is line << 16 | column of the node's token.
 */
public class AST extends ExprType
{
  public int tag;
  public AST[] args;
  public Object value;
  public int intValue;
  // the table, column, cursor or row behind the node
  Object ref;
  // a second number: a column ordinal, a scale, a column count, the high end flag of a range
  int auxValue;
  int pos;
  // the value of a parameter
  Variant variant;
  // a column definition with NOT NULL
  boolean required;

  final boolean isRequired()
  {
    return required;
  }

  static AST binary(int pos, int tag, AST left, AST right)
  {
    return new AST(pos, tag, null, new AST[] { left, right });
  }

  static AST unary(int pos, int tag, AST operand)
  {
    return new AST(pos, tag, null, new AST[] { operand });
  }

  static AST leaf(int pos, int tag, Object value, int intValue)
  {
    return new AST(pos, tag, value, null, intValue);
  }

  static AST list(AST[] items)
  {
    return new AST(0, 72, null, items);
  }

  static AST cast(int pos, int typeCode, int scale, AST operand)
  {
    AST node = unary(pos, 70, operand);
    node.typeCode = typeCode;
    node.auxValue = scale;
    return node;
  }

  static AST columnRef(int pos, Identifier column, Identifier table, Identifier schema, Identifier catalog)
  {
    return new AST(pos, 68, new Object[] { column, table, schema, catalog }, null, 0, -1, null);
  }

  static AST item(int pos, Identifier name, AST expr)
  {
    return new AST(pos, 67, name, new AST[] { expr });
  }

  /**
   * A null expr orders by the 1-based select item ordinal; the sign bit marks descending.
   */
  static AST orderItem(int pos, AST expr, int ordinal, boolean descending)
  {
    return new AST(pos, 66, null, null, descending ? ordinal | 0x80000000 : ordinal, 0, expr == null ? null : new AST[] { expr });
  }

  /**
   * Both ends are inclusive; a negative intValue or auxValue makes the low or high end exclusive.
   */
  static AST range(int pos, AST operand, AST low, AST high)
  {
    return new AST(pos, 75, null, new AST[] { operand, low, high });
  }

  static AST select(int pos, int distinct, ExprSet items, AST tables, AST where, AST groupBy, AST having,
                    AST orderBy, AST parameters, AST aggregates)
  {
    AST list = items == null ? null : list(items.toArray());
    return new AST(pos, 61, null, null, distinct, 0,
                   new AST[] { tables, list, where, groupBy, having, orderBy, parameters, aggregates });
  }

  public AST(int tag, Object value, int intValue, AST[] args)
  {
    this(0, tag, value, null, intValue, 0, args);
  }

  AST(int pos, int tag, Object value, AST[] args)
  {
    this(pos, tag, value, null, 0, 0, args);
  }

  AST(int pos, int tag, Object value, Object ref, int intValue)
  {
    this(pos, tag, value, ref, intValue, 0, null);
  }

  AST(int pos, int tag, Object value, Object ref, int intValue, int auxValue, AST[] args)
  {
    this.pos = pos;
    this.tag = tag;
    this.value = value;
    this.ref = ref;
    this.intValue = intValue;
    this.auxValue = auxValue;
    this.args = args;
  }
}
