/*
 * Serves one remote JDBC client over a Stream on its own thread. run sends a handshake, then reads
 * packets and passes each one to handleCommand, which reads a one-byte command code and its
 * arguments and answers with a letter-tagged reply or an error through SqlState. A connect command
 * must come before the others, since it creates the DataStoreConnection they use. Prepared
 * statements, metadata requests and open result cursors each take a slot in the state array; the
 * slot index goes to the client, which sends it back in later commands until release or close
 * frees the slot.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryEngine;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * The constructor starts this thread, so one instance exists per client socket and all of its
 * fields are used from that thread except in close().
 */
public class ServerConnection extends Thread {
    /**
     * True from the constructor and reset to !readOnly by connect; while true, release and execute
     * commit, prepare and execute failures roll back, and explicit commit and rollback commands do
     * nothing.
     */
    private boolean autoCommit;
    private DataStoreConnection connection;
    /**
     * Index where allocateState begins its search; releaseState lowers it to a freed slot so that
     * slot is examined first next time.
     */
    private int firstFreeState;
    private Stream s;
    // fully qualified: a plain State would be Thread.State here
    private com.borland.datastore.sql.State[] state;
    /**
     * Loop flag read by run; cleared by the disconnect command, by close() and by
     * ensureConnectionOpen.
     */
    private boolean running;
    private QueryEngine queryEngine;
    private DataStoreServer server;
    private String tempDir;

    /**
     * Sent as a raw int right after the handshake bytes.
     */
    static final private int versionOne = 1;
    static final private int versionTwo = 1;

    /**
     * Fixed prefix written first on every new connection, before any command is read.
     */
    static final private byte[] handshakeBytes = {
        (byte)0xb3, (byte)0xd8, (byte)0x0f, (byte)0xf1,
    };

    /**
     * Besides raising the closed-connection error through SqlState, clearing running makes run
     * stop after the current command, so a lost connection also ends the session.
     */
    private final void ensureConnectionOpen() throws SQLException {
        if (connection == null || !connection.isOpen()) {
            running = false;
            SqlState.connectionClosed();
        }
    }

    /**
     * Drops only the cached plans; the slot stays allocated with its ast, sql and result cursor.
     */
    private final void clearStatePlan(int n) {
        state[n].plans = null;
    }

    /**
     * Callers put this before sending their reply, so a commit failure reaches the client as an
     * error instead of a success tag.
     */
    private final void commitIfAutoCommit() throws DataSetException {
        if (autoCommit) {
            try {
                connection.commit();
            } catch (TxException e) {
                // A store without a TxManager has nothing to commit and refuses with TX_REQUIRED.
                if (e.getErrorCode() != TxException.TX_REQUIRED)
                    throw e;
            }
        }
    }

    /**
     * Any rollback failure is swallowed so the error reply the caller has already sent stays the
     * only answer.
     */
    private final void rollbackIfAutoCommit() {
        try {
            if (autoCommit) {
                connection.rollback();
            }
        } catch (Exception e) {}
    }

    /**
     * A failure in closeState is ignored so the slot is still cleared and offered again to
     * allocateState.
     */
    private final void releaseState(int n) {
        try {
            state[n].closeState();
        } catch (Exception _ee) {}
        clearStatePlan(n);
        if (n < firstFreeState) {
            firstFreeState = n;
        }
    }

    /**
     * Scans from firstFreeState, creating a State where an entry is null, and takes the first one
     * whose model is null, binding it to the connection with init. If the scan reaches the end,
     * the array grows by 8 and the call repeats; the new tail entries are null, so the repeat
     * returns the old length. Example: the constructor leaves length 0, so the first call grows to
     * 8, creates state[0] and returns 0. The returned index stays in firstFreeState, and the next
     * call passes it only once its model is set.
     */
    private final int allocateState() {
        int len = state.length;
        for(; firstFreeState < len; firstFreeState++) {
            if (state[firstFreeState] == null) {
                state[firstFreeState] = new com.borland.datastore.sql.State();
            }
            if (state[firstFreeState].model == null) {
                state[firstFreeState].init(connection);
                break;
            }
        }
        if (firstFreeState == len) {
            com.borland.datastore.sql.State ns[] = new com.borland.datastore.sql.State[len + 8];
            System.arraycopy(state, 0, ns, 0, len);
            state = ns;
            return allocateState();
        } else {
            return firstFreeState;
        }
    }

