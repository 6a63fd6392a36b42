/*
 * Drives each right-pane viewer against a store built fresh for every test by
 * DataStoreExplorerTest.makeStore and opened in a DirectoryTreeControl. node() walks that tree by
 * label prefixes to reach the node a viewer is opened on. Settings go to a scratch user.home that
 * is set once for the class and restored at the end. The message dialog is replaced by one that
 * records each message in asked and answers YES, so tests can check which prompts closing a viewer
 * raised. Results are read only after DataStoreExplorerTest.flush().
 */
package com.borland.dbtools.dsx.viewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.borland.datastore.DataStore;
import com.borland.datastore.FileStream;
import com.borland.dbtools.common.PropertyManager;
import com.borland.dbtools.datastoreexplorer.DSEMessageDialog;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerController;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerTest;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeControl;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.LeafTreeNode;
import com.borland.dx.dataset.DataSet;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;

/**
 * The right-pane viewers (J33-J43), each opened on its node of the directory tree as
 * DataStoreExplorerController.refreshViewers opens it, headless.
 */
public class ViewersTest {
  /**
   * user.home as it was before the class ran; restoreHome puts it back.
   */
  static String savedHome;
  DataStore store;
  DirectoryTreeControl tree;
  /**
   * Messages shown through the replaced dialog, in order; a test that expects no prompt asserts
   * that this list is empty.
   */
  List<String> asked = new ArrayList<String>();
  @Rule
  public TestRule onEventThread = DataStoreExplorerTest.onEventThread();

  @BeforeClass
  public static void settingsInScratchHome() throws Exception {
    // Both properties are set before PropertyManager.initializeProperties, so that call already
    // sees the scratch home rather than the real one.
    System.setProperty("java.awt.headless", "true");
    savedHome = System.getProperty("user.home");
    System.setProperty("user.home", Files.createTempDirectory("dsx-home").toString());
    PropertyManager.initializeProperties();
  }

  @AfterClass
  public static void restoreHome() {
    System.setProperty("user.home", savedHome);
  }

  @Before
  public void setUp() throws Exception {
    // Each test gets its own temporary folder and store, so edits such as the renamed row or the
    // appended text line never carry into another test.
    File file = new File(Files.createTempDirectory("viewers").toFile(), "demo.jds");
    DataStoreExplorerTest.makeStore(file);
    // dseMessageDialog is static, so every setUp installs a new dialog bound to this test
    // instance's asked list; a dialog left over from an earlier instance would record into a list
    // no test reads.
    DataStoreExplorerController.dseMessageDialog = new DSEMessageDialog() {
      public int display(String title, String message, int type) {
        asked.add(message);
        return YES;
      }
    };
    // The store itself is not opened here; it is handed to the tree, and the tests then walk the
    // tree from it.
    store = new DataStore();
    store.setUserName("me");
    store.setFileName(file.getPath());
    tree = new DirectoryTreeControl();
    tree.setDataStore(store);
  }

  @After
  public void tearDown() throws Exception {
    // Pending work is flushed before the stores close; the temporary folders are left in place.
    DataStoreExplorerTest.flush();
    tree.closeAllDataStores();
  }

  /** The node reached from the store node through the given labels. */
  DirectoryTreeNode node(String... labels) {
    // Starts from the root's first child, which is taken to be the store node, and expands it all
    // so that children exist before the search. With no labels, the store node itself is returned
    // (storeInfo uses this).
    DirectoryTreeNode node = (DirectoryTreeNode) tree.getSelectedNode().getRoot().getChildAt(0);
    tree.expandAll(node);
    for (String label : labels) {
      DirectoryTreeNode next = null;
      // Matches by prefix and does not stop at the first hit, so when several children match, the
      // last one wins; for example "Tables" then "Parts" reaches the Parts node whatever follows
      // its label.
      for (int i = 0; i < node.getChildCount(); i++)
        if (node.getChildAt(i).toString().startsWith(label))
          next = (DirectoryTreeNode) node.getChildAt(i);
      // A missing label fails here with the label and its parent in the message, rather than
      // failing later on a null.
      assertNotNull(label + " under " + node, next);
      node = next;
    }
    return node;
  }

