package com.borland.datastore.sql;

import java.util.HashMap;

/**
 * The words and operator symbols of the SQL the engine reads, by number. The numbers are fixed by
 * the generator and the resolver (23 AND, 47-49 DATE, TIME, TIMESTAMP, 55-57 SELECT FROM WHERE,
 * 95-99 the aggregates, 114-119 the date parts, ...) and by ExprType.typeCodeOf for the type
 * names; 1 is left free because typeCodeOf takes it for an identifier. Every word is reserved.
 */
class Keywords
{
  private static final String[] names = new String[120];
  private static final HashMap numbers = new HashMap();

  static String nameOf(int keyword)
  {
    return names[keyword];
  }

  /**
   * text must be in upper case; 0 when it is no keyword.
   */
  static int lookup(String text)
  {
    Integer keyword = (Integer) numbers.get(text);
    return keyword == null ? 0 : keyword.intValue();
  }

  private static void define(int keyword, String name)
  {
    names[keyword] = name;
    numbers.put(name, Integer.valueOf(keyword));
  }

  static
  {
    names[0] = "";
    String[] symbols = { "<>", "<", "<=", "=", ">=", ">", "+", "-", "*", "/" };
    for (int i = 0; i < symbols.length; i++) {
      define(2 + i, symbols[i]);
    }
    String[] words = { "CONCAT", "POSITION", "TRIM", "LTRIM", "RTRIM", "NOT", "IS", "NULL", "TRUE",
      "FALSE", "UNKNOWN", "AND", "UPPER", "LOWER", "CHAR_LENGTH", "CHARACTER_LENGTH", "EXTRACT",
      "CAST", "AS", "BOTH", "LEADING", "TRAILING", "FOR", "IN", "CHAR", "CHARACTER", "VARCHAR",
      "DOUBLE", "FLOAT", "INT", "INTEGER", "SMALLINT", "DEC", "DECIMAL", "NUMERIC", "DATE", "TIME",
      "TIMESTAMP", "PRECISION", "VARYING", "INSERT", "INTO", "VALUES", "SELECT", "FROM", "WHERE",
      "UPDATE", "SET", "SUBSTRING", "DELETE", "CREATE", "TABLE", "INDEX", "UNIQUE", "PRIMARY", "KEY",
      "ON", "DROP", "ALTER", "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "ADD", "COLUMN",
      "DEFAULT", "CONSTRAINT", "LOCK", "ALL", "DISTINCT", "ASC", "OR" };
    for (int i = 0; i < words.length; i++) {
      define(12 + i, words[i]);
    }
    words = new String[] { "DESC", "BETWEEN", "GROUP", "BY", "HAVING", "AVG", "SUM", "MIN", "MAX",
      "COUNT", "LIKE", "ESCAPE", "ORDER" };
    for (int i = 0; i < words.length; i++) {
      define(90 + i, words[i]);
    }
    words = new String[] { "CASE", "WHEN", "THEN", "ELSE", "END" };
    for (int i = 0; i < words.length; i++) {
      define(83 + i, words[i]);
    }
    define(103, "UNION");
    define(104, "JOIN");
    define(105, "INNER");
    define(110, "BIT");
    define(111, "REAL");
    define(112, "BINARY");
    words = new String[] { "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND" };
    for (int i = 0; i < words.length; i++) {
      define(114 + i, words[i]);
    }
  }
}
