/*
 * Serves a query's rows from a local Cursor through JDBC. next moves the cursor and keeps a row
 * counter; each getter checks the set is open and on a row, loads the column into one shared
 * Variant, converts it with convertType and, when a Calendar is given, shifts date and time
 * values. Getters that take a label resolve it to a 1-based index with findColumn and call the
 * index form. The Variant returned by read is reused, so a caller must take its value out before
 * the next read. Scrolling and every update method throw.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only, read-only result set. Each getter reads the column of the current row as a
 * Variant and converts it to the type asked for with convertType(Variant, int), the conversion the remote
 * Stream uses too. This class reads the rows of a local Cursor; RResult reads them off the wire.
 */
public class BResult implements ResultSet {
  private Statement statement;
  private Cursor cursor;
  private Column[] columns;
  /**
   * One Variant holds every value read; each read overwrites it, so no getter may keep a reference
   * past its own return.
   */
  private Variant value = new Variant();
  /** The calendar of the getter being run, or null. */
  Calendar calendar;
  /**
   * Set only by get, so it reflects the most recent getter that reached the cursor, not one that
   * failed its open or row check.
   */
  private boolean wasNull;
  boolean closed;
  /** 0 before the first row, then the row number, and -1 after the last row. */
  private int row;
  /**
   * Stored and returned only; it does not change how rows are fetched.
   */
  private int fetchSize;
  private ResultSetMetaData metaData;

  /**
   * Columns and metadata are not fetched here; columns() and getMetaData load them on first use.
   */
  BResult(Statement statement, Cursor cursor) {
    this.statement = statement;
    this.cursor = cursor;
  }

