package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;
import com.borland.dx.sql.dataset.QueryDataSet;
import com.borland.dx.sql.dataset.QueryDescriptor;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the three data sets shared by the explorer: the stored JDBC connections and the stored
 * import queries of the current store (its /SYS/CONNECTIONS and /SYS/QUERIES tables), and the
 * in-memory list of tables chosen in the import wizard. The same three objects live as long as
 * the program; setDataStore only points the first two at another store. A stored query names
 * its store table, its SQL and load option, the id of its connection and whether the Tools menu
 * may refresh or save it. Refreshing runs the SQL again into the table; saving sends the table's
 * changes back to the source database.
 */
public class QueryDataModule implements DataChangeListener {
  // /SYS/CONNECTIONS
  public static final String connectionIdColumnString = "id";
  public static final String urlColumnString = "url";
  public static final String usernameColumnString = "username";
  public static final String passwordColumnString = "password";
  public static final String driverColumnString = "driver";
  public static final String propertiesColumnString = "properties";
  // /SYS/QUERIES; storeName and the two enable flags also name columns of the import list
  public static final String storeNameColumnString = "storeName";
  public static final String queryColumnString = "query";
  public static final String loadOptionColumnString = "loadOption";
  public static final String connectionColumnString = "connection";
  public static final String enableRefreshColumnString = "enableRefresh";
  public static final String enableSaveColumnString = "enableSave";
  // import list
  public static final String tableNameColumnString = "tableName";
  public static final String sqlColumnString = "sql";
  public static final String createIndexesColumnString = "createIndexes";
  public static final String tableDescColumnString = "tableDesc";

  // The grids find the columns with cell buttons by these captions.
  public static final String propertiesColumnCaption = Res.bundle.getString(160);
  public static final String sqlColumnCaption = Res.bundle.getString(159);
  // The connections grid shows the password column with PasswordCellRenderer.
  public static final String passwordColumnCaption = Res.bundle.getString(171);

  private static QueryDataModule dataModule;

  private final TableDataSet connectionsDataSet = new TableDataSet();
  private final TableDataSet queriesDataSet = new TableDataSet();
  private final TableDataSet importTablesDataSet = new TableDataSet();
  private DataStore dataStore;

  public static synchronized QueryDataModule getDataModule() {
    if (dataModule == null)
      dataModule = new QueryDataModule();
    return dataModule;
  }

  /**
   * Reads extended properties written as "name=value" pairs separated by commas, the form
   * DatabaseInfo.getStringifiedExtendedProperties gives; a pair is split at its first '='.
   * Null or empty text gives empty properties.
   */
  public static Properties parseProperties(String text) {
    Properties properties = new Properties();
    StringTokenizer pairs = new StringTokenizer(text == null ? "" : text, ",");
    while (pairs.hasMoreTokens()) {
      String pair = pairs.nextToken();
      int equals = pair.indexOf('=');
      if (equals != -1)
        properties.put(pair.substring(0, equals), pair.substring(equals + 1));
    }
    return properties;
  }

  public TableDataSet getConnectionsDataSet() {
    return connectionsDataSet;
  }

  public TableDataSet getQueriesDataSet() {
    return queriesDataSet;
  }

  public TableDataSet getImportTablesDataSet() {
    return importTablesDataSet;
  }

  /**
   * Points the connections and queries at the system tables of store; null leaves them on no
   * store. Data sets open on another store are closed.
   */
  public void setDataStore(DataStore store) {
    try {
      connectionsDataSet.setStore(store);
      queriesDataSet.setStore(store);
      dataStore = store;
    }
    catch (DataSetException e) {
      DBExceptionHandler.handleException(queriesDataSet, null, e, true);
    }
  }

  public void close() {
    setDataStore(null);
  }

  public void refreshAllQueries() {
    try {
      runQueries(null, -1, enableRefreshColumnString, false);
    }
    catch (DataSetException e) {
      DBExceptionHandler.handleException(queriesDataSet, null, e, true);
    }
  }

  public void resolveAllQueries() {
    try {
      runQueries(null, -1, enableSaveColumnString, true);
    }
    catch (DataSetException e) {
      DBExceptionHandler.handleException(queriesDataSet, null, e, true);
    }
  }

  public void refreshQuery(String storeName) throws DataSetException {
    runQueries(storeName, -1, null, false);
  }

  public void resolveQuery(String storeName) throws DataSetException {
    runQueries(storeName, -1, null, true);
  }

  public void refreshConnectionQueries(int connectionId) throws DataSetException {
    runQueries(null, connectionId, null, false);
  }

  public void resolveConnectionQueries(int connectionId) throws DataSetException {
    runQueries(null, connectionId, null, true);
  }

