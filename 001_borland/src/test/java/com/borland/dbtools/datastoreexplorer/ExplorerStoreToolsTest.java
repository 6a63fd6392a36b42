package com.borland.dbtools.datastoreexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.DataStore;
import com.borland.datastore.JDataStoreInfo;
import com.borland.datastore.StreamVerifier;
import com.borland.datastore.TxManager;
import com.borland.datastore.info.InfoStore;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.junit.Assume;
import org.junit.Test;

/**
 * File|License Manager... (J8), the TxManager menu (J17-J19) and Tools|Verify, Delete, Upgrade,
 * Pack and Copy DataStore (J26-J30), headless: the steps DataStoreExplorerController's handlers
 * and their dialogs (which need a display) take, on stores opened in the explorer's tree; the
 * window test takes the display.
 */
public class ExplorerStoreToolsTest extends ExplorerFixture {
  {
    reply = DSEMessageDialog.YES;
  }

  static int rows(DataStore store, String table) throws Exception {
    TableDataSet data = new TableDataSet();
    data.setStore(store);
    data.setStoreName(table);
    data.open();
    int count = data.getRowCount();
    data.close();
    return count;
  }

  // J8: OK in the License Manager writes name and company to the licence file the engine reads
  // (InfoDialog.saveChanges, then JDataStoreInfo.init); no key is accepted, so the store stays
  // unlicensed and its name is not reported as licensed.
  @Test
  public void licenceFileKeepsTheNameButNoKeyIsAccepted() throws Exception {
    File file = new File(home, ".jdatastore/" + JDataStoreInfo.licenseFileName);
    InfoStore store = new InfoStore();
    store.setFile(file);
    store.setValue("Name", "Ann Example");
    store.setValue("Company", "Acme");
    store.write();
    JDataStoreInfo.init();
    assertFalse(JDataStoreInfo.isLicensed(false));
    assertEquals("", JDataStoreInfo.getLicensedName());
    InfoStore reread = new InfoStore();
    reread.setFile(file);
    reread.read();
    assertEquals("Ann Example", reread.getValue("Name"));
    assertEquals("Acme", reread.getValue("Company"));
  }