    /**
     * Called from run's finally; each close is guarded separately so a failing connection close
     * still lets the stream close.
     */
    private final void closeResources() {
        if (connection != null) {
            try {
                connection.close();
            } catch (Exception e) {}
        }
        try {
            s.close();
        } catch (Exception e) {}
    }

    /**
     * Reads a second command byte. Cases 1 to 12 answer at once with 'H' and one value. Cases 13
     * to 19 build a MetaCursor of a given kind, park it in a new slot and answer 'H' with the slot
     * index. The client then reads it with the columns and fetch commands. These slots have no
     * ast, so the close command frees them completely.
     */
    private final void handleMetaRequest() throws IOException {
        int nState;
        String schemaName, tableName;

        byte cmd = s.readRawByte();
        try {
            switch (cmd) {
            case  1: // getURL
                s.writeByte((byte)'H');
                s.writeString(connection.getFileName());
                s.flush();
                break;

            case  2: // getUserName
                s.writeByte((byte)'H');
                s.writeString(connection.getUserName());
                s.flush();
                break;

            case  3: // isReadOnly
                try {
                    s.writeByte((byte)'H');
                    s.writeBoolean(connection.getDataStore().isReadOnly());
                    s.flush();
                } catch (Exception ex) {
                    SqlState.sendError(s, ex);
                }
                break;

            case  4: // getProductVersion
                try {
                    s.writeByte((byte)'H');
                    connection.getDataStore();
                    s.writeString(DataStoreConnection.getProductVersion());
                    s.flush();
                } catch (Exception ex) {
                    SqlState.sendError(s, ex);
                }
                break;

            case  5: // getCatalogSeparator
                // Cases 5 to 11 all answer with an empty string.
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case  6: // getExtraNameCharacters
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case  7: //  getIdentifierQuoteString
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case  8: //getSearchStringEscape
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case  9: //  getCatalogTerm
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case 10: //  getSchemaTerm
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case 11: //  getProcedureTerm
                s.writeByte((byte)'H');
                s.writeString("");
                s.flush();
                break;

            case 12: // getMaxBinarySize
                try {
                    s.writeByte((byte)'H');
                    // The maximum binary size reported is the store's block size.
                    s.writeInt(connection.getDataStore().getBlockSize());
                    s.flush();
                } catch (Exception ex) {
                    SqlState.sendError(s, ex);
                }
                break;

            case 13: // getTablesMeta
                try {
                    tableName = s.readString();
                    nState = allocateState();
                    MetaCursor tmpC = new MetaCursor(connection, 0, tableName, null, false);
                    state[nState].resultCursor = tmpC;
                    // a temporary cursor for metadata request - leave State.ast empty

                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                    SqlState.sendError(s, ex);
                }
                break;
            case 14: // getTableTypesMeta
                try {
                    nState = allocateState();
                    MetaCursor mc = new MetaCursor(connection, 6, null, null, false);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            case 15: // getColumnsMeta
                try {
                    schemaName = s.readString();
                    tableName = s.readString();
                    nState = allocateState();
                    MetaCursor mc = new MetaCursor(connection, 1, schemaName, tableName, false);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            case 16:
                try {
                    String refName = s.readString();
                    nState = allocateState();
                    MetaCursor mc = new MetaCursor(connection, 5, refName, null, false);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            case 17: // getSchemasMeta
                try {
                    nState = allocateState();
                    // The schema pattern is read from the stream after the slot is allocated, as
                    // an argument of the constructor call.
                    MetaCursor mc = new MetaCursor(connection, 2, s.readString(), null, false);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            case 18: // getDataTypesMeta
                try {
                    nState = allocateState();
                    MetaCursor mc = new MetaCursor(connection, 4, null, null, false);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            case 19: //  tableExists
                try {
                    tableName = s.readString();
                    // The client's boolean is passed through as the last MetaCursor argument; the
                    // other metadata kinds pass false.
                    boolean withData = s.readBoolean();
                    nState = allocateState();
                    MetaCursor mc = new MetaCursor(connection, 3, tableName, null, withData);
                    state[nState].resultCursor = mc;
                    s.writeByte((byte)'H');
                    s.writeInt(nState);
                    s.flush();
                } catch (Exception ex) {
                   SqlState.sendError(s, ex);
                }
                break;

            default:
                SqlState.sendUnknownCommand(s);
                break;
            }
        } catch (SQLException ssqlException) {
            SqlState.sendError(s, ssqlException);
        }
    }

    /**
     * readPacket has already loaded the packet. Replies use 'A' for a plain acknowledgement, 'C'
     * for prepare and execute, 'D' for column layout, 'E' for rows, 'F' for a column index, 'G'
     * for column descriptions, and 'I', 'J' and 'K' for settings. An IOException escaping from
     * here ends run's loop.
     */
    private final void handleCommand() throws IOException {
        byte cmd = s.readRawByte();
        int nState, cd;
        String param;
        AST tree;

        switch (cmd) {
        case  1: // connect
          try {
            String url = s.readString();
            String username = s.readString();
            s.readString(); // password, not used
            boolean readOnly = s.readBoolean();
            int waitTime = s.readInt();

            // The transaction string's text before its first ':' is parsed as the read-only
            // transaction delay; "500:x" gives 500. An empty string keeps -1, so the connection's
            // default delay is used. A non-empty string without ':' makes substring throw, and the
            // last catch reports a connect error.
            int txDelay = -1; // default
            String txName = s.readString();
            if (txName != null && txName.length() > 0) {
              txName = txName.substring(0, txName.indexOf(':'));
              txDelay = Integer.parseInt(txName);
            }
            // A plain DataStoreConnection suffices for a writable open without a temp directory;
            // otherwise a DataStore is built so read-only mode and the temp directory can be set
            // before opening.
            if (!readOnly && tempDir == null) {
              connection = new DataStoreConnection();
            }
            else {
              DataStore newStore = new DataStore();
              newStore.setReadOnly(readOnly);
              newStore.setTempDirName(tempDir);
              connection = newStore;
            }

            connection.setFileName(url);
            connection.setUserName(username);
            connection.setLockWaitTime(waitTime);
            if (txDelay >= 0) { // if not , use default of connection
              connection.setReadOnlyTxDelay(txDelay);
            }
            // Read-only sessions start with auto-commit off; writable ones start with it on.
            autoCommit = !readOnly;

            // Set before open, so a store without transaction support fails with TX_REQUIRED and
            // is refused below.
            SqlHelp.setTxRequired(connection);
            connection.open();

            // If the store's actual read-only state differs from the request, the connection is
            // closed and the matching SqlState call reports the mismatch, so the server is never
            // told of the connection.
            if (connection.getDataStore().isReadOnly() != readOnly) {
              connection.close();
              if (readOnly) {
                SqlState.notReadOnly();
              } else {
                SqlState.readOnlyStore();
              }
            }

            server.reportConnected(this);

            // The store's major version sets how the stream encodes values from here on and is
            // returned to the client with the 'A' reply.
            int mv = SqlHelp.getMajorVersion(connection);
            s.setServerVersion(mv);
            s.writeByte((byte)'A');
            s.writeInt(mv);
            s.flush();
          } catch (TxException txexception) {
            if (txexception.getErrorCode() == TxException.TX_REQUIRED) {
              SqlState.sendConnectRefused(s);
            }
            else SqlState.sendConnectError(s, txexception);
          } catch (Exception exception) {
            SqlState.sendConnectError(s, exception);
          }
          break;

        // Sends no reply; the loop ends and run's finally closes the connection and stream.
        case  2: // disconnect
            running = false;
            break;

        case  3: // prepare
            try {
                // The engine is created on the first prepare and stays bound to the connection of
                // that moment. param and execute use it without a null check, so they depend on an
                // earlier prepare.
                if (queryEngine == null) {
                    queryEngine = new QueryEngine(connection);
                }
                String sql = s.readString();
                ensureConnectionOpen();
                synchronized (queryEngine) {
                    // On success the client receives 'C' and the slot index it must pass to param,
                    // execute, columns, fetch and release.
                    nState = allocateState();
                    state[nState].sql = sql;
                    tree = queryEngine.parse(state[nState]);
                    state[nState].ast = tree;
                }
                s.writeByte((byte)'C');
                s.writeInt(nState);
                s.flush();
           } catch (Exception ex) {
              SqlState.sendPrepareError(s, ex);
              rollbackIfAutoCommit();
           }
           break;

        case  4: // release
           // The slot is freed before the commit, so releasing a statement is also a commit point
           // in auto-commit mode.
           nState = s.readInt();
           releaseState(nState);
           try {
               commitIfAutoCommit();
               s.writeByte((byte) 'A');
               s.flush();
           } catch (Exception ex) {
               SqlState.sendError(s, ex);
           }
           break;

        case  5: // param
           try {
            nState = s.readInt();
            // Clients number parameters from 1 and the engine from 0; parameter 1 becomes index 0.
            int nParam = s.readInt() - 1;
            byte sqlType = s.readRawByte();
            Variant prevValue = queryEngine.getParameterValue(state[nState].ast, nParam);
            // A null value is reported back with the client's 1-based number. Otherwise the
            // incoming value is read straight into the engine's existing Variant, with two type
            // codes taking the binary reader.
            if (prevValue == null) SqlState.sendParameterNotSet(s, nParam + 1);
            else {
                if (sqlType == 12 || sqlType == 18) {
                    s.readBinaryValue(prevValue, sqlType, true);
                }else {
                    s.readValue(sqlType, prevValue, null);
                }
              s.writeByte((byte)'A');
              s.flush();
                }
            }
            catch (Exception exception) {
              SqlState.sendPrepareError(s, exception);
            }
            break;


        case  6: // clear
            nState = s.readInt();
            // Acknowledges with 'A' after the engine call, without reading anything else.
            QueryEngine.setParameter(state[nState], 0, null);
            s.writeByte((byte) 'A');
            s.flush();
            break;

        case  7: // execute
            // Starts at -1 and release at false so the catch below can tell how far the reads got.
            // If readInt fails, release stays false and clearStatePlan is never called with -1.
            nState = -1;
            boolean release = false;
            try {
                nState = s.readInt();
                release = s.readBoolean();
                ensureConnectionOpen();
                int upd;
                synchronized (queryEngine) {
                    // The engine returns the tree to keep, which replaces the slot's ast; the
                    // update count is taken while the lock is held.
                    state[nState].ast = queryEngine.execute(state[nState]);
                    upd = state[nState].updateCount;
                }
                if (release) {
                    clearStatePlan(nState);
                }
                // The reply carries the update count and, when the statement produced rows, its
                // own slot index for fetching; otherwise -1.
                cd = state[nState].resultCursor != null ? nState : -1;
                commitIfAutoCommit();
                s.writeByte((byte)'C');
                s.writeInt(upd);
                s.writeInt(cd);
                s.flush();
            } catch (Exception ex) {
                SqlState.sendError(s, ex);
                if (release) {
                    clearStatePlan(nState);
                }
                rollbackIfAutoCommit();
            }
            break;

        // Replies 'D' with the maximum row size, the column count and one raw data-type byte per
        // column. The stream buffer is first grown to hold a maximum-size row plus one byte.
        case  8: // columns

            try {
                nState = s.readInt();
                Cursor rc = state[nState].resultCursor;
                Column[] c = rc.getColumns();

                int rowSize = SqlHelp.getMaxRowSize(rc);
                s.ensureCapacity(rowSize + 1);
                s.writeByte((byte)'D');
                s.writeInt(rowSize);
                s.writeInt(c.length);
                for (int i = 0; i < c.length; i++) {
                    s.writeRawByte(c[i].getDataType());
                }
                s.flush();
            } catch (Exception e) {
               SqlState.sendError(s, e);
            }
            break;

        // Direction 0 continues from the cursor's position; any other value rewinds with first(),
        // and an empty result gives a count of 0. Rows are copied until copyRow reports no room
        // (negative), 127 rows are sent, or next() finds no more. The count is patched into the
        // two reserved bytes afterwards, and the final reserve moves the write position past the
        // copied bytes. Example: three rows and then the end gives -3; a buffer filled after five
        // rows with more remaining gives 5.
        case  9: // fetch
            try {
                nState = s.readInt();

                byte direction = s.readRawByte();
                Cursor rc = state[nState].resultCursor;
                boolean addP = (direction == 0) || rc.first();
                s.writeByte((byte)'E');
                if (addP) {
                    byte b[] = s.getBuffer();
                    int cntPos = s.reserve(2);
                    int cnt = 0;
                    // reserve(0) gives the current write position without reserving anything,
                    // which is where the first row is copied.
                    int off = s.reserve(0);
                    int len = b.length - off;
                    // rows are copied straight into the output buffer
                    while (addP && cnt < 0x7f) {
                        int l = rc.copyRow(b, off, len);
                        if (l < 0) {
                            break;
                        }
                        cnt++;
                        addP = rc.next();
                        len -= l;
                        off += l;
                    }
                    // a negative count tells the client there are no more rows
                    if (addP == false) {
                        cnt = -cnt;
                    }
                    s.writeShortAt((short) cnt, cntPos);
                    s.reserve(off - (cntPos + 2));
                } else {
                    s.writeRawShort((short) 0);
                }
                s.flush();
            } catch (Exception ex) {
              SqlState.sendError(s, ex);
            }
            break;

        case 10: // close
            try {
                nState = s.readInt();
                // A slot without an ast holds only a metadata cursor and is freed entirely. A
                // prepared statement keeps its slot and loses only the cursor, so it can be
                // executed again until released.
                if (state[nState].ast == null) {
                    releaseState(nState);
                } else {
                    Cursor rc = state[nState].resultCursor;
                    if (rc != null) {
                        try {
                            rc.close();
                        } catch (Exception _ee) {}
                    }
                    state[nState].resultCursor = null;
                }
                s.writeByte((byte)'A');
                s.flush();
            }
            catch (Exception ex) {
              SqlState.sendError(s, ex);
            }
            break;

        case 11: // findcolumn
            try {
                nState = s.readInt();
                param = s.readString();
                Column c[] = state[nState].resultCursor.getColumns();
                for (int i = 0; i < c.length; i++) {
                    // The match ignores case and the first match wins; the 0-based index is sent
                    // and the method returns at once.
                    if (param.equalsIgnoreCase(c[i].getColumnName())) {
                        s.writeByte((byte)'F');
                        s.writeInt(i);
                        s.flush();
                        return;
                    }
                }
                SqlState.sendColumnNotFound(s, param);
            }
            catch (Exception ex) {
              SqlState.sendError(s, ex);
            }
            break;

        case 12: // get columns flags
            try {
                nState = s.readInt();

                Cursor rc = state[nState].resultCursor;
                AST tr = state[nState].ast;
                Column c[] = rc.getColumns();
                s.writeByte((byte)'G');
                s.writeInt(c.length);
                for (int i = 0; i < c.length; i++) {
                    Column cl = c[i];
                    int type = cl.getDataType();
                    // Two bytes are reserved before each column's fields and later filled by
                    // writeLengthAt with the entry's length, so each column arrives as a
                    // length-prefixed record. Type 17 also carries its Java class name, others a
                    // null string. Metadata slots pass a null ast to getColumnFlags.
                    int off = s.reserve(2);
                    s.writeString(cl.getColumnName());
                    s.writeInt(type);
                    s.writeInt(cl.getPrecision());
                    s.writeInt(cl.getScale());
                    int flag = QueryEngine.getColumnFlags(tr, i, type);
                    s.writeInt(flag);
                    if (type == 17) {
                        s.writeString(cl.getJavaClass());
                    } else {
                        s.writeString((String) null);
                    }
                    s.writeLengthAt(off);
                }
                s.flush();
            }
            catch (Exception ex) {
              SqlState.sendError(s, ex);
            }
            break;

        case 13: // meta commands
            handleMetaRequest();
            break;

        case 14: // autocommit(true | false)
            try {
                boolean wantAutoCommit = s.readBoolean();
                // Because commitIfAutoCommit reads the updated field, switching on commits pending
                // work, while switching off commits nothing; asking for the current value only
                // acknowledges.
                if (wantAutoCommit != autoCommit) {
                    autoCommit = wantAutoCommit;
                    commitIfAutoCommit();
                }
                s.writeByte((byte)'A');
                s.flush();
           } catch (Exception ex) {
            SqlState.sendError(s, ex);
           }
           break;

        case 15: // get autocommit
            s.writeByte((byte)'I');
            s.writeBoolean(autoCommit);
            s.flush();
            break;

        case 16: // readonly transaction (true | false)
            try {
              boolean wantReadOnly = s.readBoolean();
              connection.setReadOnlyTx(wantReadOnly);
              s.writeByte((byte)'A');
              s.flush();
            } catch (Exception e) {
               SqlState.sendError(s, e);
            }
            break;

        case 17: // get readonly transaction
            s.writeByte((byte)'J');
            s.writeBoolean(connection.isReadOnlyTx());
            s.flush();
            break;

        case 18: // commit
            try {
                // In auto-commit mode there is nothing pending, so commit and rollback only
                // acknowledge.
                if (!autoCommit) {
                    connection.commit();
                }
                s.writeByte((byte)'A');
                s.flush();
           } catch (Exception ex) {
              SqlState.sendError(s, ex);
           }
           break;

        case 19: // rollback
            try {
                if (!autoCommit) {
                   connection.rollback();
                }
                s.writeByte((byte)'A');
                s.flush();
           } catch (Exception ex) {
              SqlState.sendError(s, ex);
           }
           break;

        case 20: // getBlob
            try {
                InputStream is;
                nState = s.readInt();
                int off = s.readInt();
                boolean done = s.readBoolean();
                // With done set, the stream saved in the slot by an earlier call is continued.
                // Otherwise a new stream is opened on the given column of the current row, using
                // the stream's buffers, and saved for later calls. off bytes are skipped before
                // the content is written.
                if (done) {
                  is = state[nState].blob;
                }
                else {
                  int column = s.readInt();
                  is = SqlHelp.getBlob(state[nState].resultCursor, column,
                                       s.getBuffer(), s.getTempBuffer());
                  state[nState].blob = is;
                }
                if (off > 0) {
                    is.skip(off);
                }
                s.writeByte((byte)'A');
                s.writeStream(is);
                s.flush();
            } catch (Exception exception) {
              SqlState.sendError(s, exception);
            }
            break;

        case 21: // closeBlob
            try {
              nState = s.readInt();
              // Closes the slot's saved stream and clears it so a later getBlob without done opens
              // a fresh one.
              state[nState].blob.close();
              state[nState].blob = null;
              s.writeByte((byte)'A');
              s.flush();
            } catch (Exception e) {
              SqlState.sendError(s, e);
            }
            break;

        case 23: // set tx isolation
            try {
              int level = s.readInt();
              connection.setTxIsolation(level);
              s.writeByte((byte)'A');
              s.flush();
            } catch (Exception e) {
              SqlState.sendError(s, e);
            }
            break;

        case 24: // get tx isolation
            s.writeByte((byte)'K');
            s.writeInt(connection.getTxIsolation());
            s.flush();
            break;

        default:
            // Codes without a case, 22 among them, get an unknown-command reply, and the loop goes
            // on.
            SqlState.sendUnknownCommand(s);
            break;
        }
    }

    private final void sendHandshake() throws IOException {
      // Written before running is set, so the client sees this prefix and the version before any
      // command is processed.
      s.writeByte(handshakeBytes[0]);
      s.writeBytes(handshakeBytes, 1, handshakeBytes.length - 1);
      s.writeRawInt(versionOne);
      s.flush();
    }


    ServerConnection(Stream stream, DataStoreServer server, String temporaryDirectory) {
        super("ServerConnection");
        s = stream;
        tempDir = temporaryDirectory;
        this.server = server;
        // Starts empty; the first allocateState grows it to 8 slots. The thread starts last, after
        // every field is set.
        state = new com.borland.datastore.sql.State[0];
        autoCommit = true;
        start();
    }


    /**
     * Called from another thread. Clearing running first lets run treat the IOException from the
     * closed stream as expected and not report it. It then waits up to 20 joins of 100 ms for the
     * thread to finish, reporting any failure as status 2.
     */
    public final void close() {
      running = false;
      try {
        s.close();
      }
      catch (Throwable x) {
         server.reportStatus(2, this, x);
      }

      int waitFactor = 20; // 2 seconds
      while (this.isAlive() && waitFactor-- > 0) {
        try {
          join(100);
        }
        catch (Throwable x) {
          server.reportStatus(2, this, x);
        }
      }
    }

    public final String getUserName() {
        // Valid only after a successful connect, since connection is created there.
        return connection.getUserName();
    }


    /**
     * The loop stops on disconnect, when readPacket returns false, or when running is cleared. An
     * IOException is reported only while running is still true. The finally always unregisters and
     * closes resources, whatever ended the loop.
     */
    public void run() {
        if (server != null) {
          server.addConnection(this);
        }

        try {
            sendHandshake();
            running = true;
            while (running && s.readPacket()) {
               handleCommand();
            }
        }
        catch (IOException e) {
          if (running) { // if the exception wasn't thrown because of this#close()
            server.reportStatus(2, this, e);
          }
        }
        finally {
          if (server != null)  {
            server.removeConnection(this);
          }
          closeResources();
        }
    }
}
