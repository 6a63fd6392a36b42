/*
 * Answers JDBC column-description queries from six parallel arrays indexed by zero-based column.
 * The arrays are filled either by the Column[] constructor or by setColumnCount followed by direct
 * writes to the package-private fields. Each getter first turns the 1-based JDBC index into an
 * array slot through index(). The stored Variant type code then indexes the static tables here and
 * BConnection.jdbcTypes, and the flag bits answer the nullability, writability, sign, case and
 * search questions.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Column descriptions of a result set: name, Variant type, precision, scale, the engine's column
 * flags (QueryEngine.getColumnFlags) and, for OBJECT columns, the Java class. The local result set
 * fills them from its cursor's columns; RResultMetaData reads them from the server.
 */
public class BResultMetaData implements ResultSetMetaData {
  // column flags: 1 cannot be written through, 2 searchable, 8 nullable, 16 number, 32 string
  static final int FLAG_READONLY = 1;
  static final int FLAG_SEARCHABLE = 2;
  static final int FLAG_NULLABLE = 8;
  static final int FLAG_NUMBER = 16;
  static final int FLAG_STRING = 32;

  /**
   * All six arrays always share one length, set by setColumnCount, and names.length serves as the
   * column count.
   */
  String[] names;
  int[] types;
  int[] precisions;
  int[] scales;
  int[] flags;
  String[] classNames;

  /** Display widths by Variant type code, used when the column has no precision. */
  private static final int[] displaySizes = {
    4, 4, 4, 6, 11, 20, 15, 24, 0, 0, 40, 5, 0, 10, 8, 29, 0, 0, 0
  };

  /**
   * SQL type names by Variant type code; each of the three tables has 19 entries, so a stored type
   * code must lie in 0 to 18.
   */
  private static final String[] typeNames = {
    "OBJECT", "OBJECT", "TINYINT", "SMALLINT", "INTEGER", "BIGINT", "FLOAT", "DOUBLE PRECISION",
    "OBJECT", "OBJECT", "NUMERIC", "BOOLEAN", "BINARY", "DATE", "TIME", "TIMESTAMP", "VARCHAR",
    "OBJECT", "BINARY"
  };

  /** The class getObject returns for each Variant type code. */
  private static final String[] classes = {
    "java.lang.Object", "java.lang.Object", "java.lang.Byte", "java.lang.Short", "java.lang.Integer",
    "java.lang.Long", "java.lang.Float", "java.lang.Double", "java.lang.Object", "java.lang.Object",
    "java.math.BigDecimal", "java.lang.Boolean", "java.io.InputStream", "java.sql.Date",
    "java.sql.Time", "java.sql.Timestamp", "java.lang.String", "java.lang.Object", "[B"
  };

  /**
   * Leaves every array null, so setColumnCount must run before any getter or index() fails on
   * names.length.
   */
  BResultMetaData() {
  }

  /** ast is null for the results of DatabaseMetaData calls (flags by type only). */
  BResultMetaData(Column[] columns, AST ast) {
    setColumnCount(columns.length);
    for (int i = 0; i < columns.length; i++) {
      Column column = columns[i];
      this.names[i] = column.getColumnName();
      this.types[i] = column.getDataType();
      this.precisions[i] = column.getPrecision();
      this.scales[i] = column.getScale();
      this.classNames[i] = column.getJavaClass();
      // Flags come from the column's position and type in the parsed statement; with a null ast
      // only the type decides them.
      this.flags[i] = QueryEngine.getColumnFlags(ast, i, this.types[i]);
    }
  }

  /**
   * Replaces every array with a fresh one of count entries, dropping any earlier contents.
   */
  final void setColumnCount(int count) {
    this.names = new String[count];
    this.types = new int[count];
    this.precisions = new int[count];
    this.scales = new int[count];
    this.flags = new int[count];
    this.classNames = new String[count];
  }

  /**
   * Maps 1-based to 0-based: with 5 columns, column 3 gives slot 2, while 0 or 6 go to
   * SqlState.throwColumnIndexOutOfRange.
   */
  private int index(int column) throws SQLException {
    if (column < 1 || column > this.names.length) {
      SqlState.throwColumnIndexOutOfRange();
    }
    return column - 1;
  }

  public int getColumnCount() {
    return this.names.length;
  }

  public String getColumnName(int column) throws SQLException {
    return this.names[index(column)];
  }

  /**
   * No separate labels are kept, so the label is always the column name.
   */
  public String getColumnLabel(int column) throws SQLException {
    return getColumnName(column);
  }

  public int getColumnType(int column) throws SQLException {
    return BConnection.jdbcTypes[this.types[index(column)]];
  }

  public String getColumnTypeName(int column) throws SQLException {
    return typeNames[this.types[index(column)]];
  }

  public String getColumnClassName(int column) throws SQLException {
    int i = index(column);
    // An OBJECT column with a recorded class reports that class; any other column uses the
    // per-type table, e.g. type 4 gives java.lang.Integer.
    return this.types[i] == Variant.OBJECT && this.classNames[i] != null ? this.classNames[i] : classes[this.types[i]];
  }

  public int getPrecision(int column) throws SQLException {
    // A negative stored precision is reported as 0, and the same clamp applies to scale.
    return Math.max(this.precisions[index(column)], 0);
  }

  public int getScale(int column) throws SQLException {
    return Math.max(this.scales[index(column)], 0);
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    int precision = getPrecision(column);
    // Indexes types directly because getPrecision has already validated column. With no precision,
    // INTEGER (4) shows 11 and TIMESTAMP (15) shows 29.
    return precision > 0 ? precision : displaySizes[this.types[column - 1]];
  }

  public int isNullable(int column) throws SQLException {
    // Only columnNullable or columnNoNulls is returned, never columnNullableUnknown.
    return (this.flags[index(column)] & FLAG_NULLABLE) != 0 ? columnNullable : columnNoNulls;
  }

  public boolean isReadOnly(int column) throws SQLException {
    return (this.flags[index(column)] & FLAG_READONLY) != 0;
  }

  public boolean isWritable(int column) throws SQLException {
    return !isReadOnly(column);
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    return false;
  }

  public boolean isSigned(int column) throws SQLException {
    // Signedness follows only the number flag, so any numeric column reports signed.
    return (this.flags[index(column)] & FLAG_NUMBER) != 0;
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    return (this.flags[index(column)] & FLAG_STRING) != 0;
  }

  public boolean isSearchable(int column) throws SQLException {
    return (this.flags[index(column)] & FLAG_SEARCHABLE) != 0;
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    // index() is called only to reject a bad column number; its result is ignored, and the methods
    // below do the same.
    index(column);
    return false;
  }

  public boolean isCurrency(int column) throws SQLException {
    index(column);
    return false;
  }

  public String getTableName(int column) throws SQLException {
    index(column);
    return "";
  }

  public String getSchemaName(int column) throws SQLException {
    index(column);
    return "";
  }

  public String getCatalogName(int column) throws SQLException {
    index(column);
    return "";
  }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    return BConnection.unwrap(iface, this);
  }

  public boolean isWrapperFor(Class<?> iface) {
    return iface.isInstance(this);
  }
}