  /**
   * Refreshes (save false) or saves the tables of the stored queries for storeName, or else with
   * a flagColumn those whose flag is set (each failure is shown and the rest go on), or else
   * those of the connection with connectionId.
   */
  private void runQueries(String storeName, int connectionId, String flagColumn, boolean save)
      throws DataSetException {
    if (dataStore == null || !dataStore.tableExists(DirectoryTreeControl.QUERIES_TABLE))
      return;
    DataSetView query = new DataSetView();
    query.setStorageDataSet(queriesDataSet);
    query.open();
    try {
      for (query.first(); query.inBounds(); query.next()) {
        if (storeName != null ? storeName.equals(query.getString(storeNameColumnString))
            : flagColumn != null ? query.getBoolean(flagColumn)
            : query.getInt(connectionColumnString) == connectionId) {
          try {
            runQuery(query, save);
          }
          catch (DataSetException e) {
            if (flagColumn == null)
              throw e;
            DBExceptionHandler.handleException(queriesDataSet, null, e, true);
          }
        }
      }
    }
    finally {
      query.close();
    }
  }

  /**
   * Connects as the query's stored connection says (a connection that is gone leaves no URL, and
   * the Database tells so) and runs the SQL into the store table, or saves the table's changes.
   */
  private void runQuery(ReadRow query, boolean save) throws DataSetException {
    ConnectionDescriptor descriptor = new ConnectionDescriptor(null);
    DataSetView connection = new DataSetView();
    connection.setStorageDataSet(connectionsDataSet);
    connection.open();
    for (connection.first(); connection.inBounds(); connection.next()) {
      if (connection.getInt(connectionIdColumnString) == query.getInt(connectionColumnString)) {
        descriptor = new ConnectionDescriptor(connection.getString(urlColumnString),
          connection.getString(usernameColumnString), connection.getString(passwordColumnString), false,
          connection.getString(driverColumnString), parseProperties(connection.getString(propertiesColumnString)));
        break;
      }
    }
    connection.close();

    Database database = new Database();
    database.setConnection(descriptor);
    QueryDataSet table = new QueryDataSet();
    try {
      table.setStore(dataStore);
      table.setStoreName(query.getString(storeNameColumnString));
      // as DataStorePump.copyTable made the table
      table.setMetaDataUpdate(query.getBoolean(enableSaveColumnString) ? 31 : 0);
      table.setQuery(new QueryDescriptor(database, query.getString(queryColumnString), null, true,
                                         query.getInt(loadOptionColumnString)));
      if (save)
        table.saveChanges();
      else
        table.executeQuery();
    }
    finally {
      table.close();
      database.closeConnection();
    }
  }

  public void dataChanged(DataChangeEvent event) {
  }

  /**
   * Gives a new stored connection without an id the next free one, as the import wizard adds
   * connections without ids and the queries refer to them by id.
   */
  public void postRow(DataChangeEvent event) throws Exception {
    Variant value = new Variant();
    int ordinal = connectionsDataSet.getColumn(connectionIdColumnString).getOrdinal();
    connectionsDataSet.getVariant(ordinal, value);
    if (connectionsDataSet.isEditingNewRow() && value.isNull()) {
      int id = 1;
      for (int row = 0; row < connectionsDataSet.getRowCount(); row++) {
        connectionsDataSet.getVariant(ordinal, row, value);
        id = Math.max(id, value.getInt() + 1);
      }
      connectionsDataSet.setInt(connectionIdColumnString, id);
    }
  }

  /**
   * A caption index below 0 makes a hidden column. New strings are empty and new flags true.
   */
  private static Column column(String name, int caption, int dataType) throws DataSetException {
    Column column = new Column(name, caption < 0 ? null : Res.bundle.getString(caption), dataType);
    column.setHidden(caption < 0);
    column.setDefault(dataType == Variant.STRING ? "" : dataType == Variant.BOOLEAN ? "true" : null);
    return column;
  }

  private QueryDataModule() {
    try {
      connectionsDataSet.setColumns(new Column[] {
        column(connectionIdColumnString, -1, Variant.INT),
        column(urlColumnString, 173, Variant.STRING),
        column(usernameColumnString, 170, Variant.STRING),
        column(passwordColumnString, 171, Variant.STRING),
        column(driverColumnString, 172, Variant.STRING),
        column(propertiesColumnString, 160, Variant.STRING)});
      connectionsDataSet.setStoreName(DirectoryTreeControl.CONNECTIONS_TABLE);
      connectionsDataSet.addDataChangeListener(this);

      queriesDataSet.setColumns(new Column[] {
        column(storeNameColumnString, 175, Variant.STRING),
        column(queryColumnString, 161, Variant.STRING),
        column(loadOptionColumnString, 167, Variant.INT),
        column(connectionColumnString, 123, Variant.INT),
        column(enableRefreshColumnString, 168, Variant.BOOLEAN),
        column(enableSaveColumnString, 169, Variant.BOOLEAN)});
      queriesDataSet.setStoreName(DirectoryTreeControl.QUERIES_TABLE);

      importTablesDataSet.setColumns(new Column[] {
        column(tableNameColumnString, 166, Variant.STRING),
        column(storeNameColumnString, 175, Variant.STRING),
        column(sqlColumnString, 159, Variant.STRING),
        column(createIndexesColumnString, 176, Variant.BOOLEAN),
        column(enableRefreshColumnString, 177, Variant.BOOLEAN),
        column(enableSaveColumnString, 178, Variant.BOOLEAN),
        column(tableDescColumnString, -1, Variant.OBJECT)});
    }
    catch (DataSetException e) {
      e.printStackTrace();
    }
  }
}
