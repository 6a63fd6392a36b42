/*
 * Opens an embedded DataStore file as a JDBC connection and runs SQL through a lazily built
 * QueryEngine. initialize reads the connection properties, picks a writable DataStoreConnection or
 * a read-only DataStore, opens it and checks that the store's read-only state matches the request.
 * parseStatement and executeStatement work on a BStatement. endTransaction acts only in
 * auto-commit mode, so in manual mode work waits for commit or rollback. Failures are reported
 * through SqlState.
 */
package com.borland.datastore.jdbc;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.SqlHelp;
import com.borland.datastore.TxException;
import com.borland.datastore.sql.AST;
import com.borland.datastore.sql.QueryEngine;
import com.borland.dx.dataset.DataSetException;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class LConnection extends BConnection {
  void initialize(String url, Properties info) throws SQLException {
    try {
      String userName = this.stringProperty("user",info,"");
      this.stringProperty("password",info,"");
      // Defaults apply when a property is absent: lockWaitTime 10000, readOnlyTxDelay -1 and
      // minCacheSize 0, and the last two leave the store's own setting untouched.
      int lockWaitTime = this.intProperty("lockWaitTime",info,1 * 10000);
      int readOnlyTxDelay = this.intProperty("readOnlyTxDelay",info,-1);
      int minCacheSize = this.intProperty("minCacheSize",info,0);
      super.readOnly = this.booleanProperty("readonly",info,false);
      if (!super.readOnly) {
        this.dataStoreConnection = new DataStoreConnection();
      } else {
        // A read-only request opens a DataStore marked read-only and uses it directly as the
        // connection.
        DataStore dataStore = new DataStore();

        dataStore.setReadOnly(true);
        this.dataStoreConnection = dataStore;
      }

      this.dataStoreConnection.setFileName(url);
      this.dataStoreConnection.setUserName(userName);
      this.dataStoreConnection.setLockWaitTime(lockWaitTime);
      if (readOnlyTxDelay != -1) {
        this.dataStoreConnection.setReadOnlyTxDelay(readOnlyTxDelay);
      }

      // Auto-commit starts on only for writable connections; commitTransaction and
      // rollbackTransaction skip read-only ones anyway.
      this.autoCommit = !super.readOnly;
      SqlHelp.setTxRequired(this.dataStoreConnection);
      if (minCacheSize > 0) {
        this.dataStoreConnection.setMinCacheSize(minCacheSize);
      }

      this.dataStoreConnection.open();
      // If the file's read-only state differs from the readonly property, the just-opened store is
      // closed before the mismatch is reported; readonly=true on a writable store reports
      // notReadOnly.
      if (this.dataStoreConnection.getDataStore().isReadOnly() != super.readOnly) {
        this.dataStoreConnection.close();
        if (super.readOnly) {
          SqlState.notReadOnly();
        } else {
          SqlState.readOnlyStore();
        }
      }

    } catch (DataSetException e) {
      // A TX_REQUIRED error is reported as a rejected open, and any other DataSetException as a
      // connect error.
      if (e.getErrorCode() == TxException.TX_REQUIRED) {
        SqlState.openRejected();
      } else {
        SqlState.connectError(e);
      }

    }
  }

  public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
    this.checkOpen();
    // Only a real change acts: turning auto-commit on first commits work pending from manual mode,
    // and turning it off commits nothing.
    if (this.autoCommit != autoCommit) {
      this.autoCommit = autoCommit;
      if (autoCommit) {
        this.commitTransaction();
      }
    }

  }

  public boolean getAutoCommit() throws SQLException {
    return this.autoCommit;
  }

  public void commit() throws SQLException {
    // Ignored in auto-commit mode, where endTransaction already ends the work of each statement.
    if (!this.autoCommit) {
      this.commitTransaction();
    }

  }

  public void rollback() throws SQLException {
    if (!this.autoCommit) {
      this.rollbackTransaction();
    }

  }

  public synchronized void close() throws SQLException {
    if (this.dataStoreConnection != null) {
      if (DriverManager.getLogWriter() != null) {
        DriverManager.println("Disconnecting from: " + this.dataStoreConnection.getFileName());
      }

      this.queryEngine = null;

      try {
        this.dataStoreConnection.close();
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      } finally {
        // Cleared even if close fails, so a second close does nothing and isClosed returns true.
        this.dataStoreConnection = null;
      }

    }
  }

  public final synchronized boolean isClosed() {
    return this.dataStoreConnection == null || !this.dataStoreConnection.isOpen();
  }

  private final void checkOpen() throws SQLException {
    if (this.dataStoreConnection == null || !this.dataStoreConnection.isOpen()) {
      SqlState.connectionClosed();
    }

  }

  public final synchronized DatabaseMetaData getMetaData() throws SQLException {
    this.checkOpen();
    return new LDatabaseMetaData(this, this.dataStoreConnection);
  }

  public synchronized boolean isReadOnly() throws SQLException {
    this.checkOpen();
    // True when the connection was opened read-only or when the current transaction was set
    // read-only through setReadOnly.
    return super.readOnly || this.dataStoreConnection.isReadOnlyTx();
  }

  public synchronized void setReadOnly(boolean isReadOnly) throws SQLException {
    // A connection opened read-only ignores this call.
    if (!super.readOnly) {
      this.checkOpen();

      try {
        this.dataStoreConnection.setReadOnlyTx(isReadOnly);
      } catch (DataSetException e) {
        SqlState.connectError(e);
      }

    }
  }

  public synchronized int getTransactionIsolation() throws SQLException {
    this.checkOpen();
    return this.dataStoreConnection.getTxIsolation();
  }

  public synchronized void setTransactionIsolation(int level) throws SQLException {
    this.checkOpen();
    this.dataStoreConnection.setTxIsolation(level);
  }

  public Statement createStatement() throws SQLException {
    return new BStatement(this);
  }

  public synchronized PreparedStatement prepareStatement(String query) throws SQLException {

    BStatement bStatement = new BStatement(this);

    // prepared tells endPrepare the outcome: (false, true) after a successful prepare, (true,
    // false) when prepare threw.
    boolean prepared = false;
    try {
      bStatement.prepare(query);
      prepared = true;
      return bStatement;
    }
    finally {
      bStatement.endPrepare(!prepared, prepared);
    }
  }

  final synchronized AST parseStatement(BStatement statement) throws SQLException {
    if (DriverManager.getLogWriter() != null) {
      DriverManager.println(statement.hashCode() + " Prepare:  " + statement.sql);
    }

    try {
      // Statement state is reset before parsing, and getQueryEngine is called for its checks and
      // lazy creation, not for its return value.
      statement.resetState();
      this.getQueryEngine();
      return this.queryEngine.parse(statement);
    } catch (Exception e) {
      SqlState.prepareError(e);
      return null;
    }
  }

  final void endTransaction(boolean commit) throws SQLException {
    if (this.autoCommit) {
      if (commit) {
        this.commitTransaction();
      } else {
        this.rollbackTransaction();
      }
    }

  }

  QueryEngine getQueryEngine() throws SQLException {
    if (this.dataStoreConnection == null) {
      SqlState.connectionClosed();
    }

    // A store closed underneath this connection also closes the wrapper, so later calls fail at
    // the null check.
    if (!this.dataStoreConnection.isOpen()) {
      this.close();
      SqlState.connectionClosed();
    }

    if (this.queryEngine == null) {
      try {
        this.queryEngine = new QueryEngine(this.dataStoreConnection);
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      }
    }

    return this.queryEngine;
  }

  private final synchronized void commitTransaction() throws SQLException {
    if (this.dataStoreConnection != null && this.dataStoreConnection.isOpen() && !super.readOnly) {
      try {
        this.dataStoreConnection.commit();
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      }
    }

  }

  private final synchronized void rollbackTransaction() throws SQLException {
    if (this.dataStoreConnection != null && !super.readOnly) {
      try {
        this.dataStoreConnection.rollback();
      } catch (DataSetException e) {
        SqlState.dataSetError(e);
      }
    }

  }

  final synchronized void executeStatement(BStatement statement, boolean closeResult) throws SQLException {
    try {
      // Needs queryEngine already built, which parseStatement does through getQueryEngine; the AST
      // the engine returns is stored on the statement.
      statement.ast = this.queryEngine.execute(statement);
      // closeResult closes any result cursor right away, for callers that want no rows back.
      if (closeResult && statement.resultCursor != null) {
        statement.resultCursor.close();
      }
    } catch (Exception e) {
      SqlState.executeError(e);
    }

  }

  private boolean autoCommit;
  private QueryEngine queryEngine;
  DataStoreConnection dataStoreConnection;
}
