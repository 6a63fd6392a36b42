/*
 * Exercises three explorer jobs headless against demo.jds opened in the explorer's tree: importing
 * delimited text with its .schema into a table, copying an OS file into a file stream, and running
 * SQL on a read-only connection. Each test opens the store with open(boolean), writes its inputs
 * into the scratch folder with write, and repeats the controller's post-dialog steps. Results are
 * checked through rows, which flattens a data set into one string. The SQL test builds a Database
 * on the store's dslocal URL and drives a SqlBean through the text area, Execute button and
 * JdbTable that find locates in it.
 */
package com.borland.dbtools.datastoreexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.FileStream;
import com.borland.dbswing.JdbTable;
import com.borland.dbtools.jdbcx.sqlpanel.SqlBean;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TextDataFile;
import com.borland.dx.dataset.Variant;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * Tools|Import|Text into Table... (J21), Tools|Import|File... (J22) and Tools|SQL... (J23),
 * headless: the steps DataStoreExplorerController.importSchemaFile, importFile and openQueryDialog
 * take after their dialogs (which need a display), on a store opened in the explorer's tree.
 */
public class ExplorerImportFilesAndSqlTest extends ExplorerFixture {
  /**
   * Unlike the fixture's open(String), the caller picks read-only mode and the user is always
   * "me", so it does not depend on the controller's static settings.
   */
  DataStore open(boolean readOnly) throws Exception {
    DataStore store = new DataStore();
    store.setReadOnly(readOnly);
    store.setUserName("me");
    store.setFileName(new File(dir, "demo.jds").getAbsolutePath());
    tree.setDataStore(store);
    return store;
  }

