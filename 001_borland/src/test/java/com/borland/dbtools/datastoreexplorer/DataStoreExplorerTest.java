package com.borland.dbtools.datastoreexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.FileStream;
import com.borland.datastore.JDataStoreInfo;
import com.borland.datastore.StreamVerifier;
import com.borland.dbtools.common.DbVersion;
import com.borland.dbtools.common.PropertyManager;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JTextArea;
import javax.swing.tree.TreePath;

import org.junit.Assume;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The explorer's jobs J1-J16, J31, J32 and J44, headless: the tree, settings and store steps that
 * DataStoreExplorerController joins. Its frame and dialogs need a display, so each test drives the
 * part the menu handler rests on (named in the test); the window tests take the display.
 */
public class DataStoreExplorerTest extends ExplorerFixture {
  /** A store like the README's: two tables (one in a folder, one with a sort index) and three file streams. */
  public static void makeStore(File file) throws Exception {
    DataStore store = new DataStore();
    store.setFileName(file.getPath());
    store.setUserName("me");
    store.create();
    table(store, "Parts", new String[] {"bolt", "nut", "axle"});
    table(store, "sales/People", new String[] {"Ann", "Bob"});
    write(store, "notes.txt", "First line\nSecond line\n".getBytes("UTF-8"));
    ByteArrayOutputStream gif = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "gif", gif);
    write(store, "logo.gif", gif.toByteArray());
    write(store, "data.bin", new byte[] {1, 2, 3, 4});
    store.shutdown();
  }

  static void table(DataStore store, String name, String[] names) throws Exception {
    TableDataSet table = new TableDataSet();
    table.setColumns(new Column[] {new Column("Id", "Id", Variant.INT), new Column("Name", "Name", Variant.STRING)});
    table.setStore(store);
    table.setStoreName(name);
    table.open();
    for (int i = 0; i < names.length; i++) {
      table.insertRow(false);
      table.setInt("Id", i + 1);
      table.setString("Name", names[i]);
      table.post();
    }
    if (name.equals("Parts"))
      table.setSort(new SortDescriptor("byName", new String[] {"Name"}, null, null, 0));
    table.close();
  }

  static void write(DataStore store, String name, byte[] bytes) throws Exception {
    FileStream stream = store.createFileStream(name);
    stream.write(bytes, 0, bytes.length);
    stream.close();
  }

  /** Runs each test (with its set-up) on the event thread, where the explorer does its work. */
  public static TestRule onEventThread() {
    return new TestRule() {
      public Statement apply(final Statement test, Description description) {
        return new Statement() {
          public void evaluate() throws Throwable {
            final Throwable[] thrown = new Throwable[1];
            EventQueue.invokeAndWait(new Runnable() {
              public void run() {
                try {
                  test.evaluate();
                }
                catch (Throwable e) {
                  thrown[0] = e;
                }
              }
            });
            if (thrown[0] != null)
              throw thrown[0];
          }
        };
      }
    };
  }

  /** Runs the events queued so far, such as the tree updates a store's directory events queue. */
  public static void flush() {
    SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        loop.exit();
      }
    });
    loop.enter();
  }

  /** The node reached from the selected store node through the given labels. */
  DirectoryTreeNode node(String... labels) {
    DirectoryTreeNode node = (DirectoryTreeNode) ((DirectoryTreeNode) tree.model.getRoot()).getChildAt(0);
    tree.expandAll(node);
    for (String label : labels) {
      DirectoryTreeNode next = null;
      for (int i = 0; i < node.getChildCount(); i++)
        if (node.getChildAt(i).toString().equals(label))
          next = (DirectoryTreeNode) node.getChildAt(i);
      assertNotNull(label + " under " + node, next);
      node = next;
    }
    return node;
  }

  static boolean parse(String... args) throws Exception {
    for (String name : new String[] {"dataStorePath", "helpBase"})
      field(name).set(null, null);
    Method parse = DataStoreExplorer.class.getDeclaredMethod("parseArguments", String[].class);
    parse.setAccessible(true);
    return (Boolean) parse.invoke(null, (Object) args);
  }

  static Field field(String name) throws Exception {
    Field field = DataStoreExplorer.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  // J1, J2, J31: main's arguments (store path, -h help folder, -ui), then the store opened as
  // setDataStore does it (the frame needs a display).
  @Test
  public void startReadsArgumentsAndOpensTheStoreInTheTree() throws Exception {
    assertTrue(parse("demo.jds", "-h=help", "-ui=metal"));
    assertEquals("demo.jds", field("dataStorePath").get(null));
    assertEquals("help", field("helpBase").get(null));
    assertFalse(parse("-ui=none"));
    assertFalse(parse("a.jds", "b.jds"));
    assertFalse(parse("-?"));
    new DataStoreExplorerController();
    assertEquals("DataStoreExplorer", DataStoreExplorerController.lastUser);
    open("demo.jds");
    DirectoryTreeNode selected = tree.getSelectedNode();
    assertTrue(selected instanceof DataStoreTreeNode);
    assertEquals(new File(dir, "demo.jds").getAbsolutePath(), selected.toString());
  }

  // J3: the store createStore makes without a TxManager (the New dialog needs a display), shown
  // in the tree.
  @Test
  public void newStoreWithoutTxManagerOnly() throws Exception {
    DataStore store = new DataStore();
    store.setFileName(new File(dir, "new.jds").getPath());
    store.setBlockSize(4);
    store.setUserName("me");
    store.create();
    tree.setDataStore(store);
    assertEquals(store, tree.getSelectedNode().getDataStore());
    assertEquals(0, tree.getSelectedNode().getChildCount());
  }

  // J3, window: OK in the New dialog with the file name left empty shows its message and makes
  // nothing.
  @Test
  public void newStoreWantsAFileName() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    NewDataStoreDialog dialog = new NewDataStoreDialog(null, "New");
    dialog.validateAndClose();
    assertFalse(dialog.isValidResult());
    assertEquals(Res.bundle.getString(157), messages.get(0));
    dialog.dispose();
  }

  // J4: opening a store, a file that is not a store (its message, no node left), and the answers
  // to the engine's questions (response).
  @Test
  public void openStoreAndRefuseAFileThatIsNotAStore() throws Exception {
    FileOutputStream junk = new FileOutputStream(new File(dir, "junk.jds"));
    junk.write("not a store".getBytes());
    junk.close();
    try {
      open("junk.jds");
      fail("opened a file that is not a store");
    }
    catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("does not appear to be a valid DataStore file"));
    }
    assertEquals(0, tree.getOpenDataStoreCount());
    open("demo.jds");
    assertEquals(1, tree.getOpenDataStoreCount());
    DataStoreExplorerController controller = new DataStoreExplorerController();
    ResponseEvent inUse = new ResponseEvent(this, 5, "in use");
    controller.response(inUse);
    assertFalse(inUse.isOk());
    assertTrue(controller.storeCancelled);
    assertEquals(Res.bundle.getString(44), messages.get(0));
    ResponseEvent commitPending = new ResponseEvent(this, 12, "");
    controller.response(commitPending);
    assertTrue(commitPending.isOk());
  }

  // J5: the recent files the File menu lists (rebuildMruMenu reads them), newest first.
  @Test
  public void recentFilesNewestFirstAndKept() throws Exception {
    Registry settings = Registry.getRegistry();
    for (String name : settings.getMRUFiles())
      settings.removeMRUFile(name);
    settings.addMRUFile("a.jds");
    settings.addMRUFile("b.jds");
    settings.addMRUFile("a.jds");
    assertArrayEquals(new String[] {"a.jds", "b.jds"}, settings.getMRUFiles());
    settings.savePropertyFile("");
    settings.removeMRUFile("a.jds");
    assertArrayEquals(new String[] {"b.jds"}, settings.getMRUFiles());
    settings.loadPropertyFile();
    assertArrayEquals(new String[] {"a.jds", "b.jds"}, settings.getMRUFiles());
  }

  // J6, J7: Close and Close all (closeCurrentStore, closeAllStores).
  @Test
  public void closeOneStoreThenAll() throws Exception {
    makeStore(new File(dir, "second.jds"));
    DataStore demo = open("demo.jds");
    DataStore second = open("second.jds");
    tree.closeDataStore();
    assertFalse(second.isOpen());
    assertEquals(demo, tree.getSelectedNode().getDataStore());
    tree.closeAllDataStores();
    assertFalse(demo.isOpen());
    assertEquals(0, tree.getOpenDataStoreCount());
    assertTrue(tree.getSelectedNode() instanceof RootTreeNode);
  }

  // J9, J16: what Options sets and exitController saves comes back at the next start.
  @Test
  public void settingsSavedAtExitComeBack() throws Exception {
    Registry settings = Registry.getRegistry();
    settings.setString("lastUser", "alice");
    settings.setBoolean("openReadOnly", true);
    settings.setInt("lastBlockSize", 8);
    settings.savePropertyFile("");
    settings.setString("lastUser", "nobody");
    DataStoreExplorerController controller = new DataStoreExplorerController();
    assertEquals("alice", DataStoreExplorerController.lastUser);
    assertTrue(DataStoreExplorerController.openReadOnly);
    assertEquals(8, controller.lastBlockSize);
    DataStore store = open("demo.jds");
    assertTrue(store.isReadOnly());
    for (String key : new String[] {"lastUser", "openReadOnly", "lastBlockSize"})
      settings.properties.remove(key);
    DataStoreExplorerController.openReadOnly = false;
  }

  // J10: the tree (folders, groups, tables, index and change-row nodes, file streams) and the
  // directory row the status line reads for a leaf.
  @Test
  public void treeShowsFoldersGroupsAndTheStatusLineRow() throws Exception {
    open("demo.jds");
    assertEquals("byName: Name", node("Tables", "Parts", "Indexes").getChildAt(0).toString());
    assertNotNull(node("Tables", "Parts", "<Inserted Rows>"));
    assertNotNull(node("sales", "Tables", "People"));
    assertNotNull(node("Images", "logo.gif"));
    assertNotNull(node("data.bin"));
    LeafTreeNode notes = (LeafTreeNode) node("Text Files", "notes.txt");
    DataSetView view = new DataSetView();
    view.setStorageDataSet(notes.getDataStore().openDirectory());
    String[] columns = new String[] {"State", "DelTime", "StoreName", "Type", "Id"};
    DataRow find = new DataRow(view, columns);
    ReadRow.copyTo(columns, notes.getDirectoryRow(), columns, find);
    view.open();
    assertTrue(view.locate(find, 32));
    assertEquals(23, view.getLong("Length"));
    view.close();
  }

  // J10: a refresh leaves the node of a store the model no longer follows alone, and a new
  // collator puts the nodes already shown in its order, each once.
  @Test
  public void treeFollowsItsStoresAndItsCollator() throws Exception {
    DataStore store = open("demo.jds");
    DirectoryTreeNode storeNode = node();
    int count = storeNode.getChildCount();
    String first = storeNode.getChildAt(0).toString();
    String last = storeNode.getChildAt(count - 1).toString();
    final TreeNodeCollator order = tree.model.getCollator();
    tree.model.setCollator(new TreeNodeCollator() {
      public int compareTreeNodes(DirectoryTreeNode node0, DirectoryTreeNode node1) {
        return order.compareTreeNodes(node1, node0);
      }
    });
    assertEquals(count, storeNode.getChildCount());
    assertEquals(last, storeNode.getChildAt(0).toString());
    assertEquals(first, storeNode.getChildAt(count - 1).toString());
    tree.model.removeDataStoreNode(store);
    tree.updateTree();
    assertEquals(count, storeNode.getChildCount());
  }

  // J11: Expand all and Collapse all.
  @Test
  public void expandAndCollapseAll() throws Exception {
    open("demo.jds");
    DirectoryTreeNode index = node("Tables", "Parts", "Indexes");
    assertTrue(tree.tree.isExpanded(new TreePath(index.getPath())));
    DirectoryTreeNode store = (DirectoryTreeNode) index.getPath()[1];
    tree.collapseAll(store);
    assertFalse(tree.tree.isExpanded(new TreePath(index.getPath())));
    assertFalse(tree.tree.isExpanded(new TreePath(store.getPath())));
  }

  // J12, J13: Delete and Undelete (deleteSelected, undeleteSelected) of a file stream and an index.
  @Test
  public void deleteAndUndeleteStreams() throws Exception {
    DataStore store = open("demo.jds");
    LeafTreeNode index = (LeafTreeNode) node("Tables", "Parts", "Indexes").getChildAt(0);
    store.deleteStream(((LeafTreeNode) node("Text Files", "notes.txt")).getDataStoreName());
    store.dropIndexStream(index.getDirectoryRow());
    flush();
    LeafTreeNode notes = (LeafTreeNode) node("Text Files", "notes.txt");
    assertEquals(4, notes.getDataStoreState());
    assertEquals("com.borland.dbtools.dsx.viewers.DeletedViewer", notes.getViewerList()[0]);
    assertEquals(4, ((LeafTreeNode) node("Tables", "Parts", "Indexes").getChildAt(0)).getDataStoreState());
    store.undeleteStream(notes.getDirectoryRow());
    flush();
    assertEquals(1, ((LeafTreeNode) node("Text Files", "notes.txt")).getDataStoreState());
  }

  // J14: Rename (renameStore): to a new name, and to a name in use (refused with its message).
  @Test
  public void renameStreamAndRefuseANameInUse() throws Exception {
    DataStore store = open("demo.jds");
    try {
      store.renameStream("notes.txt", "data.bin");
      fail("renamed onto a stream in use");
    }
    catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("data.bin file or DataSet being added or renamed is not unique"));
    }
    store.renameStream("notes.txt", "docs/readme.txt");
    tree.refreshNode("docs/readme.txt", true);
    flush();
    assertEquals("readme.txt", tree.getSelectedNode().toString());
    assertNotNull(node("docs", "Text Files", "readme.txt"));
    assertTrue(store.fileExists("docs/readme.txt"));
    assertFalse(store.fileExists("notes.txt"));
  }

  // J14, J9, window: Rename with a text stream shown, and Exit with an image shown, close the
  // viewer once; a second close printed a NullPointerException.
  @Test
  public void renameAndExitCloseTheViewerOnce() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    DataStoreExplorer explorer = new DataStoreExplorer();
    explorer.setDataStore(new File(dir, "demo.jds").getPath());
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      explorer.mainWindow.treeControl.refreshNode("notes.txt", true);
      assertTrue(explorer.controller.renameStore("notes.txt", "readme.txt"));
      flush();
      explorer.mainWindow.treeControl.refreshNode("logo.gif", true);
      explorer.controller.exitController();
    }
    finally {
      System.setErr(err);
    }
    assertEquals("", printed.toString());
  }

  // J15: the verifier log's text (VerifyThread writes StreamVerifier's report into the log dialog).
  @Test
  public void verifierLogShowsTheReport() throws Exception {
    DataStore store = open("demo.jds");
    JTextArea log = new JTextArea();
    assertEquals(0, StreamVerifier.verify(store, new TextAreaPrintStream(log, 12000), 6, Integer.MAX_VALUE));
    assertTrue(log.getText(), log.getText().contains("notes.txt"));
  }

  // J32, window: the About box's licence text and version table.
  @Test
  public void aboutBoxInformation() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    AboutDialog about = new AboutDialog(null);
    assertEquals(Res.bundle.format(222, new Object[] {JDataStoreInfo.getLicenseDescription()}),
                 about.licenseTextArea.getText());
    assertTrue(about.licenseTextArea.getText().contains("Unlicensed"));
    assertEquals(2, about.table.getColumnCount());
    assertEquals(DbVersion.getImplementationVersions().length, about.table.getRowCount());
    about.dispose();
  }

  // J44, J43: viewer lists and groups named in the settings file; an unknown viewer class falls
  // back to MissingViewer.
  @Test
  public void settingsFileNamesViewersAndGroups() throws Exception {
    FileOutputStream file = new FileOutputStream(PropertyManager.getSettingsUrl("dataStoreExplorer.properties"));
    file.write(("usr.BIN.viewer.count=2\nusr.BIN.viewer.0=com.borland.dbtools.dsx.viewers.TextViewer\n"
        + "usr.BIN.viewer.1=com.example.NoSuchViewer\nusr.BIN.group.label=Binaries\nusr.BIN.group.visible=true\n").getBytes());
    file.close();
    tree = new DirectoryTreeControl();
    try {
      open("demo.jds");
      DirectoryTreeNode data = node("Binaries", "data.bin");
      assertArrayEquals(new String[] {"com.borland.dbtools.dsx.viewers.TextViewer", "com.example.NoSuchViewer"},
                        data.getViewerList());
      ViewerRegistry viewers = new ViewerRegistry();
      assertEquals("com.borland.dbtools.dsx.viewers.MissingViewer", viewers.getViewer("com.example.NoSuchViewer").getClass().getName());
      assertSame(viewers.getViewer("com.example.NoSuchViewer"), viewers.getViewer("com.example.NoSuchViewer"));
    }
    finally {
      Registry.getRegistry().properties.remove("usr.BIN.group.visible");
      Registry.getRegistry().properties.remove("usr.BIN.viewer.count");
    }
    assertNull(Registry.getRegistry().getString("usr.BIN.viewer.count", null));
  }

  // J3, window: the New dialog starts on the last block size, and OK keeps it.
  @Test
  public void newStoreDialogKeepsTheLastBlockSize() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    NewDataStoreDialog dialog = new NewDataStoreDialog(null, "New");
    dialog.setFileName(new File(dir, "eight.jds").getPath());
    dialog.setBlockSize(8);
    dialog.validateAndClose();
    assertTrue(dialog.isValidResult());
    assertEquals(8, dialog.getBlockSize());
    dialog.dispose();
  }
}