  // J17-J19: Install, Modify and Enabled shut the store down, give it the TxManager the dialog or
  // the check mark set and reopen it (editTxManager, toggleTxManager): the licence refuses the
  // reopen, and the store file, its bytes and time, are as the shutdown left them, with no logs.
  @Test
  public void txManagerEndsInTheLicenceMessageWithTheStoreUnchanged() throws Exception {
    DataStore store = open("demo.jds");
    File file = new File(dir, "demo.jds");
    store.shutdown();
    byte[] bytes = Files.readAllBytes(file.toPath());
    long modified = file.lastModified();
    TxManager manager = new TxManager();
    manager.setMaxOpenLogs(4);
    manager.setSoftCommit(true);
    manager.setEnabled(true);
    store.setTxManager(manager);
    store.shutdown();
    tree.closeDataStore();
    try {
      tree.setDataStore(store);
      fail("made a store transactional without a licence");
    }
    catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("not licensed for Transactional use"));
    }
    assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    assertEquals(modified, file.lastModified());
    assertArrayEquals(new String[] {"demo.jds"}, dir.list());
    assertNull(open("demo.jds").getTxManager());
  }

  // J17, window: after OK in Install's dialog and the licence message (closed), the store has left
  // the tree and the TxManager menu is as the selection sets it: Modify and Enabled off, unticked.
  @Test
  public void refusedInstallLeavesTheMenuToTheSelection() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    DataStoreExplorer explorer = new DataStoreExplorer();
    explorer.setDataStore(new File(dir, "demo.jds").getPath());
    Timer ok = new Timer(100, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (Window window : Window.getWindows())
          if (window instanceof TxManagerPropertiesDialog && window.isShowing())
            ((TxManagerPropertiesDialog) window).okButton.doClick();
          else if (window instanceof JDialog && window.isShowing())
            window.dispose();
      }
    });
    ok.start();
    explorer.controller.enableTxManager();
    ok.stop();
    assertEquals(0, explorer.mainWindow.treeControl.getOpenDataStoreCount());
    assertFalse(explorer.mainWindow.modifyTxManagerItem.isEnabled());
    assertFalse(explorer.mainWindow.txManagerEnabledItem.isEnabled());
    assertFalse(explorer.mainWindow.txManagerEnabledItem.isSelected());
    explorer.mainWindow.dispose();
  }

  // J26: a store left marked open is offered for verification when opened (response code 5, then
  // message 43), and the verifier's report goes to the log.
  @Test
  public void storeNotClosedIsOfferedForVerifyAndVerifies() throws Exception {
    DataStore store = open("demo.jds");
    Files.copy(new File(dir, "demo.jds").toPath(), new File(dir, "crashed.jds").toPath());
    tree.closeDataStore();
    DataStoreExplorerController controller = new DataStoreExplorerController();
    store = new DataStore();
    store.setFileName(new File(dir, "crashed.jds").getAbsolutePath());
    store.addResponseListener(controller);
    tree.setDataStore(store);
    assertTrue(controller.storeOpened);
    assertEquals(Res.bundle.getString(44), messages.get(0));
    JTextArea log = new JTextArea();
    assertEquals(0, StreamVerifier.verify(store, new TextAreaPrintStream(log, controller.verifierLogSize), 6,
                                          Integer.MAX_VALUE));
    assertTrue(log.getText(), log.getText().contains("sales/People"));
  }

  // J27: Delete DataStore (removeStore) takes the store's files, closes it and deletes them;
  // other stores and backups beside it stay.
  @Test
  public void deleteStoreRemovesOnlyItsFiles() throws Exception {
    DataStoreExplorerTest.makeStore(new File(dir, "Backup1_of_demo.jds"));
    DataStore store = open("demo.jds");
    File[] files = UpgradePackDataStore.getDataStoreFiles(store);
    assertArrayEquals(new File[] {new File(dir, "demo.jds")}, files);
    tree.closeDataStore();
    for (File file : files)
      assertTrue(file.delete());
    assertArrayEquals(new String[] {"Backup1_of_demo.jds"}, dir.list());
  }

  // J28, J29: Pack leaves the old file as a backup and a new store with the live streams only;
  // Upgrade does the same to a store of major version 3 (a copy given that version in its header,
  // bytes 15..18 as DataStore documents them), which then no longer needs it.
  @Test
  public void packAndUpgradeKeepTheStreamsAndLeaveABackup() throws Exception {
    DataStore store = open("demo.jds");
    store.deleteStream("notes.txt");
    DataStoreExplorerTest.flush();
    assertTrue(new UpgradePackDataStore(null, store).pack());
    assertEquals(Res.bundle.format(206, new File(dir, "Backup1_of_demo.jds").getAbsolutePath()), messages.get(0));
    tree.closeDataStore();
    store = open("demo.jds");
    assertFalse(store.fileExists("notes.txt"));
    assertEquals(3, rows(store, "Parts"));
    assertEquals(0, StreamVerifier.verify(store, System.out, 0, 10));
    tree.closeDataStore();

    DataStoreExplorerTest.makeStore(new File(dir, "old.jds"));
    RandomAccessFile header = new RandomAccessFile(new File(dir, "old.jds"), "rw");
    header.seek(16);
    header.write(3);
    header.close();
    DataStoreExplorerController controller = new DataStoreExplorerController();
    store = open("old.jds");
    assertTrue(controller.needsUpgrade(store));
    assertTrue(new UpgradePackDataStore(null, store).upgrade());
    tree.closeDataStore();
    store = open("old.jds");
    assertFalse(controller.needsUpgrade(store));
    assertEquals(2, rows(store, "sales/People"));
    assertTrue(new File(dir, "Backup1_of_old.jds").exists());
  }

  // J30: Copy DataStore (CopyStreamsDialog.onOk) into an existing store; copying onto its streams
  // again is refused with the engine's message unless Overwrite (1) is set.
  @Test
  public void copyStreamsAndRefuseAnExistingStreamWithoutOverwrite() throws Exception {
    DataStore target = new DataStore();
    target.setFileName(new File(dir, "copy.jds").getPath());
    target.setUserName("me");
    target.create();
    target.shutdown();
    DataStore store = open("demo.jds");
    store.copyStreams("", "", target, "", 0, System.out);
    target.close();
    try {
      store.copyStreams("", "", target, "", 0, System.out);
      fail("copied onto existing streams without Overwrite");
    }
    catch (DataSetException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("Parts because a table stream with the same name exists"));
    }
    finally {
      target.close();
    }
    store.copyStreams("", "", target, "", 1, System.out);
    assertEquals(3, rows(target, "Parts"));
    assertTrue(target.fileExists("notes.txt"));
    target.close();
  }
}