  /** The column's values, read once the grids bound to the rows have shown them. */
  static String[] names(DataSet rows, String column) throws Exception {
    DataStoreExplorerTest.flush();
    // goToRow moves the data set's cursor, so it is left on the last row once this returns;
    // columnsIndexOrderAndIndexProperties relies on this when it reads "ascending" from the only
    // row.
    String[] names = new String[rows.getRowCount()];
    for (int i = 0; i < names.length; i++) {
      rows.goToRow(i);
      names[i] = rows.getString(column);
    }
    return names;
  }

  static String read(DataStore store, String name) throws Exception {
    // Sizes the buffer from available() and fills it with a single read, then decodes the bytes as
    // UTF-8.
    FileStream stream = store.openFileStream(name);
    byte[] bytes = new byte[stream.available()];
    stream.read(bytes, 0, bytes.length);
    stream.close();
    return new String(bytes, "UTF-8");
  }

  // J33: the store's Info tab.
  @Test
  public void storeInfo() throws Exception {
    DataStoreStatViewer viewer = new DataStoreStatViewer();
    // Opened on the store node itself; the used-block count depends on the content, so it is only
    // required to be a positive integer.
    viewer.open(node(), store);
    assertEquals(store.getFileName(), viewer.fileNameField.getText());
    assertEquals("4 kilobytes", viewer.blockSizeValue.getText());
    assertEquals("Not installed", viewer.txModeValue.getText());
    assertEquals("Read-write", viewer.accessValue.getText());
    assertTrue(Integer.parseInt(viewer.usedValue.getText()) > 0);
  }

  // J34: a table's rows, edited; closing with the edit pending asks, and Yes keeps it.
  @Test
  public void tableRowsEditedAndKept() throws Exception {
    TableViewer viewer = new TableViewer();
    viewer.open(node("Tables", "Parts"), store);
    assertArrayEquals(new String[] {"bolt", "nut", "axle"}, names(viewer.dataSet, "Name"));
    // Row 1 is "nut" in insertion order; it is changed and then the viewer is closed while the
    // edit is still pending.
    viewer.dataSet.goToRow(1);
    viewer.dataSet.setString("Name", "nutty");
    viewer.close();
    DataStoreExplorerTest.flush();
    // Res here is this package's bundle; entry 2 must be the first and only message asked, and the
    // YES answer keeps the edit, as the reopened grid shows.
    assertEquals(Res.bundle.getString(2), asked.get(0));
    viewer.open(node("Tables", "Parts"), store);
    assertArrayEquals(new String[] {"bolt", "nutty", "axle"}, names(viewer.dataSet, "Name"));
    viewer.close();
  }

  // J35, J36, J37: a table's columns, its rows in index order, and the index's properties.
  @Test
  public void columnsIndexOrderAndIndexProperties() throws Exception {
    TablePropertiesViewer columns = new TablePropertiesViewer();
    columns.open(node("Tables", "Parts"), store);
    // The columns viewer has one row per column of Parts, so the names and types come out as two
    // parallel lists.
    assertArrayEquals(new String[] {"Id", "Name"}, names(columns.dataSet, "columnName"));
    assertArrayEquals(new String[] {"INT", "STRING"}, names(columns.dataSet, "dataType"));
    DirectoryTreeNode index = node("Tables", "Parts", "Indexes", "byName");
    IndexViewer order = new IndexViewer();
    assertTrue(order.isTypeSupported(index));
    order.open(index, store);
    // The byName index orders the rows by Name, giving axle, bolt, nut where the table's own order
    // is bolt, nut, axle.
    assertArrayEquals(new String[] {"axle", "bolt", "nut"}, names(order.dataSet, "Name"));
    order.close();
    IndexPropertiesViewer properties = new IndexPropertiesViewer();
    properties.open(index, store);
    assertEquals("byName", properties.indexNameValue.getText());
    assertEquals("Yes", properties.caseSensitiveValue.getText());
    assertEquals("No", properties.uniqueValue.getText());
    assertArrayEquals(new String[] {"Name"}, names(properties.dataSet, "columnName"));
    assertTrue(properties.dataSet.getBoolean("ascending"));
  }

