/*
 * SQLException subclass plus static helpers that turn an error code into a message and an
 * SQLSTATE: the code picks both a Res.bundle message and an entry of sqlStates, so codes passed to
 * the helpers must lie within 0..30. The throw helpers build and throw a SqlState, attaching an
 * ExceptionChain when a cause is given; the send helpers instead write an error reply to a Stream
 * as byte 66, the message, the SQLSTATE, then a flush. printStackTrace prints the chain in place
 * of the normal trace when one is attached.
 */
package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ChainedException;
import com.borland.jb.util.ExceptionChain;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

public class SqlState extends SQLException
    implements ChainedException
{
    /**
     * Set only by the helpers that take a cause; null for exceptions built through the public
     * constructor or the code-only helpers.
     */
    private ExceptionChain chain;
    /**
     * Indexed by the same code as the message bundle: code 18 (throwStatementClosed) maps to
     * "24004" and code 0 (throwUnsupported) to "IM000". With 31 entries the valid indexes are
     * 0..30.
     */
    private static final String sqlStates[] =
    {
        "IM000", "IM001", "IM002", "IM003", "IM004", "IM005", "IM006", "IM007", "IM008", "IM009",
        "IM010", "IM011", "IM012", "07000", "07001", "24001", "24002", "24003", "24004", "24005",
        "24006", "24007", "24008", "24009", "24010", "24011", "24012", "24013", "S1000", "S1001",
        "S1002"
    };

    private static String describeType(int type)
    {
        // Type 256 gets its name from bundle key 34; every other type takes its name from
        // Variant.typeName.
        if (type == 256)
        {
            return Res.bundle.getString(34);
        }
        if (type == 256)
        {
            return Res.bundle.getString(35);
        }
        else
        {
            return Variant.typeName(type);
        }
    }

    private static void sendErrorWithCause(Stream stream, int code, Exception exception)
        throws IOException
    {
        // The cause's original message is formatted into the bundle text for the code; the reply
        // layout is the same as in the other send helpers.
        String message = Res.bundle.format(code, ExceptionChain.getOriginalMessage(exception));
        String sqlState = sqlStates[code];
        // 66 begins the error reply; the message and SQLSTATE follow in that order, and flush
        // sends the reply.
        stream.writeByte((byte) 66);
        stream.writeStringQuietly(message);
        stream.writeStringQuietly(sqlState);
        stream.flush();
    }

    private static void sendFormattedError(Stream stream, int code, Object arg)
        throws IOException
    {
        // arg must be non-null because toString is called on it.
        String message = Res.bundle.format(code, arg.toString());
        String sqlState = sqlStates[code];
        stream.writeByte((byte) 66);
        stream.writeStringQuietly(message);
        stream.writeStringQuietly(sqlState);
        stream.flush();
    }

    private static void sendErrorCode(Stream stream, int code)
        throws IOException
    {
        sendErrorMessage(stream, code, null, false);
    }

    /**
     * When useOriginalMessage is true the bundle is skipped and the cause's own message is sent;
     * the code still chooses the SQLSTATE.
     */
    private static void sendErrorMessage(Stream stream, int code, Exception exception, boolean useOriginalMessage)
        throws IOException
    {
        String message;
        if (useOriginalMessage)
        {
            message = ExceptionChain.getOriginalMessage(exception);
        }
        else
        {
            message = Res.bundle.getString(code);
        }
        String sqlState = sqlStates[code];
        stream.writeByte((byte) 66);
        stream.writeStringQuietly(message);
        stream.writeStringQuietly(sqlState);
        stream.flush();
    }

    /**
     * Unlike sendErrorWithCause, the cause is also kept in the chain so printStackTrace can show
     * it.
     */
    private static void throwErrorWithCause(int code, Exception exception)
        throws SQLException
    {
        String message = Res.bundle.format(code, ExceptionChain.getOriginalMessage(exception));
        SqlState error = new SqlState(message, sqlStates[code]);
        error.chain = new ExceptionChain();
        error.chain.append(exception);
        throw error;
    }

    /**
     * The cause is appended to the chain in both modes, even when the message comes from the
     * bundle, as with throwIoError passing false.
     */
    private static void throwErrorMessage(int code, Exception exception, boolean useOriginalMessage)
        throws SQLException
    {
        String message;
        if (useOriginalMessage)
        {
            message = ExceptionChain.getOriginalMessage(exception);
        }
        else
        {
            message = Res.bundle.getString(code);
        }
        SqlState error = new SqlState(message, sqlStates[code]);
        error.chain = new ExceptionChain();
        error.chain.append(exception);
        throw error;
    }

    /**
     * Both arguments are formatted into the bundle message; throwIndexMismatch and throwRangeError
     * pass numbers already turned into strings.
     */
    private static void throwFormattedError(int code, Object first, Object second)
        throws SQLException
    {
        String message = Res.bundle.format(code, first, second);
        throw new SqlState(message, sqlStates[code]);
    }

    private static void throwSingleArgError(int code, Object arg)
        throws SQLException
    {
        String message = Res.bundle.format(code, arg);
        throw new SqlState(message, sqlStates[code]);
    }

    /**
     * Code-only form: bundle message without arguments and no chain.
     */
    private static void throwErrorCode(int code)
        throws SQLException
    {
        String message = Res.bundle.getString(code);
        throw new SqlState(message, sqlStates[code]);
    }

    static void sendConnectRefused(Stream stream)
        throws IOException
    {
        sendErrorCode(stream, 10);
    }

    static void sendUnknownCommand(Stream stream)
        throws IOException
    {
        sendErrorCode(stream, 30);
    }

    static void sendColumnNotFound(Stream stream, String text)
        throws IOException
    {
        sendFormattedError(stream, 25, text);
    }

    static void sendConnectError(Stream stream, Exception exception)
        throws IOException
    {
        sendErrorWithCause(stream, 14, exception);
    }

    static void sendPrepareError(Stream stream, Exception exception)
        throws IOException
    {
        sendErrorWithCause(stream, 13, exception);
    }

    /**
     * value is not used; only the fixed message for code 21 is sent.
     */
    static void sendParameterNotSet(Stream stream, int value)
        throws IOException
    {
        sendErrorCode(stream, 21);
    }

    static void sendError(Stream stream, Exception exception)
        throws IOException
    {
        // Sends the cause's own message with the SQLSTATE of code 2, "IM002".
        sendErrorMessage(stream, 2, exception, true);
    }

    static void throwIndexMismatch(String s, int index)
        throws SQLException
    {
        throwFormattedError(11, s, Integer.toString(index));
    }

    static void columnNotFound(String name)
        throws SQLException
    {
        throwSingleArgError(25, name);
    }

    static void openRejected()
        throws SQLException
    {
        throwErrorCode(10);
    }

    static void readOnlyStore()
        throws SQLException
    {
        throwErrorCode(12);
    }

    static void notReadOnly()
        throws SQLException
    {
        throwErrorCode(9);
    }

    static void throwInvalidPacket()
        throws SQLException
    {
        // Builds a plain SQLException rather than a SqlState, with message key 32 and the SQLSTATE
        // at index 6 ("IM006"), so no chain is attached.
        throw new SQLException(Res.bundle.getString(32), sqlStates[6]);
    }

    static void connectError(Exception exception)
        throws SQLException
    {
        throwErrorWithCause(14, exception);
    }

    static void prepareError(Exception exception)
        throws SQLException
    {
        throwErrorWithCause(13, exception);
    }

    static void throwTruncated(String s)
        throws SQLException
    {
        // Keeps the first nine characters and appends "...", so "abcdefghijkl" becomes
        // "abcdefghi..."; s must have at least nine characters.
        throwSingleArgError(8, s.substring(0, 9) + "...");
    }

    static void throwRangeError(int first, int second)
        throws SQLException
    {
        // Both ints are turned into decimal strings before formatting, so 5 and 10 become "5" and
        // "10".
        throwFormattedError(7, Integer.toString(first), Integer.toString(second));
    }

    static void throwIoError(IOException exception)
        throws SQLException
    {
        // The bundle message for code 6 is used rather than the IOException's text, but the
        // IOException stays in the chain.
        throwErrorMessage(6, exception, false);
    }

    static void invalidUrl()
        throws SQLException
    {
        throwErrorCode(4);
    }

    static void dataSetError(Exception exception)
        throws SQLException
    {
        throwErrorMessage(2, exception, true);
    }

    static void throwUnsupported()
        throws SQLException
    {
        throwErrorCode(0);
    }

    static void throwOutOfMemory()
        throws SQLException
    {
        throwErrorCode(29);
    }

    static void executeError(Exception exception)
        throws SQLException
    {
        throwErrorMessage(28, exception, true);
    }

    static void connectionClosed()
        throws SQLException
    {
        throwErrorCode(3);
    }

    static void throwNotOnRow()
        throws SQLException
    {
        throwErrorCode(27);
    }

    static void throwInvalidFetchDirection()
        throws SQLException
    {
        throwErrorCode(26);
    }

    static void throwTypeMismatch(int firstType, int secondType)
        throws SQLException
    {
        // Each type number is turned into a readable name by describeType before being formatted
        // into message 24.
        throwFormattedError(24, describeType(firstType), describeType(secondType));
    }

    static void throwResultSetReadOnly()
        throws SQLException
    {
        throwErrorCode(23);
    }

    static void throwNoCurrentRow()
        throws SQLException
    {
        throwErrorCode(22);
    }

    static void throwInvalidParameterIndex(int value)
        throws SQLException
    {
        throwSingleArgError(20, Integer.toString(value));
    }

    static void throwNoResultSet()
        throws SQLException
    {
        throwErrorCode(19);
    }

    static void throwStatementClosed()
        throws SQLException
    {
        throwErrorCode(18);
    }

    static void throwConnectionLost()
        throws SQLException
    {
        throwErrorCode(17);
    }

    static void throwColumnIndexOutOfRange()
        throws SQLException
    {
        throwErrorCode(16);
    }

    static void throwResultSetClosed()
        throws SQLException
    {
        throwErrorCode(15);
    }

    /**
     * With a chain attached, chain.printStackTrace replaces the usual trace output.
     */
    public void printStackTrace(PrintStream out)
    {
        if (chain == null)
        {
            super.printStackTrace(out);
        }
        else
        {
            chain.printStackTrace(out);
        }
    }

    public void printStackTrace()
    {
        // Routes through the PrintStream overload so the chain is also used for standard error
        // output.
        printStackTrace(System.err);
    }

    /**
     * Null unless a cause-taking helper built this exception.
     */
    public ExceptionChain getExceptionChain()
    {
        return chain;
    }

    /**
     * Instances created directly carry no chain, so printStackTrace falls back to the normal
     * trace.
     */
    public SqlState(String reason, String sqlState)
    {
        super(reason, sqlState);
    }
}