  /**
   * Converts value in place to the Variant type code. Nulls stay null; a value that has no such
   * form throws the type mismatch error.
   */
  static void convertType(Variant value, int type) throws SQLException {
    // The source type is kept before conversion so the mismatch error can name both the source and
    // the target type.
    int from = value.getType();
    // Null values and values already of the target type are left as they are, so getObject, which
    // asks for the column's own type, never converts.
    if (value.isNull() || from == type) {
      return;
    }
    try {
      switch (type) {
        case Variant.BYTE:
          // Narrows through long with a plain cast, so values outside the byte range wrap: 300
          // becomes 44.
          value.setByte((byte) value.getAsLong());
          break;
        case Variant.SHORT:
          value.setShort(value.getAsShort());
          break;
        case Variant.INT:
          value.setInt(value.getAsInt());
          break;
        case Variant.LONG:
          value.setLong(value.getAsLong());
          break;
        case Variant.FLOAT:
          value.setFloat(value.getAsFloat());
          break;
        case Variant.DOUBLE:
          value.setDouble(value.getAsDouble());
          break;
        case Variant.BIGDECIMAL:
          value.setBigDecimal(value.getAsBigDecimal());
          break;
        case Variant.BOOLEAN:
          value.setBoolean(value.getAsBoolean());
          break;
        case Variant.DATE:
          // The date, time and timestamp cases convert the Variant from its own current value
          // using the Variant's setAs methods.
          value.setAsDate(value);
          break;
        case Variant.TIME:
          value.setAsTime(value);
          break;
        case Variant.TIMESTAMP:
          value.setAsTimestamp(value);
          break;
        case Variant.STRING:
          value.setString(value.toString());
          break;
        case Variant.INPUTSTREAM:
          // Stores the stream obtained from the value, so a later read consumes the same stream.
          value.setInputStream(value.getInputStream());
          break;
        case Variant.BYTE_ARRAY:
          // Drains the whole stream into memory; the array length is exactly the number of bytes
          // read.
          byte[] bytes = readAll(value.getInputStream());
          value.setByteArray(bytes, bytes.length);
          break;
        case Variant.OBJECT:
          value.setObject(value.getObject());
          break;
      }
    } catch (IOException e) {
      SqlState.dataSetError(e);
    } catch (RuntimeException e) {
      SqlState.throwTypeMismatch(from, type);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads up to 4096 bytes at a time and stops when read returns 0 or -1; a 10000-byte stream
    // takes reads of 4096, 4096 and 1808.
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  /** Wall-clock time of the store's value read in the calendar's zone (see BStatement.fromZone). */
  private static long inZone(long millis, Calendar cal) {
    // Subtracts both the Variant offset and the calendar zone's raw offset; the raw offset leaves
    // out daylight saving. With a Variant offset of 0 and a zone at +1 hour, 7200000 ms becomes
    // 3600000 ms.
    return millis - Variant.getTimeZoneOffset() - cal.getTimeZone().getRawOffset();
  }

  private Column[] columns() throws SQLException {
    // The column array is fetched from the cursor once and cached; read, columnType and findColumn
    // all go through this.
    if (this.columns == null) {
      try {
        this.columns = this.cursor.getColumns();
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      }
    }
    return this.columns;
  }

  /** Moves to the first row (first) or the next one; false when there is none. */
  boolean move(boolean first) throws SQLException {
    try {
      // The first move uses first() so the cursor starts at its first row; each later move uses
      // next().
      return first ? this.cursor.first() : this.cursor.next();
    } catch (DataSetException e) {
      SqlState.dataSetError(e);
      return false;
    }
  }

  /** The value of column (1-based) of the current row, converted to type. */
  Variant read(int column, int type) throws SQLException {
    // Column indexes are 1-based as in JDBC and must lie between 1 and the column count; the
    // cursor uses 0-based positions, hence column - 1.
    if (column < 1 || column > columns().length) {
      SqlState.throwColumnIndexOutOfRange();
    }
    try {
      this.value.setVariant(this.cursor.getValue(column - 1));
    } catch (DataSetException e) {
      SqlState.dataSetError(e);
    }
    // Conversion runs before the calendar shift so the value is already of the date, time or
    // timestamp type when the shift reads it.
    convertType(this.value, type);
    // Only non-null date, time and timestamp reads are shifted, and only while one of the Calendar
    // getters has set calendar.
    if (this.calendar != null && !this.value.isNull()) {
      switch (type) {
        case Variant.DATE:
          this.value.setDate(inZone(this.value.getDate().getTime(), this.calendar));
          break;
        case Variant.TIME:
          this.value.setTime(inZone(this.value.getTime().getTime(), this.calendar));
          break;
        case Variant.TIMESTAMP:
          Timestamp t = this.value.getTimestamp();
          // The nanoseconds are read before the value is replaced and passed back unchanged, so
          // only the millisecond part is shifted.
          this.value.setTimestamp(inZone(t.getTime(), this.calendar), t.getNanos());
          break;
      }
    }
    return this.value;
  }

  /** The Variant type code of column (1-based). */
  int columnType(int column) throws SQLException {
    if (column < 1 || column > columns().length) {
      SqlState.throwColumnIndexOutOfRange();
    }
    // Reads the cached array directly; the columns() call in the bounds check has already loaded
    // it.
    return this.columns[column - 1].getDataType();
  }

  public int findColumn(String columnLabel) throws SQLException {
    checkOpen();
    Column[] columns = columns();
    for (int i = 0; i < columns.length; i++) {
      // Names match case-insensitively and the first match wins, so with two columns named ID the
      // label ID always reads the earlier one.
      if (columns[i].getColumnName().equalsIgnoreCase(columnLabel)) {
        return i + 1;
      }
    }
    SqlState.columnNotFound(columnLabel);
    return 0;
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    if (this.metaData == null) {
      // Built once and cached; the statement's parsed AST is passed only when the statement is a
      // BStatement, otherwise null.
      this.metaData = new BResultMetaData(columns(), this.statement instanceof BStatement ? ((BStatement) this.statement).ast : null);
    }
    return this.metaData;
  }

  /** A statement's result cursor is closed here, so the statement does not close it again. */
  public void close() throws SQLException {
    // The flag is set before the cursor closes, so a second close does nothing even if the first
    // close threw.
    if (!this.closed) {
      this.closed = true;
      // Clearing the statement's resultCursor keeps the statement from closing this cursor a
      // second time.
      if (this.statement instanceof BStatement) {
        ((BStatement) this.statement).resultCursor = null;
      }
      try {
        this.cursor.close();
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      }
    }
  }

  final void checkOpen() throws SQLException {
    if (this.closed) {
      SqlState.throwResultSetClosed();
    }
  }

  public boolean next() throws SQLException {
    checkOpen();
    // After the last row the cursor is not touched again, so every later call returns false.
    if (this.row < 0) {
      return false;
    }
    // A row counter of 0 means no move yet, so the first call asks for the first row: calls go 0
    // to 1 to 2, and the failing move sets -1.
    if (move(this.row == 0)) {
      this.row++;
      return true;
    }
    this.row = -1;
    return false;
  }

  private Variant get(int column, int type) throws SQLException {
    checkOpen();
    // A counter of 0 (before the first row) or -1 (after the last) both mean there is no current
    // row to read.
    if (this.row <= 0) {
      SqlState.throwNotOnRow();
    }
    Variant v = read(column, type);
    // Recorded after conversion, which keeps nulls null, so wasNull holds whatever type the getter
    // asked for.
    this.wasNull = v.isNull();
    return v;
  }

  public boolean wasNull() throws SQLException {
    return this.wasNull;
  }

  public String getString(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.STRING).getString();
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.BOOLEAN).getBoolean();
  }