  // J38: a table's change rows (<Inserted Rows>).
  @Test
  public void insertedRows() throws Exception {
    HiddenTableViewer viewer = new HiddenTableViewer();
    DirectoryTreeNode inserted = node("Tables", "Parts", "<Inserted Rows>");
    assertTrue(viewer.isTypeSupported(inserted));
    viewer.open(inserted, store);
    // All three rows the store was made with are listed under <Inserted Rows>, in insertion order.
    assertArrayEquals(new String[] {"bolt", "nut", "axle"}, names(viewer.rowView, "Name"));
    viewer.close();
  }

  // J39: a text file stream shown, edited and saved.
  @Test
  public void textStreamEditedAndSaved() throws Exception {
    TextViewer viewer = new TextViewer();
    viewer.open(node("Text Files", "notes.txt"), store);
    assertEquals("First line\nSecond line\n", viewer.textArea.getText());
    viewer.textArea.append("Third line\n");
    assertTrue(viewer.saveButton.isEnabled());
    // An ActionEvent whose source is saveButton stands for a click; the save happens before close,
    // so closing raises no prompt and asked stays empty.
    viewer.actionPerformed(new ActionEvent(viewer.saveButton, ActionEvent.ACTION_PERFORMED, ""));
    DataStoreExplorerTest.flush();
    viewer.close();
    assertTrue(asked.isEmpty());
    // The stream is read back from the store, not from the viewer, to show that the appended line
    // was written.
    assertEquals("First line\nSecond line\nThird line\n", read(store, "notes.txt"));
  }

  // J40: an image file stream.
  @Test
  public void imageStream() throws Exception {
    ImageViewer viewer = new ImageViewer();
    viewer.open(node("Images", "logo.gif"), store);
    DataStoreExplorerTest.flush();
    // The icon is read only after the flush; 64 is the width expected for logo.gif.
    assertEquals(64, viewer.imageLabel.getIcon().getIconWidth());
    viewer.close();
  }

  // J43: the fallbacks: a deleted stream, a stream type with no viewer, a viewer that is missing.
  @Test
  public void fallbackViewers() throws Exception {
    UnregisteredTypeViewer unregistered = new UnregisteredTypeViewer();
    LeafTreeNode data = (LeafTreeNode) node("data.bin");
    // data.bin's extension has no registered viewer, so the node offers only
    // UnregisteredTypeViewer, whose tab is named from the extension.
    assertArrayEquals(new String[] {UnregisteredTypeViewer.class.getName()}, data.getViewerList());
    unregistered.open(data, store);
    assertEquals("<*.bin>", unregistered.getTabName());
    store.deleteStream("data.bin");
    DataStoreExplorerTest.flush();
    // The node is looked up again after the delete, because node() expands the tree anew; the
    // deleted stream's node now offers only DeletedViewer.
    LeafTreeNode deleted = (LeafTreeNode) node("data.bin");
    assertArrayEquals(new String[] {DeletedViewer.class.getName()}, deleted.getViewerList());
    assertEquals(Res.bundle.getString(20), new DeletedViewer().getTabName());
    MissingViewer missing = new MissingViewer();
    // MissingViewer does not take the deleted node and falls back to the tab name "<unknown>".
    assertFalse(missing.isTypeSupported(deleted));
    assertEquals("<unknown>", missing.getTabName());
  }
}
