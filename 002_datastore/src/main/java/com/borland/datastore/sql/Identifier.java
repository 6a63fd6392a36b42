package com.borland.datastore.sql;

import java.util.HashMap;

/**
 * An SQL name as the parser read it (case already settled by the dialect). Names are interned, so
 * two identifiers are equal only when they are the same object, and code numbers them in the order
 * they were first seen.
 */
final class Identifier
{
  private static final HashMap names = new HashMap();
  private static int counter;
  private final String text;
  final int code;
  final int hash;

  static final Identifier EMPTY = create("");
  static final Identifier STAR = create("*");
  static final Identifier INTERNAL = create("INTERNALROW");
  // Names of the data set types that CREATE TABLE and CAST take besides the SQL type keywords.
  static final Identifier BOOLEAN_TYPE = create("BOOLEAN");
  static final Identifier BYTE_TYPE = create("TINYINT");
  static final Identifier SHORT_TYPE = create("SHORT");
  static final Identifier LONG_TYPE = create("LONG");
  static final Identifier BIGINT_TYPE = create("BIGINT");
  static final Identifier DECIMAL_TYPE = create("BIGDECIMAL");
  static final Identifier STREAM_TYPE = create("INPUTSTREAM");
  static final Identifier STRING_TYPE = create("STRING");
  static final Identifier OBJECT_TYPE = create("OBJECT");

  static synchronized Identifier create(String text)
  {
    Identifier id = (Identifier) names.get(text);
    if (id == null)
    {
      id = new Identifier(text, ++counter);
      names.put(text, id);
    }
    return id;
  }

  public int hashCode()
  {
    return hash;
  }

  public String toString()
  {
    return text;
  }

  private Identifier(String text, int code)
  {
    this.text = text;
    this.code = code;
    hash = text.hashCode();
  }
}