  public byte getByte(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.BYTE).getByte();
  }

  public short getShort(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.SHORT).getShort();
  }

  public int getInt(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.INT).getInt();
  }

  public long getLong(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.LONG).getLong();
  }

  public float getFloat(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.FLOAT).getFloat();
  }

  public double getDouble(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.DOUBLE).getDouble();
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.BIGDECIMAL).getBigDecimal();
  }

  public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
    BigDecimal d = getBigDecimal(columnIndex);
    // Rounds half up to the given scale, so 2.345 with scale 2 gives 2.35; a null stays null.
    return d == null ? null : d.setScale(scale, java.math.RoundingMode.HALF_UP);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    Variant v = get(columnIndex, Variant.BYTE_ARRAY);
    // Copies exactly getArrayLength bytes into a new array, so the caller owns the result and
    // later reads into the shared Variant cannot change it.
    return this.wasNull ? null : Arrays.copyOf(v.getByteArray(), v.getArrayLength());
  }

  public Date getDate(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.DATE).getDate();
  }

  public Time getTime(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.TIME).getTime();
  }

  public Timestamp getTimestamp(int columnIndex) throws SQLException {
    return get(columnIndex, Variant.TIMESTAMP).getTimestamp();
  }

  public Date getDate(int columnIndex, Calendar cal) throws SQLException {
    // The calendar is set only for this call and cleared in finally, so no later getter is shifted
    // even if this one throws.
    this.calendar = cal;
    try {
      return getDate(columnIndex);
    } finally {
      this.calendar = null;
    }
  }

  public Time getTime(int columnIndex, Calendar cal) throws SQLException {
    this.calendar = cal;
    try {
      return getTime(columnIndex);
    } finally {
      this.calendar = null;
    }
  }

  public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
    this.calendar = cal;
    try {
      return getTimestamp(columnIndex);
    } finally {
      this.calendar = null;
    }
  }

  public InputStream getBinaryStream(int columnIndex) throws SQLException {
    // Returns the stream held by the shared Variant, which the caller reads directly.
    return get(columnIndex, Variant.INPUTSTREAM).getInputStream();
  }

  public InputStream getAsciiStream(int columnIndex) throws SQLException {
    String s = getString(columnIndex);
    // Encodes the text as US-ASCII, so any character outside that range becomes a question mark
    // byte.
    return s == null ? null : new ByteArrayInputStream(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
  }

  public InputStream getUnicodeStream(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public Reader getCharacterStream(int columnIndex) throws SQLException {
    String s = getString(columnIndex);
    return s == null ? null : new StringReader(s);
  }

  public Object getObject(int columnIndex) throws SQLException {
    // Asks for the column's own type, so convertType returns at once and the stored value comes
    // back unconverted.
    Variant v = get(columnIndex, columnType(columnIndex));
    return this.wasNull ? null : v.getObject();
  }

  public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
    // The type map is not consulted; values come back exactly as the index form returns them.
    return getObject(columnIndex);
  }

  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    Object o = getObject(columnIndex);
    // A null value passes the check and cast returns null; a non-null value of another class
    // throws unsupported rather than being converted.
    if (o != null && !type.isInstance(o)) {
      throw BConnection.unsupported();
    }
    return type.cast(o);
  }

  public String getNString(int columnIndex) throws SQLException {
    return getString(columnIndex);
  }

  public Reader getNCharacterStream(int columnIndex) throws SQLException {
    return getCharacterStream(columnIndex);
  }

  public Ref getRef(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public Blob getBlob(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public Clob getClob(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public Array getArray(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public URL getURL(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public RowId getRowId(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    throw BConnection.unsupported();
  }

  /**
   * Every label getter resolves the name through findColumn, which also checks that the result set
   * is open, before calling the index form.
   */
  public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
  public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
  public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
  public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
  public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
  public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
  public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
  public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
  public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
  public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
  public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
  public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
  public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
  public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
  public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
  public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
  public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
  public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
  public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
  public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
  public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
  public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
  public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel), map); }
  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
  public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
  public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
  public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
  public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
  public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
  public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
  public URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
  public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
  public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
  public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }

  public Statement getStatement() {
    return this.statement;
  }

  public boolean isClosed() {
    return this.closed;
  }

  /**
   * No warnings are ever recorded, so there is nothing to return or clear.
   */
  public SQLWarning getWarnings() {
    return null;
  }

  public void clearWarnings() {
  }

  public String getCursorName() throws SQLException {
    throw BConnection.unsupported();
  }

  public int getRow() {
    // The after-last counter of -1 is reported as 0, the same as before the first row.
    return Math.max(this.row, 0);
  }

  public boolean isBeforeFirst() {
    return this.row == 0;
  }

  public boolean isAfterLast() {
    return this.row < 0;
  }

  public boolean isFirst() {
    return this.row == 1;
  }

  public boolean isLast() throws SQLException {
    throw BConnection.unsupported();
  }

  /** The result set is forward-only. */
  private void forwardOnly() throws SQLException {
    // Every move other than next lands here, since the result set only moves forward.
    SqlState.throwInvalidFetchDirection();
  }

  public void beforeFirst() throws SQLException { forwardOnly(); }
  public void afterLast() throws SQLException { forwardOnly(); }
  public boolean first() throws SQLException { forwardOnly(); return false; }
  public boolean last() throws SQLException { forwardOnly(); return false; }
  public boolean absolute(int row) throws SQLException { forwardOnly(); return false; }
  public boolean relative(int rows) throws SQLException { forwardOnly(); return false; }
  public boolean previous() throws SQLException { forwardOnly(); return false; }

  public int getFetchDirection() {
    return ResultSet.FETCH_FORWARD;
  }

  public void setFetchDirection(int direction) throws SQLException {
    // Only the forward direction is accepted, and accepting it changes nothing.
    if (direction != ResultSet.FETCH_FORWARD) {
      forwardOnly();
    }
  }

  public int getFetchSize() {
    return this.fetchSize;
  }

  public void setFetchSize(int rows) {
    this.fetchSize = rows;
  }

  public int getType() {
    return ResultSet.TYPE_FORWARD_ONLY;
  }

  public int getConcurrency() {
    return ResultSet.CONCUR_READ_ONLY;
  }

  public int getHoldability() {
    // Reports its holdability as a fixed value; nothing in this class closes the cursor at commit.
    return ResultSet.CLOSE_CURSORS_AT_COMMIT;
  }

  public boolean rowUpdated() {
    return false;
  }

  public boolean rowInserted() {
    return false;
  }

  public boolean rowDeleted() {
    return false;
  }

  /** The result set is read-only. */
  private void readOnly() throws SQLException {
    // Every update, insert, delete and row-positioning method lands here.
    SqlState.throwResultSetReadOnly();
  }

  public void insertRow() throws SQLException { readOnly(); }
  public void updateRow() throws SQLException { readOnly(); }
  public void deleteRow() throws SQLException { readOnly(); }
  public void refreshRow() throws SQLException { readOnly(); }
  public void cancelRowUpdates() throws SQLException { readOnly(); }
  public void moveToInsertRow() throws SQLException { readOnly(); }
  public void moveToCurrentRow() throws SQLException { readOnly(); }
  public void updateNull(int columnIndex) throws SQLException { readOnly(); }
  public void updateBoolean(int columnIndex, boolean x) throws SQLException { readOnly(); }
  public void updateByte(int columnIndex, byte x) throws SQLException { readOnly(); }
  public void updateShort(int columnIndex, short x) throws SQLException { readOnly(); }
  public void updateInt(int columnIndex, int x) throws SQLException { readOnly(); }
  public void updateLong(int columnIndex, long x) throws SQLException { readOnly(); }
  public void updateFloat(int columnIndex, float x) throws SQLException { readOnly(); }
  public void updateDouble(int columnIndex, double x) throws SQLException { readOnly(); }
  public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { readOnly(); }
  public void updateString(int columnIndex, String x) throws SQLException { readOnly(); }
  public void updateBytes(int columnIndex, byte[] x) throws SQLException { readOnly(); }
  public void updateDate(int columnIndex, Date x) throws SQLException { readOnly(); }
  public void updateTime(int columnIndex, Time x) throws SQLException { readOnly(); }
  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { readOnly(); }
  public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { readOnly(); }
  public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { readOnly(); }
  public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { readOnly(); }
  public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { readOnly(); }
  public void updateObject(int columnIndex, Object x) throws SQLException { readOnly(); }
  public void updateNull(String columnLabel) throws SQLException { readOnly(); }
  public void updateBoolean(String columnLabel, boolean x) throws SQLException { readOnly(); }
  public void updateByte(String columnLabel, byte x) throws SQLException { readOnly(); }
  public void updateShort(String columnLabel, short x) throws SQLException { readOnly(); }
  public void updateInt(String columnLabel, int x) throws SQLException { readOnly(); }
  public void updateLong(String columnLabel, long x) throws SQLException { readOnly(); }
  public void updateFloat(String columnLabel, float x) throws SQLException { readOnly(); }
  public void updateDouble(String columnLabel, double x) throws SQLException { readOnly(); }
  public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { readOnly(); }
  public void updateString(String columnLabel, String x) throws SQLException { readOnly(); }
  public void updateBytes(String columnLabel, byte[] x) throws SQLException { readOnly(); }
  public void updateDate(String columnLabel, Date x) throws SQLException { readOnly(); }
  public void updateTime(String columnLabel, Time x) throws SQLException { readOnly(); }
  public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { readOnly(); }
  public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { readOnly(); }
  public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { readOnly(); }
  public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { readOnly(); }
  public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { readOnly(); }
  public void updateObject(String columnLabel, Object x) throws SQLException { readOnly(); }
  public void updateRef(int columnIndex, Ref x) throws SQLException { readOnly(); }
  public void updateRef(String columnLabel, Ref x) throws SQLException { readOnly(); }
  public void updateBlob(int columnIndex, Blob x) throws SQLException { readOnly(); }
  public void updateBlob(String columnLabel, Blob x) throws SQLException { readOnly(); }
  public void updateClob(int columnIndex, Clob x) throws SQLException { readOnly(); }
  public void updateClob(String columnLabel, Clob x) throws SQLException { readOnly(); }
  public void updateArray(int columnIndex, Array x) throws SQLException { readOnly(); }
  public void updateArray(String columnLabel, Array x) throws SQLException { readOnly(); }
  public void updateRowId(int columnIndex, RowId x) throws SQLException { readOnly(); }
  public void updateRowId(String columnLabel, RowId x) throws SQLException { readOnly(); }
  public void updateNString(int columnIndex, String x) throws SQLException { readOnly(); }
  public void updateNString(String columnLabel, String x) throws SQLException { readOnly(); }
  public void updateNClob(int columnIndex, NClob x) throws SQLException { readOnly(); }
  public void updateNClob(String columnLabel, NClob x) throws SQLException { readOnly(); }
  public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { readOnly(); }
  public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { readOnly(); }
  public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
  public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
  public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
  public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
  public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { readOnly(); }
  public void updateClob(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
  public void updateClob(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
  public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { readOnly(); }
  public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { readOnly(); }
  public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { readOnly(); }
  public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { readOnly(); }
  public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { readOnly(); }
  public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { readOnly(); }
  public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { readOnly(); }
  public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { readOnly(); }
  public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { readOnly(); }
  public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { readOnly(); }
  public void updateBlob(int columnIndex, InputStream x) throws SQLException { readOnly(); }
  public void updateBlob(String columnLabel, InputStream x) throws SQLException { readOnly(); }
  public void updateClob(int columnIndex, Reader x) throws SQLException { readOnly(); }
  public void updateClob(String columnLabel, Reader x) throws SQLException { readOnly(); }
  public void updateNClob(int columnIndex, Reader x) throws SQLException { readOnly(); }
  public void updateNClob(String columnLabel, Reader x) throws SQLException { readOnly(); }

  public <T> T unwrap(Class<T> iface) throws SQLException {
    // Unwrapping goes through the connection's shared helper with this result set as the object to
    // unwrap.
    return BConnection.unwrap(iface, this);
  }

  public boolean isWrapperFor(Class<?> iface) {
    // True for any class or interface this object is an instance of, including ResultSet itself.
    return iface.isInstance(this);
  }
}
