package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dbtools.common.PropertyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TestRule;

/**
 * What the explorer's tests share: the settings in a scratch home, a store like the README's
 * (DataStoreExplorerTest.makeStore) in a scratch folder, the explorer's tree, and its message
 * dialog, which keeps each message and answers reply. Each test runs on the event thread, with
 * the display when there is one (the window tests need it and are skipped without one).
 */
public abstract class ExplorerFixture {
  static String savedHome;
  static File home;
  File dir;
  DirectoryTreeControl tree;
  List<String> messages = new ArrayList<String>();
  int reply = DSEMessageDialog.NO;
  @Rule
  public TestRule onEventThread = DataStoreExplorerTest.onEventThread();

  @BeforeClass
  public static void settingsInScratchHome() throws Exception {
    savedHome = System.getProperty("user.home");
    home = Files.createTempDirectory("dsx-home").toFile();
    System.setProperty("user.home", home.getPath());
    PropertyManager.initializeProperties();
  }

  @AfterClass
  public static void restoreHome() {
    System.setProperty("user.home", savedHome);
  }

  @Before
  public void setUp() throws Exception {
    dir = Files.createTempDirectory("dsx").toFile();
    DataStoreExplorerTest.makeStore(new File(dir, "demo.jds"));
    DataStoreExplorerController.dseMessageDialog = new DSEMessageDialog() {
      public int display(String title, String message, int type) {
        messages.add(message);
        return reply;
      }
    };
    tree = new DirectoryTreeControl();
  }

  @After
  public void tearDown() throws Exception {
    DataStoreExplorerTest.flush();
    tree.closeAllDataStores();
    new File(PropertyManager.getSettingsUrl("dataStoreExplorer.properties")).delete();
  }

  /** Opens the store as DataStoreExplorer.setDataStore and DataStoreExplorerController.openFile do. */
  DataStore open(String name) throws Exception {
    DataStore store = new DataStore();
    store.setReadOnly(DataStoreExplorerController.openReadOnly);
    store.setUserName(DataStoreExplorerController.lastUser);
    store.setFileName(new File(dir, name).getAbsolutePath());
    tree.setDataStore(store);
    return store;
  }
}
