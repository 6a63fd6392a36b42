package com.borland.dbtools.datastoreexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.sql.dataset.Database;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The explorer's JDBC import jobs J20, J24, J25, J41 and J42 on an in-memory H2 database: the
 * steps beneath the pump wizard (Tools|Import|Tables...), Tools|Refresh DataStore, Tools|Save
 * DataStore changes and the Queries and Connections tabs, as QueryDataModule and DataStorePump
 * do them.
 */
public class ExplorerImportTest {
  static final String URL = "jdbc:h2:mem:import;DB_CLOSE_DELAY=-1";
  @Rule
  public TestRule onEventThread = DataStoreExplorerTest.onEventThread();
  Connection source;
  DataStore store;
  QueryDataModule module = QueryDataModule.getDataModule();

  @Before
  public void setUp() throws Exception {
    source = DriverManager.getConnection(URL, "sa", "secret");
    source.createStatement().execute("DROP ALL OBJECTS; CREATE TABLE PARTS(ID INT PRIMARY KEY, NAME VARCHAR(20));"
      + " CREATE INDEX PARTS_NAME ON PARTS(NAME); INSERT INTO PARTS VALUES (1, 'bolt'), (2, 'nut'), (3, 'axle')");
    File file = new File(Files.createTempDirectory("dsx-import").toFile(), "demo.jds");
    DataStoreExplorerTest.makeStore(file);
    store = new DataStore();
    store.setUserName("me");
    store.setFileName(file.getPath());
    store.open();
    module.setDataStore(store);
  }

  @After
  public void tearDown() throws Exception {
    module.close();
    store.shutdown();
    source.close();
  }

  /** Adds a stored connection as the wizard's New... does and imports PARTS into imported/PARTS. */
  void importParts() throws Exception {
    TableDataSet connections = module.getConnectionsDataSet();
    connections.open();
    connections.insertRow(false);
    connections.setString(QueryDataModule.driverColumnString, "org.h2.Driver");
    connections.setString(QueryDataModule.urlColumnString, URL);
    connections.setString(QueryDataModule.passwordColumnString, "secret");
    connections.setString(QueryDataModule.propertiesColumnString, "");
    connections.setString(QueryDataModule.usernameColumnString, "sa");
    connections.post();
    connections.close();

    Database database = new Database();
    database.setConnection(new DataStoreConnectionDescriptor(null, URL, "sa", "secret", "org.h2.Driver", null));
    database.openConnection();
    DataStorePump pump = new DataStorePump();
    pump.setDataStore(store);
    pump.setDatabase(database);
    for (TableDesc table : pump.getTables())
      if (table.getTable().equals("PARTS"))
        pump.copyTable("imported/PARTS", pump.getSelectForTable(table), table, true, true, true);
    database.closeConnection();
  }

  /** The values of a store table in the order of its last index (imported/PARTS: by NAME). */
  List<String> rows(String storeName, String column) throws Exception {
    TableDataSet table = new TableDataSet();
    table.setStore(store);
    table.setStoreName(storeName);
    table.open();
    List<String> values = new ArrayList<String>();
    for (table.first(); table.inBounds(); table.next())
      values.add(table.getString(column));
    table.close();
    return values;
  }

  List<String> sourceRows() throws Exception {
    ResultSet result = source.createStatement().executeQuery("SELECT NAME FROM PARTS ORDER BY ID");
    List<String> values = new ArrayList<String>();
    while (result.next())
      values.add(result.getString(1));
    return values;
  }

  /** J20: the chosen table is copied with its rows and indexes, and its query is stored. */
  @Test
  public void importCopiesTableIndexesAndStoresItsQuery() throws Exception {
    importParts();
    assertEquals("[axle, bolt, nut]", rows("imported/PARTS", "NAME").toString());
    StorageDataSet directory = store.openDirectory();
    int indexes = 0;
    for (directory.first(); directory.inBounds(); directory.next())
      if (directory.getString("StoreName").equals("imported/PARTS") && directory.getShort("Type") == -16377)
        indexes++;
    store.closeDirectory();
    assertEquals(2, indexes);
    assertEquals("[imported/PARTS]", rows("/SYS/QUERIES", QueryDataModule.storeNameColumnString).toString());
    assertEquals("[1]", rows("/SYS/QUERIES", QueryDataModule.connectionColumnString).toString());
    assertEquals("[1]", rows("/SYS/CONNECTIONS", QueryDataModule.connectionIdColumnString).toString());
  }

  /** J20: a chosen connection the database refuses (wrong password) fails with its message, which page 1 shows. */
  @Test
  public void refusedConnectionSaysWhy() throws Exception {
    Database database = new Database();
    database.setConnection(new DataStoreConnectionDescriptor(null, URL, "sa", "wrong", "org.h2.Driver", null));
    try {
      database.openConnection();
      fail("a wrong password connected");
    }
    catch (DataSetException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Wrong user name or password"));
    }
  }

  /** J24: Refresh DataStore runs the stored query again and brings the source's new rows. */
  @Test
  public void refreshAllBringsNewRows() throws Exception {
    importParts();
    source.createStatement().execute("INSERT INTO PARTS VALUES (4, 'gear')");
    module.refreshAllQueries();
    assertEquals("[axle, bolt, gear, nut]", rows("imported/PARTS", "NAME").toString());
  }

  /** J25: Save DataStore changes writes back a row changed in the table, open as a viewer keeps it. */
  @Test
  public void resolveAllSavesChangedRow() throws Exception {
    importParts();
    TableDataSet table = new TableDataSet();
    table.setStore(store);
    table.setStoreName("imported/PARTS");
    table.open(); // on axle, the first by NAME
    table.setString("NAME", "screw");
    table.post();
    module.resolveAllQueries();
    table.close();
    assertEquals("[bolt, nut, screw]", sourceRows().toString());
  }

  /** J41: the Queries tab's Save Table Changes saves one table's deleted row. */
  @Test
  public void resolveQuerySavesOneTable() throws Exception {
    importParts();
    TableDataSet table = new TableDataSet();
    table.setStore(store);
    table.setStoreName("imported/PARTS");
    table.open();
    table.last(); // nut
    table.deleteRow();
    table.close();
    module.resolveQuery("imported/PARTS");
    assertEquals("[bolt, axle]", sourceRows().toString());
  }

  /** J42: the Connections tab's Refresh Connection Queries re-runs the queries of one connection. */
  @Test
  public void refreshConnectionQueriesRerunsItsTables() throws Exception {
    importParts();
    source.createStatement().execute("DELETE FROM PARTS WHERE ID = 2");
    module.refreshConnectionQueries(1);
    assertEquals("[axle, bolt]", rows("imported/PARTS", "NAME").toString());
  }
}
