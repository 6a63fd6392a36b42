/*
 * Client-side JDBC prepared statement that drives a binary request/response protocol over the
 * connection's Stream. prepare sends the SQL and keeps the id the server returns; each setter then
 * sends one parameter packet tagged with that id, and doExecute asks the server to run it, reads
 * the update count and, when the reply announces one, wraps the data that follows in an RResult.
 * Every packet this class writes is written inside synchronized(stream), so statements sharing the
 * stream cannot interleave their packets. The id field also holds the state: -1 before a
 * successful prepare, -2 after close, and any non-negative value while a server statement exists.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

public class RStatement
    implements PreparedStatement
{
    /**
     * Owning connection, returned by getConnection; its stream is captured once in the
     * constructor.
     */
    private RConnection connection;
    /**
     * Shared with the connection and used as the lock for each request/response exchange.
     */
    private Stream stream;
    /**
     * Result of the latest execution, or null; it is closed or released before the next execute,
     * prepare or close, so at most one is open per statement.
     */
    private RResult resultSet;
    private Variant value;
    /**
     * Server handle: -1 until prepare succeeds (and while a re-prepare is in flight), -2 once
     * closed, otherwise the id read back from the server.
     */
    private int statementId;
    /**
     * Row count read by doExecute; -1 at construction and after getMoreResults.
     */
    private int updateCount;
    /**
     * Sent with every execute request; fixed at construction.
     */
    private boolean scrollable;
    /**
     * Stored and returned only; nothing in this class sends it to the server.
     */
    private int fetchSize;

    /**
     * Checks the stream first, then the statement; both SqlState helpers always throw, so a normal
     * return means the statement may still talk to the server.
     */
    private final void checkState()
        throws SQLException
    {
        if (stream.isClosed())
        {
            SqlState.connectionClosed();
        }
        // -2 marks a statement that has already been closed
        if (statementId == -2)
        {
            SqlState.throwStatementClosed();
        }
    }

    // Starts a packet that binds one parameter value of the given type code
    private final void beginParameter(int parameterIndex, int typeCode)
        throws SQLException
    {
        // Checked here so every setter fails before writing anything when the stream or statement
        // is closed. Callers hold the stream lock, so this header and the value written after it
        // form one uninterrupted packet.
        checkState();
        stream.writeByte((byte) 5);
        stream.writeInt(statementId);
        stream.writeInt(parameterIndex);
        stream.writeRawByte(typeCode);
    }

    private final void doExecute()
        throws SQLException
    {
        // The previous result is closed before the new request is sent, so a re-execute never
        // leaves an old RResult reading from the stream.
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        synchronized (stream)
        {
            checkState();
            stream.writeByte((byte) 7);
            stream.writeInt(statementId);
            stream.writeBoolean(scrollable);
            stream.checkError();
            // The reply starts with a byte that is read and discarded; the update count and the
            // result-set indicator follow in that order, and the RResult constructor reads the
            // rest of the reply while the lock is still held.
            stream.readRawByte();
            updateCount = stream.readInt();
            // a non-negative value announces a result set
            if (stream.readInt() >= 0)
            {
                resultSet = new RResult(this, stream, statementId);
            }
        }
    }

    /**
     * Called by the execute, executeQuery and executeUpdate variants that take SQL; calling it
     * again on the same object replaces the server statement instead of needing a new RStatement.
     */
    final void prepare(String sql)
        throws SQLException
    {
        synchronized (stream)
        {
            checkState();
            if (DriverManager.getLogWriter() != null)
            {
                DriverManager.println("Prepare:  " + sql);
            }
            // An existing server statement is dropped first with command byte 4, the same one
            // close sends, after its result is released.
            if (statementId >= 0)
            {
                if (resultSet != null)
                {
                    resultSet.release();
                    resultSet = null;
                }
                stream.writeByte((byte) 4);
                stream.writeInt(statementId);
                stream.checkError();
                // Resetting to -1 before the new SQL is sent means that, if the prepare request
                // fails, the object no longer holds the dropped id.
                statementId = -1;
            }
            stream.writeByte((byte) 3);
            stream.writeString(sql);
            stream.checkError();
            // As in doExecute, the reply's leading byte is discarded and the next int becomes the
            // new statement id.
            stream.readRawByte();
            statementId = stream.readInt();
        }
    }

    public void setNull(int parameterIndex, int sqlType, String typeName)
        throws SQLException
    {
        // typeName is ignored; the call is handled exactly like the two-argument form.
        setNull(parameterIndex, sqlType);
    }

    /**
     * The caller's calendar is handed to the stream writer; the two-argument overload below passes
     * null in its place.
     */
    public void setTimestamp(int parameterIndex, Timestamp timestamp, Calendar calendar)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 15);
            stream.writeTimestamp(timestamp, calendar);
            stream.checkError();
        }
    }

    public void setTime(int parameterIndex, Time time, Calendar calendar)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 14);
            stream.writeTime(time, calendar);
            stream.checkError();
        }
    }

    public void setDate(int parameterIndex, Date date, Calendar calendar)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 13);
            stream.writeDate(date, calendar);
            stream.checkError();
        }
    }

    /**
     * This method and the JDBC 2 methods that follow report lack of support with the unchecked
     * UnsupportedOperationException rather than an SQLException.
     */
    public ResultSetMetaData getMetaData()
    {
        throw new UnsupportedOperationException();
    }

    public void setArray(int parameterIndex, Array array)
    {
        throw new UnsupportedOperationException();
    }

    public void setClob(int parameterIndex, Clob clob)
    {
        throw new UnsupportedOperationException();
    }

    public void setBlob(int parameterIndex, Blob blob)
    {
        throw new UnsupportedOperationException();
    }

    public void setRef(int parameterIndex, Ref ref)
    {
        throw new UnsupportedOperationException();
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length)
    {
        throw new UnsupportedOperationException();
    }

    public void addBatch()
    {
        throw new UnsupportedOperationException();
    }

    public Connection getConnection()
    {
        return connection;
    }

    public int[] executeBatch()
    {
        throw new UnsupportedOperationException();
    }

    public void clearBatch()
    {
        throw new UnsupportedOperationException();
    }

    public void addBatch(String sql)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * 1003 is ResultSet.TYPE_FORWARD_ONLY; the value does not depend on the scrollable flag.
     */
    public int getResultSetType()
    {
        return 1003;
    }

    /**
     * 1007 is ResultSet.CONCUR_READ_ONLY.
     */
    public int getResultSetConcurrency()
    {
        return 1007;
    }

    public int getFetchSize()
    {
        return fetchSize;
    }

    public void setFetchSize(int rows)
    {
        fetchSize = rows;
    }

    /**
     * 1000 is ResultSet.FETCH_FORWARD, the only direction setFetchDirection accepts.
     */
    public int getFetchDirection()
    {
        return 1000;
    }

    public void setFetchDirection(int direction)
    {
        // Any other direction throws; FETCH_FORWARD itself is accepted and nothing is stored.
        if (direction != 1000)
        {
            throw new UnsupportedOperationException();
        }
    }

    public boolean execute()
        throws SQLException
    {
        // True only when the server announced a result set, which getResultSet then returns.
        doExecute();
        return resultSet != null;
    }

    public void setObject(int parameterIndex, Object x)
        throws SQLException
    {
        synchronized (stream)
        {
            // Type code 17 leaves the encoding of x to stream.writeObject; the typed overload
            // below falls back here for SQL types it does not map.
            beginParameter(parameterIndex, 17);
            stream.writeObject(x);
            stream.checkError();
        }
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType)
        throws SQLException
    {
        // Scale 0 is passed, but the four-argument form never reads scale.
        setObject(parameterIndex, x, targetSqlType, 0);
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale)
        throws SQLException
    {
        // targetSqlType values are java.sql.Types constants, and x must already be of the class
        // cast for its case or a ClassCastException is thrown. Example: setObject(1,
        // Integer.valueOf(42), Types.SMALLINT) hits case 5 and becomes setShort(1, (short) 42);
        // every integer case expects an Integer, BIGINT (-5) included, while FLOAT (6) and REAL
        // (7) expect a Float.
        switch (targetSqlType)
        {
        case -1:
        case 1:
        case 12:
            setString(parameterIndex, (String) x);
            break;

        case -6:
            setByte(parameterIndex, (byte) ((Integer) x).intValue());
            break;

        case 5:
            setShort(parameterIndex, (short) ((Integer) x).intValue());
            break;

        case 4:
            setInt(parameterIndex, ((Integer) x).intValue());
            break;

        case -5:
            setLong(parameterIndex, ((Integer) x).longValue());
            break;

        case 6:
        case 7:
            setFloat(parameterIndex, ((Float) x).floatValue());
            break;

        case 8:
            setDouble(parameterIndex, ((Double) x).doubleValue());
            break;

        case 2:
        case 3:
            setBigDecimal(parameterIndex, (BigDecimal) x);
            break;

        case -7:
            setBoolean(parameterIndex, ((Boolean) x).booleanValue());
            break;

        case 91:
            setDate(parameterIndex, (Date) x);
            break;

        case 92:
            setTime(parameterIndex, (Time) x);
            break;

        case 93:
            setTimestamp(parameterIndex, (Timestamp) x);
            break;

        // BINARY, VARBINARY and LONGVARBINARY all go through setBytes, which streams the array.
        case -2:
        case -3:
        case -4:
            setBytes(parameterIndex, (byte[]) x);
            break;

        // Any unlisted SQL type, for example Types.OTHER, is sent with the generic object
        // encoding.
        default:
            setObject(parameterIndex, x);
            break;
        }
    }

    /**
     * Sends command 6 with only the statement id; no reply is read here.
     */
    public void clearParameters()
        throws SQLException
    {
        synchronized (stream)
        {
            checkState();
            stream.writeByte((byte) 6);
            stream.writeInt(statementId);
            stream.checkError();
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream input, int length)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 12);
            // The length argument is not written; writeStream receives only the InputStream, so
            // the long and no-length overloads below can pass any value.
            stream.writeStream(input);
            stream.checkError();
        }
    }

    public void setUnicodeStream(int parameterIndex, InputStream input, int length)
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public void setAsciiStream(int parameterIndex, InputStream input, int length)
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public void setTimestamp(int parameterIndex, Timestamp timestamp)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 15);
            // A null calendar is passed; the calendar overloads above send the caller's calendar
            // through the same writer.
            stream.writeTimestamp(timestamp, null);
            stream.checkError();
        }
    }

    public void setTime(int parameterIndex, Time time)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 14);
            stream.writeTime(time, null);
            stream.checkError();
        }
    }

    public void setDate(int parameterIndex, Date date)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 13);
            stream.writeDate(date, null);
            stream.checkError();
        }
    }

    public void setBytes(int parameterIndex, byte bytes[])
        throws SQLException
    {
        // The array travels through the binary-stream path with type code 12, so byte arrays and
        // InputStreams share one wire encoding; bytes must be non-null because its length is read.
        setBinaryStream(parameterIndex, new ByteArrayInputStream(bytes), bytes.length);
    }

    public void setString(int parameterIndex, String s)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 16);
            stream.writeStringOrLob(s, true);
            stream.checkError();
        }
    }

    public void setBigDecimal(int parameterIndex, BigDecimal decimal)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 10);
            stream.writeBigDecimal(decimal);
            stream.checkError();
        }
    }

    public void setDouble(int parameterIndex, double d)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 7);
            stream.writeDouble(d);
            stream.checkError();
        }
    }

    public void setFloat(int parameterIndex, float f)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 6);
            stream.writeFloat(f);
            stream.checkError();
        }
    }

    public void setLong(int parameterIndex, long l)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 5);
            stream.writeLong(l);
            stream.checkError();
        }
    }

    public void setInt(int parameterIndex, int i)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 4);
            stream.writeInt(i);
            stream.checkError();
        }
    }

    public void setShort(int parameterIndex, short x)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 3);
            stream.writeShort(x);
            stream.checkError();
        }
    }

    public void setByte(int parameterIndex, byte b)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 2);
            stream.writeTaggedByte(b);
            stream.checkError();
        }
    }

    public void setBoolean(int parameterIndex, boolean x)
        throws SQLException
    {
        synchronized (stream)
        {
            beginParameter(parameterIndex, 11);
            stream.writeBoolean(x);
            stream.checkError();
        }
    }

    public void setNull(int parameterIndex, int sqlType)
        throws SQLException
    {
        synchronized (stream)
        {
            // Type code 1 followed by a null string marks the value as null; sqlType is not sent,
            // so one encoding serves every column type.
            beginParameter(parameterIndex, 1);
            stream.writeString((String) null);
            stream.checkError();
        }
    }

    public int executeUpdate()
        throws SQLException
    {
        // Any result set the statement produced is closed at once, so executeUpdate can run a
        // query without leaving a cursor open; the count returned is the value the server sent.
        doExecute();
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        return updateCount;
    }

    public ResultSet executeQuery()
        throws SQLException
    {
        doExecute();
        // throwNoResultSet always throws, so a statement that only updates rows never returns from
        // executeQuery.
        if (resultSet == null)
        {
            SqlState.throwNoResultSet();
        }
        return resultSet;
    }

    /**
     * Only one result per execution is supported: the current one is closed, the count becomes -1
     * and false is returned, which in JDBC terms means no further results.
     */
    public boolean getMoreResults()
        throws SQLException
    {
        checkState();
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
        return false;
    }

    public int getUpdateCount()
        throws SQLException
    {
        // The last count from doExecute, or -1 before any execute or after getMoreResults.
        checkState();
        return updateCount;
    }

    public ResultSet getResultSet()
        throws SQLException
    {
        checkState();
        return resultSet;
    }

    /**
     * Re-prepares this same object, dropping any previously prepared statement and its result.
     */
    public boolean execute(String sql)
        throws SQLException
    {
        prepare(sql);
        return execute();
    }

    public void setCursorName(String name)
        throws SQLException
    {
        throw new UnsupportedOperationException();
    }

    public void clearWarnings()
        throws SQLException
    {
    }

    public SQLWarning getWarnings()
        throws SQLException
    {
        // Warnings are never collected, so null is always returned.
        return null;
    }

    public void cancel()
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public void setQueryTimeout(int seconds)
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public int getQueryTimeout()
        throws SQLException
    {
        SqlState.throwUnsupported();
        // This return is never reached; it is there only because the helper is declared void.
        return 0;
    }

    /**
     * The flag is ignored; SQL goes to the server as given.
     */
    public void setEscapeProcessing(boolean enable)
        throws SQLException
    {
    }

    public void setMaxRows(int max)
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public int getMaxRows()
        throws SQLException
    {
        SqlState.throwUnsupported();
        return 0;
    }

    public void setMaxFieldSize(int max)
        throws SQLException
    {
        SqlState.throwUnsupported();
    }

    public int getMaxFieldSize()
        throws SQLException
    {
        SqlState.throwUnsupported();
        return 0;
    }

    public void close()
        throws SQLException
    {
        synchronized (stream)
        {
            // Nothing is sent when the stream is already closed or no server statement exists, so
            // a second close after the id has become -2 is a no-op.
            if (!stream.isClosed()
                && statementId >= 0)
            {
                if (resultSet != null)
                {
                    // As in prepare, the result is released rather than closed before the server
                    // statement is dropped.
                    resultSet.release();
                    resultSet = null;
                }
                stream.writeByte((byte) 4);
                stream.writeInt(statementId);
                stream.checkError();
                // -2 makes checkState reject further use and isClosed return true.
                statementId = -2;
            }
        }
    }

    public int executeUpdate(String sql)
        throws SQLException
    {
        prepare(sql);
        return executeUpdate();
    }

    public ResultSet executeQuery(String sql)
        throws SQLException
    {
        prepare(sql);
        return executeQuery();
    }

    /**
     * Closes the server statement if the object is collected without close; SQLException is
     * swallowed because finalize cannot report it.
     */
    public void finalize()
    {
        try
        {
            close();
        }
        catch (SQLException ignored)
        {
        }
    }

    RStatement(RConnection connection, boolean scrollable)
    {
        // Starts unprepared: prepare must run before parameter setters or execute(), since until
        // then the packets would carry id -1.
        statementId = -1;
        updateCount = -1;
        this.connection = connection;
        // Taken once from the connection and used both for I/O and as the lock.
        stream = connection.getStream();
        this.scrollable = scrollable;
    }

    // JDBC 3 and 4 methods: generated keys, streams without a length and the JDBC 4 types are
    // not supported.
    public void setBinaryStream(int parameterIndex, InputStream input, long length)
        throws SQLException
    {
        // The long length is narrowed to int; it is not written to the server either way.
        setBinaryStream(parameterIndex, input, (int) length);
    }

    public void setBinaryStream(int parameterIndex, InputStream input)
        throws SQLException
    {
        // -1 is passed as the length, which setBinaryStream does not send.
        setBinaryStream(parameterIndex, input, -1);
    }

    public boolean execute(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        // Only Statement.NO_GENERATED_KEYS is accepted; any other flag throws before the SQL is
        // prepared.
        noKeys(autoGeneratedKeys);
        return execute(sql);
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
        throws SQLException
    {
        noKeys(autoGeneratedKeys);
        return executeUpdate(sql);
    }

    /**
     * NO_GENERATED_KEYS is inherited from java.sql.Statement.
     */
    private static void noKeys(int autoGeneratedKeys)
        throws SQLException
    {
        if (autoGeneratedKeys != NO_GENERATED_KEYS)
        {
            throw BConnection.unsupported();
        }
    }

    public boolean getMoreResults(int current)
        throws SQLException
    {
        // current is ignored; the open result is always closed as in getMoreResults().
        return getMoreResults();
    }

    public int getResultSetHoldability()
    {
        // Fixed value; holdability cannot be changed on this statement.
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public boolean isClosed()
    {
        // Also true once the connection's stream is closed, even if close() was never called.
        return statementId == -2 || stream.isClosed();
    }

    public void setPoolable(boolean poolable)
    {
    }

    public boolean isPoolable()
    {
        return false;
    }

    public boolean isCloseOnCompletion()
    {
        return false;
    }

    public <T> T unwrap(Class<T> iface)
        throws SQLException
    {
        // unwrap is delegated to BConnection, while isWrapperFor checks this object directly.
        return BConnection.unwrap(iface, this);
    }

    public boolean isWrapperFor(Class<?> iface)
    {
        return iface.isInstance(this);
    }

    /**
     * These variants throw the SQLException built by BConnection.unsupported, unlike the older
     * methods above, which throw UnsupportedOperationException or use SqlState.throwUnsupported.
     */
    public boolean execute(String sql, int[] columnIndexes) throws SQLException { throw BConnection.unsupported(); }
    public boolean execute(String sql, String[] columnNames) throws SQLException { throw BConnection.unsupported(); }
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException { throw BConnection.unsupported(); }
    public int executeUpdate(String sql, String[] columnNames) throws SQLException { throw BConnection.unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw BConnection.unsupported(); }
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException { throw BConnection.unsupported(); }
    public void closeOnCompletion() throws SQLException { throw BConnection.unsupported(); }
    public void setAsciiStream(int parameterIndex, InputStream input) throws SQLException { throw BConnection.unsupported(); }
    public void setAsciiStream(int parameterIndex, InputStream input, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw BConnection.unsupported(); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setNCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw BConnection.unsupported(); }
    public void setNCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setBlob(int parameterIndex, InputStream input) throws SQLException { throw BConnection.unsupported(); }
    public void setBlob(int parameterIndex, InputStream input, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw BConnection.unsupported(); }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw BConnection.unsupported(); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw BConnection.unsupported(); }
    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException { throw BConnection.unsupported(); }
    public void setNString(int parameterIndex, String value) throws SQLException { throw BConnection.unsupported(); }
    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException { throw BConnection.unsupported(); }
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException { throw BConnection.unsupported(); }
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException { throw BConnection.unsupported(); }
}