  /**
   * Text is written as UTF-8 into the scratch folder, and Files.write replaces any file of the
   * same name, which the replacement tests rely on.
   */
  File write(String name, String text) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file;
  }

  /** importSchemaFile's steps after its dialog and overwrite question. */
  void importText(DataStoreConnection store, String file, String name) throws Exception {
    // An existing stream or table of that name is closed and then deleted, so importing onto the
    // same name replaces it instead of adding to it.
    if (store.fileExists(name) || store.tableExists(name)) {
      store.closeStream(name);
      store.deleteStream(name);
    }
    TextDataFile df = new TextDataFile();
    TableDataSet ds = new TableDataSet();
    df.setFileName(file);
    ds.setDataFile(df);
    ds.setStore(store);
    ds.setStoreName(name);
    // The import happens in open(); a text file with no matching .schema throws DataSetException
    // here, before the tree is refreshed.
    ds.open();
    ds.close();
    // refreshNode with true selects the new node, and flush comes before any caller reads the
    // tree's selection.
    tree.refreshNode(name, true);
    DataStoreExplorerTest.flush();
  }

  String rows(DataSet ds) throws Exception {
    StringBuilder rows = new StringBuilder();
    Variant value = new Variant();
    // Columns are joined by single spaces and each row ends with ';', so a row with a null third
    // column gives "3 Cy null;".
    for (ds.first(); ds.inBounds(); ds.next()) {
      for (int i = 0; i < ds.getColumnCount(); i++) {
        ds.getVariant(i, value);
        rows.append(i == 0 ? "" : " ").append(value);
      }
      rows.append(';');
    }
    return rows.toString();
  }

  // J21: text with its .schema into a table, shown in the tree; importing again onto the name
  // replaces the table; a text file without a schema is refused.
  @Test
  public void importTextIntoTable() throws Exception {
    DataStore store = open(false);
    // The quoted "Bob, Jr." stays one field despite its comma, and Cy's empty Born field is read
    // back as null.
    File text = write("people.txt", "Id,Name,Born\n1,Ann,1990-04-01\n2,\"Bob, Jr.\",1985-12-24\n3,Cy,\n");
    write("people.schema", "# people.txt\nskip=1\nId INT\nName STRING 30\nBorn DATE\n");
    importText(store, text.getPath(), "People");
    assertEquals("People", tree.getSelectedNode().toString());
    TableDataSet table = new TableDataSet();
    table.setStore(store);
    table.setStoreName("People");
    table.open();
    assertEquals("1 Ann 1990-04-01;2 Bob, Jr. 1985-12-24;3 Cy null;", rows(table));
    table.close();

    // Only row 4 is left after the second import, which shows the old table was replaced rather
    // than appended to; the same TableDataSet is reopened on the new contents.
    write("people.txt", "Id,Name,Born\n4,Di,2001-01-31\n");
    importText(store, text.getPath(), "People");
    table.open();
    assertEquals("4 Di 2001-01-31;", rows(table));
    table.close();

    File bare = write("bare.txt", "1,x\n");
    try {
      importText(store, bare.getPath(), "Bare");
      fail("imported text without a schema");
    }
    catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("bare.schema is missing"));
    }
    // The failed import must not leave a table behind.
    assertFalse(store.tableExists("Bare"));
  }

  // J22: an OS file (larger than importFile's 16 KB buffer) becomes a file stream with the same
  // bytes, shown in the tree; a second import replaces it.
  @Test
  public void importFileAsFileStream() throws Exception {
    DataStore store = open(false);
    // 40000 bytes are more than two 16384-byte buffers, so the copy loop writes several chunks;
    // the fixed seed 7 makes the data the same on every run.
    byte[] bytes = new byte[40000];
    new Random(7).nextBytes(bytes);
    File file = new File(dir, "photo.gif");
    Files.write(file.toPath(), bytes);
    for (int round = 0; round < 2; round++) {
      // Each round closes and deletes the stream before creating it, so the second round replaces
      // the first.
      store.closeStream("pics/photo.gif");
      store.deleteStream("pics/photo.gif");
      FileStream stream = store.createFileStream("pics/photo.gif");
      FileInputStream fis = new FileInputStream(file);
      byte[] buffer = new byte[16384];
      int size = 0;
      while ( (size = fis.read(buffer)) != -1) {
        stream.write(buffer, 0, size);
      }
      fis.close();
      stream.close();
      tree.refreshNode("pics/photo.gif", true);
      DataStoreExplorerTest.flush();
    }
    assertEquals("photo.gif", tree.getSelectedNode().toString());
    FileStream in = store.openFileStream("pics/photo.gif");
    // The buffer is one byte longer than the data, so any extra byte in the stream would make n
    // exceed bytes.length and fail the length check.
    byte[] back = new byte[bytes.length + 1];
    int n = 0;
    for (int r; (r = in.read(back, n, back.length - n)) > 0; )
      n += r;
    in.close();
    assertEquals(bytes.length, n);
    assertArrayEquals(bytes, java.util.Arrays.copyOf(back, n));
  }

  /**
   * The search is depth-first, and the first match wins. A non-null text is compared only after a
   * cast to AbstractButton, so text must be null for every other type.
   */
  static Component find(Container parent, Class<?> type, String text) {
    for (Component child : parent.getComponents()) {
      if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
        return child;
      if (child instanceof Container) {
        Component found = find((Container) child, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  // J23: on a store without a TxManager (reopened read-only) the SQL dialog's connection is
  // read-only: its SQL panel shows a SELECT's rows, an UPDATE is refused; closing the connection
  // after the dialog clears the panel's results.
  @Test
  public void sqlDialogConnectionIsReadOnly() throws Exception {
    DataStore dataStore = open(true);
    // A store reopened read-only has no TxManager, which is the case this test covers.
    assertNull(dataStore.getTxManager());
    Properties p = new Properties();
    // The "readonly" property travels with the connection descriptor to the DataStore JDBC driver.
    p.put("readonly", "true");
    Database database = new Database();
    database.setConnection(new ConnectionDescriptor("jdbc:borland:dslocal:" + dataStore.getFileName(), "me", "", false,
                                                    "com.borland.datastore.jdbc.DataStoreDriver", p));
    database.openConnection();
    SqlBean sqlPanel = new SqlBean();
    sqlPanel.setDatabase(database);
    JTextArea statement = (JTextArea) find(sqlPanel, JTextArea.class, null);
    AbstractButton execute = (AbstractButton) find(sqlPanel, AbstractButton.class, "Execute");
    JdbTable table = (JdbTable) find(sqlPanel, JdbTable.class, null);

    statement.setText("SELECT \"Id\", \"Name\" FROM \"Parts\" ORDER BY \"Id\"");
    execute.doClick();
    // Clicking Execute fills the panel's JdbTable, whose data set rows reads.
    assertEquals("1 bolt;2 nut;3 axle;", rows(table.getDataSet()));

    try {
      database.executeStatement("UPDATE \"Parts\" SET \"Name\" = 'pin' WHERE \"Id\" = 1");
      fail("changed data on the read-only connection");
    }
    catch (DataSetException expected) {
      // The refused UPDATE must fail with a message naming readOnly, and a following SELECT shows
      // the value is unchanged.
      assertTrue(expected.getMessage(), expected.getMessage().contains("readOnly"));
    }
    statement.setText("SELECT \"Name\" FROM \"Parts\" WHERE \"Id\" = 1");
    execute.doClick();
    assertEquals("bolt", table.getDataSet().getString(0));

    // Closing the connection after the dialog must also clear the data set shown in the panel's
    // table.
    database.closeConnection();
    assertFalse(database.isOpen());
    assertNull(table.getDataSet());
  }
}
