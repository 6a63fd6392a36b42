/*
 * Drives the explorer window for DataStore files: it listens to the frame's menus, toolbar
 * buttons, tree selection, mouse and window events and turns each into a store operation such as
 * open, create, import, delete, upgrade, pack or a transaction-manager change. The tree control
 * owns the open stores. This controller keeps the tabbed viewers in step with the selected node
 * through clearViewers and refreshViewers, which share savedTabIndex and previousViewers so the
 * chosen tab can be restored. attachWindow must run before most methods, because it sets window
 * and the static message dialog that displayMessage uses. Settings load in the constructor and are
 * written back by exitController, which also unhooks every listener.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.DesignerHelp;
import com.borland.datastore.FileStream;
import com.borland.datastore.JDataStoreInfo;
import com.borland.datastore.TxException;
import com.borland.datastore.TxManager;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.DBUtilities;
import com.borland.dbtools.common.Help;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.ResponseListener;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TextDataFile;
import com.borland.dx.dataset.Variant;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * DataStoreExplorer -- a control for a DataStore
 *
 */
public class DataStoreExplorerController
    implements ItemListener, MouseListener, ResponseListener, TreeSelectionListener, WindowListener, ActionListener {
  /**
   * Popup-menu items built in the constructor. They do not belong to the frame, so detachListeners
   * leaves them alone and exitController detaches them separately.
   */
  JMenuItem undeleteMenuItem;
  JMenuItem deleteMenuItem;
  JMenuItem collapseAllMenuItem;
  JMenuItem expandAllMenuItem;
  /**
   * Shared by every controller in the JVM. attachWindow replaces it with a dialog owned by the
   * attached frame, and displayMessage needs it to be set first.
   */
  public static DSEMessageDialog dseMessageDialog = null;

  QueryDataModule queryModule;

  ExceptionMessageListener dialog;
  LogDialog logDialog;

  /**
   * When true, exitController ends the JVM after teardown. It is set through setShutDownOnExit.
   */
  boolean shutDownOnExit;
  /**
   * Set by response when code 5 is answered No, so that openStore skips showing the exception that
   * follows. openStore clears it again.
   */
  boolean storeCancelled;
  /**
   * Reset by openStore before it hands the store to the tree, and set by response when code 5 is
   * answered Yes. openStore then offers a verify run.
   */
  boolean storeOpened;
  /**
   * Saved under verifierLogSize on exit. When the setting is absent, the constructor's default is
   * 12000.
   */
  int verifierLogSize;

  // saved settings
  String lastQuery;
  /**
   * Static, like openReadOnly and lastOpened, so every controller in the JVM shares these values.
   * Each new instance reloads them from settings.
   */
  static String lastUser;
  int lastConnection;
  static boolean openReadOnly;
  String lastURL;
  String lastImportedStoreName;
  String lastImportedFile;
  int lastBlockSize;
  static String lastOpened;

  Registry settings;
  ViewerRegistry viewerRegistry;
  /**
   * Tab index recorded by clearViewers, where -1 means none. refreshViewers reselects it only if
   * the same viewer instances come back in the same order.
   */
  int savedTabIndex;
  /**
   * The viewer table as it stood when clearViewers last ran. refreshViewers compares its entries
   * with the new ones by identity.
   */
  Viewer[] previousViewers;
  /**
   * One slot per name in the selected node's viewer list. A slot can hold a viewer that was never
   * opened because it does not support the node.
   */
  Viewer[] viewers = null;
  DataStoreExplorerFrame window;

  /**
   * Blocks on the shared dialog and returns its answer, which callers compare with
   * DSEMessageDialog.YES or NO.
   */
  public static int displayMessage(String title, String message, int type) {
    return dseMessageDialog.display(title, message, type);
  }

  /**
   * Turns off the handler's allow-exit flag before each report of ex against window.
   */
  public static void displayException(Frame window, Exception ex) {
    DBExceptionHandler.getInstance().setAllowExit(false);
    DBExceptionHandler.handleException(null, window, ex, true);
  }

  void showException(Exception ex) {
    displayException(window, ex);
  }

  /**
   * Closes the viewers before the rename, then refreshes the tree under newName and rebuilds the
   * tabs. Returns true only when no DataSetException was raised; errors are shown, not thrown.
   */
  boolean renameStore(String oldName, String newName) {
    boolean success = false;
    try {
      DataStoreConnection store = window.treeControl.getSelectedNode().getDataStore();
      clearViewers();
      store.renameStream(oldName, newName);
      window.treeControl.refreshNode(newName, true);
      refreshViewers();
      success = true;
    } catch (DataSetException ex) {
      showException(ex);
    }
    return success;
  }

  void showOptions() {
    OptionsDialog dialog = new OptionsDialog(window, Res.bundle.getString(12));
    dialog.setLocationRelativeTo(window);
    dialog.show();
  }

  void showRenameDialog() {
    RenameStreamDialog dialog = new RenameStreamDialog(this);
    dialog.setLocationRelativeTo(window);
    dialog.show();
  }

  /**
   * Acts only on leaf nodes. The node's directory row, not its name, identifies which deleted
   * entry is restored. The viewers are cleared here but not rebuilt.
   */
  void undeleteSelected() {
    try {
      DirectoryTreeNode node = window.treeControl.getSelectedNode();
      if (node instanceof LeafTreeNode) {
        clearViewers();
        DataStoreConnection store = (DataStoreConnection) node.getDataStore();
        store.undeleteStream(((LeafTreeNode) window.treeControl.getSelectedNode()).
                             getDirectoryRow());
      }
    } catch (DataSetException ex) {
      showException(ex);
    }
  }

  /**
   * Leaves of type -16377 are removed with dropIndexStream, using their directory row; every other
   * leaf is deleted by store name. A non-leaf selection does nothing.
   */
  void deleteSelected() {
    try {
      DirectoryTreeNode node = window.treeControl.getSelectedNode();
      if (node instanceof LeafTreeNode) {
        clearViewers();
        DataStoreConnection store = node.getDataStore();
        if (((LeafTreeNode) node).getDataStoreType() == -16377) {
          store.dropIndexStream(((LeafTreeNode) node).getDirectoryRow());
        } else {
          store.deleteStream(((LeafTreeNode) node).getDataStoreName());
        }
      }
    } catch (DataSetException ex) {
      showException(ex);
    }
  }

  /**
   * Called from both mousePressed and mouseReleased because platforms differ on which of the two
   * is the popup trigger. Only a trigger event builds a menu.
   */
  void showPopupMenu(MouseEvent evMouse) {
    if (evMouse.isPopupTrigger()) {

      DirectoryTreeNode node = window.treeControl.getSelectedNode();
      JPopupMenu mnuContext = new JPopupMenu("");
      boolean needSeperator = false;
      // Delete appears for leaves not in state 4 whose type is -32768, -16377 or 8192. These are
      // the same types for which valueChanged enables the Delete menu item.
      if (node instanceof LeafTreeNode &&
          ( (LeafTreeNode) node).getDataStoreState() != 4 &&
          ( ( ( (LeafTreeNode) node).getDataStoreType() == -32768) ||
           (( (LeafTreeNode) node).getDataStoreType() == -16377) ||
           (( (LeafTreeNode) node).getDataStoreType() == 8192))) {
        needSeperator = true;
        mnuContext.add(deleteMenuItem);
      }

      // Undelete appears only for state-4 leaves that are not DataSetSubTreeNode. Because the two
      // conditions differ on state 4, at most one of Delete and Undelete is added.
      if (node instanceof LeafTreeNode &&
          ( (LeafTreeNode) node).getDataStoreState() == 4 &&
          !(node instanceof DataSetSubTreeNode)) {
        needSeperator = true;
        mnuContext.add(undeleteMenuItem);
      }

      // The separator is added only when Delete or Undelete comes before the expand and collapse
      // pair.
      if (needSeperator) {
        mnuContext.addSeparator();
      }

      mnuContext.add(expandAllMenuItem);

      mnuContext.add(collapseAllMenuItem);

      this.window.treeControl.tree.add(mnuContext);
      window.treeControl.add(mnuContext);
      // Shown relative to the tree, 10 pixels to the right of the click point.
      mnuContext.show(this.window.treeControl.tree, evMouse.getX() + 10,
                      evMouse.getY());
      window.treeControl.remove(mnuContext);
    }
  }

  public void mouseReleased(MouseEvent ev) {
    showPopupMenu(ev);
  }

  public void mousePressed(MouseEvent ev) {
    showPopupMenu(ev);
  }

  public void mouseExited(MouseEvent ev) {
  }

  public void mouseEntered(MouseEvent ev) {
  }

  public void mouseClicked(MouseEvent ev) {
  }

  /**
   * Returns the text after the last '.', not the text before it: "data.orders.txt" gives "txt". A
   * name with no dot comes back unchanged.
   */
  private String baseName(String fname) {
    int pt;
    if ( (pt = fname.lastIndexOf('.')) == -1) {
      return fname;
    } else {
      return fname.substring(pt + 1);
    }
  }

  /**
   * Asks for a text file and a store name, then imports the file as a table of that name through a
   * TextDataFile bound to a TableDataSet. The chooser is told a schema file is required. The last
   * file and store name prefill the dialog and are updated only once the user proceeds.
   */
  void importSchemaFile() {
    ImportFileChooserDialog dg = new ImportFileChooserDialog(this.window, Res.bundle.getString(52), true);
    dg.setRequireSchemaFile(true);
    Dimension dims = Toolkit.getDefaultToolkit().getScreenSize();
    dg.pack();
    dg.setFileName(lastImportedFile);
    dg.setStoreName(lastImportedStoreName);
    // The position is computed for a box twice the packed width, clamped to the screen, then
    // centred. A 300x200 dialog on a 1024x768 screen gives 600x200 and a location of (212, 284).
    // The dialog keeps its packed size.
    Dimension dialogDims = new Dimension( (dg.getSize()).width * 2,
                                         (dg.getSize()).height);
    if (dialogDims.height > dims.height) {
      dialogDims.height = dims.height;
    }
    if (dialogDims.width > dims.width) {
      dialogDims.width = dims.width;
    }
    dg.setLocation( (dims.width - dialogDims.width) / 2,
                   (dims.height - dialogDims.height) / 2);

    dg.show(); // show modal
    if (dg.isValidResult()) {
      try {
        String name = dg.getStoreName();
        DataStoreConnection store = window.treeControl.
            getSelectedNode().
            getDataStore();
        // Reply 10 to the overwrite question abandons the import and leaves the last-import fields
        // unchanged. Yes removes the old stream, as a table that exists is not loaded again.
        if (store.fileExists(name) || store.tableExists(name)) {
          if (displayMessage(Res.bundle.getString(32),
                             Res.bundle.getString(51),
                             DSEMessageDialog.QUESTION) == DSEMessageDialog.NO) {
            return;
          }
          // Viewers are cleared first, and the old stream is closed before it is deleted.
          clearViewers();
          store.closeStream(name);
          store.deleteStream(name);
        }
        lastImportedStoreName = name;
        lastImportedFile = dg.getFileName();

        // The whole import step is opening and then closing the TableDataSet, with the text file
        // as its data file and the store and name set. No rows are handled directly here.
        TextDataFile df = new TextDataFile();
        TableDataSet ds = new TableDataSet();
        df.setFileName(lastImportedFile);
        ds.setDataFile(df);
        ds.setStore(store);
        ds.setStoreName(lastImportedStoreName);
        ds.open();
        ds.close();
        // Refreshing by name makes the tree show the new table before the viewers are rebuilt for
        // the selection.
        window.treeControl.refreshNode(name, true);
        refreshViewers();
      } catch (DataSetException ex1) {
        showException(ex1);
        return;
      }
    }
  }

  /**
   * Does nothing when no store is selected. The pump dialog is shut down and disposed on every
   * path, and exceptions are reported. The progress dialog runs only after Finish.
   */
  void pumpData() {
    DataStore store = selectedStore();
    if (store == null)
      return;

    // The import-tables data set is opened before the dialog is built, unless an earlier call
    // already opened it.
    DataSet d = QueryDataModule.getDataModule().getImportTablesDataSet();
    DataStorePumpDialog dlg = null;
    try {
      if (! d.isOpen())
        d.open();
      // selectedStore is read again here; it matches the null-checked store as long as the
      // selection is unchanged.
      dlg = new DataStorePumpDialog(this.window, selectedStore());

      dlg.setLocationRelativeTo(this.window);
      dlg.show();

      // Only Finish starts the progress dialog, which runs the pump configured in the first
      // dialog.
      if (dlg.isClickedFinish()) {
        ImportProgressDialog dlg2;
        dlg2 = new ImportProgressDialog(this.window, dlg.getDataStorePump());
        dlg2.setLocationRelativeTo(this.window);
        dlg2.show();
      }
    } catch (Exception ex) {
      showException(ex);
    } finally {
      if (dlg != null) {
        dlg.shutdown();
        dlg.dispose();
        dlg = null;
      }
    }
  }

  /**
   * Copies any file byte for byte into a file stream of the chosen name. The overwrite question
   * checks only fileExists. The old stream of that name is closed and deleted in every case before
   * the new one is created, so an existing stream is replaced.
   */
  void importFile() {
    ImportFileChooserDialog dg = new ImportFileChooserDialog(this.window, Res.bundle.getString(50), false);
    Dimension dims = Toolkit.getDefaultToolkit().getScreenSize();
    dg.pack();
    dg.setFileName(lastImportedFile);
    dg.setStoreName(lastImportedStoreName);
    Dimension dialogDims = new Dimension( (dg.getSize()).width * 2,
                                         (dg.getSize()).height);
    if (dialogDims.height > dims.height) {
      dialogDims.height = dims.height;
    }
    if (dialogDims.width > dims.width) {
      dialogDims.width = dims.width;
    }
    dg.setLocation( (dims.width - dialogDims.width) / 2,
                   (dims.height - dialogDims.height) / 2);

    dg.show(); // show modal
    if (dg.isValidResult()) {
      try {
        String name = dg.getStoreName();
        DirectoryTreeNode node = window.treeControl.getSelectedNode();
        DataStoreConnection store = node.getDataStore();
        if (store.fileExists(name)) {
          if (displayMessage(Res.bundle.getString(32),
                             Res.bundle.getString(51),
                             DSEMessageDialog.QUESTION) == DSEMessageDialog.NO) {
            return;
          }
        }
        lastImportedStoreName = name;
        lastImportedFile = dg.getFileName();

        // The source file is opened before the store is changed, so a missing file is reported
        // through FileNotFoundException and the store is left untouched.
        FileInputStream fis = new FileInputStream(lastImportedFile);
        try {
          clearViewers();
          store.closeStream(name);
          store.deleteStream(name);
          FileStream stream = store.createFileStream(name);
          try {
            // Reads in 16 KB chunks. read returns -1 at end of file and may return fewer bytes
            // than the buffer holds, so each pass writes only size bytes.
            byte[] buffer = new byte[16384];
            int size = 0;
            while ( (size = fis.read(buffer)) != -1) {
              stream.write(buffer, 0, size);
            }
          } finally {
            stream.close();
          }
        } finally {
          fis.close();
        }
        while (node != null && !(node instanceof DataStoreTreeNode)) {
          node = (DirectoryTreeNode) node.getParent();
        }
        window.treeControl.refreshNode(name, true);
        refreshViewers();
      } catch (FileNotFoundException ex) {
        showException(ex);
      } catch (IOException ex1) {
        showException(ex1);
      } catch (DataSetException ex2) {
        showException(ex2);
      }
    }
  }

  /**
   * Calls confirmTransactional first, which may reopen the store read-only. It then connects as
   * lastUser, with an empty password, through the local DataStore JDBC driver to the same file.
   */
  void openQueryDialog() {
    if (!confirmTransactional()) {
      return;
    }

    Database database = new Database();
    boolean noQuery = false;
    try {
      DataStore dataStore = window.treeControl.getSelectedNode().getDataStore();
      Properties p = null;
      // A store without a transaction manager is connected with readonly=true. With a manager, p
      // stays null.
      if (dataStore.getTxManager() == null) {
        p = new Properties();
        p.put("readonly","true");
      }
      database.setConnection(new ConnectionDescriptor("jdbc:borland:dslocal:" + ( (DataStoreConnection)dataStore).getFileName(),
                                                      lastUser, "", false,
                                                      "com.borland.datastore.jdbc.DataStoreDriver", p));
      database.openConnection();
    }
    catch (DataSetException ex) {
      // A failed connection is shown as an information message and the query dialog is skipped,
      // but the close step below still runs.
      JOptionPane.showMessageDialog(window, DBUtilities.getWrappedText(Res.bundle.format(49, ex)),
                                    Res.bundle.getString(21),
                                    JOptionPane.INFORMATION_MESSAGE);
      noQuery = true;
    }
    if (!noQuery) {
      QueryDialog dlgQ = new QueryDialog(window);
      dlgQ.setLocationRelativeTo(window);
      dlgQ.setDatabase(database);
      dlgQ.pack();
      dlgQ.show();
    }
    // Closing the connection is tried whatever happened above, and any failure there is discarded.
    try {
      if (database.isOpen()) {
        database.closeConnection();
      }
    } catch (Exception ex1) {
    }
  }

  /**
   * Returns true at once for a store that has a transaction manager or is already read-only.
   * Otherwise it asks whether to reopen read-only. On Yes the store is shut down, closed in the
   * tree and reopened from its file with asReadOnly true, and true is returned only if those steps
   * raise nothing. No, or any exception, returns false.
   */
  boolean confirmTransactional() {
    boolean result = true;
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    if (store.getTxManager() == null && ! store.isReadOnly()) {
      result = false;
      if (JOptionPane.showConfirmDialog(window, DBUtilities.getWrappedText(Res.bundle.getString(48)),
                                        Res.bundle.getString(21), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
        String fileName = ( (DataStoreConnection) store).getFileName();
        try {
          shutdownStore(store);
          window.treeControl.closeDataStore();
          // The store is reopened by file name because the old object has just been shut down and
          // removed from the tree.
          openFile(fileName, true);
          refreshViewers();
          result = true;
        }
        catch (Exception ignore) {

        }
      }
    }
    return result;
  }

  /**
   * Answers store response events by code. Code 5 asks a question and records the reply in
   * storeCancelled or storeOpened. Codes 6 and 12 are accepted silently, 10 is always cancelled,
   * and 13 is accepted only on Yes. Codes 7, 11 and any other code show a warning and then reach
   * the final ok. Every path answers the event exactly once, with ok or cancel.
   */
  public void response(ResponseEvent e) {
    switch (e.getCode()) {
      case 5:
        int result = displayMessage(Res.bundle.getString(32),
                                    Res.bundle.getString(44),
                                    DSEMessageDialog.QUESTION);
        if (result == DSEMessageDialog.NO) {
          storeCancelled = true;
          e.cancel();
          return;
        } else {
          storeOpened = true;
          e.ok();
          return;
        }

      case 6:
        e.ok();
        return;

      case 7:
        displayMessage(Res.bundle.getString(21),
                       Res.bundle.getString(45),
                       DSEMessageDialog.WARNING);
        break;

      case 10:
        e.cancel();
        return;

      case 11:
        displayMessage(Res.bundle.getString(21),
                       Res.bundle.getString(46),
                       DSEMessageDialog.WARNING);
        break;

      case 12:
        e.ok();
        return;

      case 13:
        // result reuses the local declared in case 5, whose scope covers the whole switch.
        result = displayMessage(Res.bundle.getString(21),
                                Res.bundle.getString(47), DSEMessageDialog.QUESTION);
        if (result == DSEMessageDialog.YES) {
          e.ok();
        } else {
          e.cancel();
        }
        return;

      default:
        displayMessage(Res.bundle.getString(21), e.getMessage(),
                       DSEMessageDialog.WARNING);
        break;
    }
    e.ok();
    return;
  }

  /**
   * Shows a wait cursor and restores it on every exit path. A non-null store is registered for
   * response events and then given to the tree, which opens it; a null store only clears the tree.
   * After success the query module follows the new store and the viewers are rebuilt.
   */
  void openStore(DataStore store) {
    window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (store != null) {
      try {
        // A NoClassDefFoundError is ignored here, so opening continues without commit-on-demand
        // when that class cannot be loaded.
        DesignerHelp.setCommitOnDemand(store, true);
      }
      catch (NoClassDefFoundError ex) {}
      store.addResponseListener(this);
      // Cleared before opening, so only a code-5 Yes during this open can set it.
      storeOpened = false;
      try {
        try {
          window.treeControl.setDataStore(store);
        }
        catch (TxException ex) {
          if (displayMessage(Res.bundle.getString(21),
                             Res.bundle.format(42, ex.getMessage()),
                             DSEMessageDialog.QUESTION) == DSEMessageDialog.YES) {
            store.setReadOnly(true);
            window.treeControl.setDataStore(store);
          }
          else throw ex;
        }
        // storeOpened means the code-5 question was answered Yes during this open. The user is
        // then offered a verify pass, which refreshLater queues.
        if (storeOpened) {
          if (displayMessage(Res.bundle.getString(21),
                             Res.bundle.getString(43),
                             DSEMessageDialog.QUESTION) == DSEMessageDialog.YES) {
            refreshLater();
          }
        }
      } catch (DataSetException ex3) {
        // An exception is not shown if the user declined code 5. The flag is reset for the next
        // open, and the early return leaves the query module and viewers as they were.
        if (!storeCancelled) { // upgrade not canceled
          showException(ex3);
        }
        storeCancelled = false;
        window.setCursor(Cursor.getDefaultCursor());
        return;
      }
    } else {
      try {
        // store is null, but this could be used to clear the window.
        window.treeControl.setDataStore(store);
      }
      catch (DataSetException ex) {
        showException(ex);
      }
    }
    queryModule.setDataStore(store);
    window.statusLabel.setText("");
    refreshViewers();
    window.setCursor(Cursor.getDefaultCursor());
  }

  /**
   * True for a major version below 4, or major 4 with a minor byte below zero. majorVersion and
   * minorVersion each call getVersion separately.
   */
  boolean needsUpgrade(DataStore store) {
    boolean needsUpgrade = false;
    if ( ((majorVersion(store) < 4)) ||
        ((majorVersion(store) == 4) &&
         (minorVersion(store) < 0))) {
      needsUpgrade = true;
    }
    return needsUpgrade;
  }

  /**
   * Stores with major version 3 or later may get a transaction manager. valueChanged uses this to
   * enable the install item.
   */
  boolean supportsTransactions(DataStore store) {
    return majorVersion(store) >= 3;
  }

  /**
   * The second-lowest byte of getVersion, read as a signed byte: 0x040100 gives 1. A failed
   * getVersion gives 0.
   */
  byte minorVersion(DataStore store) {
    int version = 0;
    try {
      version = store.getVersion();
    }
    catch (DataSetException ex) {}
    return (byte)(version >> 8);
  }

  /**
   * The third byte of getVersion, signed: 0x040100 gives 4 and 0x030200 gives 3. If getVersion
   * throws, the default 2 makes needsUpgrade true and supportsTransactions false.
   */
  byte majorVersion(DataStore store) {
    int version = 2;
    try {
      version = store.getVersion();
    }
    catch (DataSetException ex) {}
    return (byte)(version >> 16);
  }

  /**
   * Deletes the selected store's files from disk after a confirmation. The MRU entry is removed
   * first, even if a later step throws. The file list is taken while the store is still open, and
   * the store is closed before each file is deleted. Results of File.delete are not reported.
   */
  void removeStore() {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    if (store == null) {
      return;
    }
    try {
      if (DSEMessageDialog.NO ==
          displayMessage(Res.bundle.getString(32),
                         Res.bundle.getString(41),
                         DSEMessageDialog.QUESTION)) {
        return;
      }
      settings.removeMRUFile( ( (DataStoreConnection) store).getFileName());
      this.rebuildMruMenu();
      File[] files = UpgradePackDataStore.getDataStoreFiles(store);
      closeCurrentStore();
      for (int i = 0; i < files.length; i++) {
        files[i].delete();
      }
    }
    catch (Exception ex) {
      showException(ex);
    }
  }

  /**
   * Edits manager in a dialog and, on OK, applies it to the selected store. The store is shut
   * down, given the manager, shut down again, closed in the tree and reopened through openStore.
   * Returns whether the store is open afterwards; Cancel or a DataSetException returns false.
   */
  boolean editTxManager(TxManager manager) {
    boolean result = false;
    TxManagerPropertiesDialog dialog = new TxManagerPropertiesDialog(window,
        manager);
    dialog.setLocationRelativeTo(window);
    dialog.show();
    if (dialog.isOK()) {
      try {
        DataStore store = window.treeControl.getSelectedNode().getDataStore();
        shutdownStore(store);
        store.setTxManager(manager);
        shutdownStore(store);
        window.treeControl.closeDataStore();
        openStore(store);
        result = store.isOpen();
      }
      catch (DataSetException ex1) {
        showException(ex1);
        result = false;
      }
    }
    return result;
  }

  /**
   * Install path: a fresh manager is edited. If the store reopens, the menu switches from install
   * to modify and shows the manager as enabled.
   */
  void enableTxManager() {
    TxManager manager = new TxManager();
    if (editTxManager(manager)) {
      window.modifyTxManagerItem.setEnabled(true);
      window.txManagerEnabledItem.setEnabled(true);
      window.txManagerEnabledItem.setSelected(true);
      window.installTxManagerItem.setEnabled(false);
    }
  }

  /**
   * Applies the checkbox state through a new TxManager, using the same shutdown, set, shutdown and
   * reopen order as editTxManager.
   */
  void toggleTxManager() {
    boolean selected = window.txManagerEnabledItem.isSelected();
    try {
      TxManager manager = new TxManager();
      manager.setEnabled(selected);
      DataStore store = window.treeControl.getSelectedNode().getDataStore();
      shutdownStore(store);
      store.setTxManager(manager);
      shutdownStore(store);
      window.treeControl.closeDataStore();
      openStore(store);
    }
    catch (Exception ex) {
      showException(ex);
      window.txManagerEnabledItem.removeActionListener(this);
      window.txManagerEnabledItem.setSelected(!selected);
      window.txManagerEnabledItem.addActionListener(this);
    }
  }

  /**
   * The dialog works on the manager the store already has, and editTxManager sets it back on the
   * store on OK.
   */
  void editTxProperties() {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    TxManager manager = store.getTxManager();
    editTxManager(manager);
  }

  void copyStreams() {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    CopyStreamsDialog dialog = new CopyStreamsDialog(window, store);
    dialog.setLocationRelativeTo(window);
    dialog.show();
  }

  /**
   * After the upgrade the old DataStore object is dropped and a new one with the same file name
   * and lastUser is opened in its place. Failures while setting those properties are ignored;
   * openStore then reports any open error.
   */
  void upgradeStore() {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    new UpgradePackDataStore(window, store).upgrade();
    String fileName = ( (DataStoreConnection) store).getFileName();
    store = new DataStore();
    try {
      ( (DataStoreConnection) store).setFileName(fileName);
      ( (DataStoreConnection) store).setUserName(lastUser);
    }
    catch (Exception ex1) {
    }
    window.treeControl.closeDataStore();
    this.openStore(store);
  }

  /**
   * Follows the same reopen sequence as upgradeStore, after a pack.
   */
  void packStore() {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    new UpgradePackDataStore(window, store).pack();
    String fileName = ( (DataStoreConnection) store).getFileName();
    store = new DataStore();
    try {
      ( (DataStoreConnection) store).setFileName(fileName);
      ( (DataStoreConnection) store).setUserName(lastUser);
    }
    catch (Exception ex1) {
    }
    window.treeControl.closeDataStore();
    this.openStore(store);
  }

  void showAbout() {
    AboutDialog dialog = new AboutDialog(window);
    dialog.setLocationRelativeTo(window);
    dialog.show();
  }

  void showHelp() {
    Help.invoke(window, 11);
  }

  /**
   * Viewers close before the stores, and settings are saved while window is still set. Listeners
   * are removed before window, the registry, the dialogs and the query module are set to null.
   * System.exit runs only when shutDownOnExit is set.
   */
  void exitController() {
    clearViewers();
    closeAllStores();
    settings.setString("lastOpened", lastOpened);
    settings.setInt("lastBlockSize", lastBlockSize);
    settings.setString("lastImportedFile", lastImportedFile);
    settings.setString("lastImportedStoreName", lastImportedStoreName);
    settings.setInt("lastConnection", lastConnection);
    settings.setString("lastURL", lastURL);
    settings.setString("lastUser", lastUser);
    settings.setString("lastQuery", lastQuery);
    settings.setInt("verifierLogSize", verifierLogSize);
    settings.setBoolean("openReadOnly", openReadOnly);
    settings.savePropertyFile("");

    window.dispose();
    detachListeners();
    deleteMenuItem.removeActionListener(this);
    undeleteMenuItem.removeActionListener(this);
    expandAllMenuItem.removeActionListener(this);
    collapseAllMenuItem.removeActionListener(this);

    window.releaseComponents();
    window = null;
    viewers = null;
    if (viewerRegistry != null) {
      viewerRegistry.clear();
      viewerRegistry = null;
    }
    settings = null;
    logDialog = null;
    dialog = null;
    queryModule = null;
    if (shutDownOnExit) {
      System.exit(0);
    }
  }

  void showInfo() {
    JDataStoreInfo.showInfoDialog(window);
  }

  /**
   * Closes every store in the tree and disables Close All directly, which closeCurrentStore does
   * not do.
   */
  void closeAllStores() {
    this.window.treeControl.closeAllDataStores();
    window.closeAllItem.setEnabled(false);
    if (queryModule != null) {
      queryModule.close();
    }
  }

  /**
   * The controller stops listening before shutdown, so response events raised while the store
   * shuts down do not reach this controller.
   */
  void shutdownStore(DataStore store) throws DataSetException {
    store.removeResponseListener(this);
    store.shutdown();
  }

  /**
   * Closing the log dialog only unticks the log checkbox in the frame. Any other window that
   * closes, such as the frame, runs the full exit.
   */
  public void windowClosing(WindowEvent ev) {
    if (ev.getSource() == logDialog) {
      window.verifierLogCheckBox.setState(false);
    } else {
      exitController();
    }
  }

  public void windowDeactivated(WindowEvent ev) {
  }

  public void windowActivated(WindowEvent ev) {
  }

  public void windowDeiconified(WindowEvent ev) {
  }

  public void windowIconified(WindowEvent ev) {
  }

  public void windowClosed(WindowEvent ev) {
  }

  public void windowOpened(WindowEvent ev) {
  }

  // closes all the current viewers and clears the viewer table.
  void clearViewers() {
    // remember the selected tab and viewers so they can be restored on refresh.
    savedTabIndex = window.tabbedPane.getSelectedIndex();
    previousViewers = viewers;
    // Tabs are removed from the last index down, so each removal leaves the lower indexes in
    // place.
    for (int i = window.tabbedPane.getTabCount() - 1; i >= 0; i--) {
      window.tabbedPane.removeTabAt(i);
    }
    if (viewers != null) {
      for (int i = 0; i < viewers.length; i++) {
        try {
          if (viewers[i] != null) {
            // A failing close is printed and skipped, so the remaining viewers still close.
            viewers[i].close();
          }
        } catch (Exception ex) {
          ex.printStackTrace();
          continue;
        }
      }
      // Closed viewers leave the table, so a second clear (the selection changing after Exit or
      // Rename) does not close them again.
      viewers = new Viewer[viewers.length];
    }
  }

  /**
   * Rebuilds the tabs for the selected node. For each viewer name the node lists, a viewer is
   * taken from the registry and, if it supports the node, added as a tab and opened. The previous
   * tab is then restored when possible and the selected tab is made visible. For leaf nodes, the
   * status line shows size and modification time from the store directory.
   */
  void refreshViewers() {
    DirectoryTreeNode treeNode = window.treeControl.getSelectedNode();
    String[] viewerNames = treeNode.getViewerList();
    // clearViewers runs only if tabs remain. Callers that already cleared leave the pane empty,
    // and a second clear would overwrite savedTabIndex with -1 and previousViewers with the
    // emptied table.
    if (window.tabbedPane.getTabCount() > 0) {
      clearViewers();
    }
    viewers = new Viewer[viewerNames.length];
    int length = viewerNames.length;
    for (int i = 0; i < length; i++) {
      viewers[i] = viewerRegistry.getViewer(viewerNames[i]);
      if (viewers[i].isTypeSupported(treeNode)) {
        window.tabbedPane.addTab(viewers[i].getTabName(), (Component)viewers[i]);
        viewers[i].open(treeNode, treeNode.getDataStore());
        // A viewer may name its tab after the node it opened (UnregisteredTypeViewer: "<*.ext>").
        window.tabbedPane.setTitleAt(window.tabbedPane.getTabCount() - 1, viewers[i].getTabName());
      }
    }

    if (window.tabbedPane.getTabCount() > 0) {
      int selectedIndex = 0;
      // The saved tab is reused only when the registry returned the same viewer objects in the
      // same order and the index is in range; otherwise the first tab is selected. With previous
      // [A, B, C] and tab 2 saved, current [A, B, C] selects 2, while current [A, D, C] selects 0.
      if ( (previousViewers.length == length)) {
        boolean sameViewers = true;
        for (int i = 0; i < length; i++) {
          if (previousViewers[i] != viewers[i]) {
            sameViewers = false;
            break;
          }
        }
        if (sameViewers && savedTabIndex >= 0 && savedTabIndex < length) {
          selectedIndex = savedTabIndex;
        }
      }
      window.tabbedPane.setSelectedIndex(selectedIndex);
    }
    int index = window.tabbedPane.getSelectedIndex();
    if (index != -1) {
      Component c = window.tabbedPane.getComponentAt(index); // make sure viewer is displayed
      if (!c.isVisible()) {
        c.setVisible(true);
      }
    }
    window.statusLabel.setText("");
    // The status text is built only for leaves. The directory is searched for the row whose State,
    // DelTime, StoreName, Type and Id match the node's directory row.
    if (treeNode instanceof LeafTreeNode) {
      try {
        DataRow lookFor = ((LeafTreeNode)treeNode).getDirectoryRow();
        DataSetView view = new DataSetView();
        view.setStorageDataSet(((DataStoreConnection)treeNode.
                                getDataStore()).openDirectory());
        String[] columns = new String[] {"State", "DelTime", "StoreName", "Type", "Id"};
        DataRow compareRow = new DataRow(view, columns);
        ReadRow.copyTo(columns, lookFor, columns, compareRow);
        view.open();
        boolean located = view.locate(compareRow, 32);
        if (located) {
          long fileLength = view.getLong("Length");
          long blobLength = view.getLong("BlobLength");
          long modTime = view.getLong("ModTime");
          // The reported size is Length plus BlobLength, so 1000 and 24 give 1024. ModTime is
          // shifted by the time-zone offset before it becomes a Timestamp.
          fileLength += blobLength;
          Timestamp ts = new Timestamp(modTime + Variant.getTimeZoneOffset());

          window.statusLabel.setText(Res.bundle.format(40, fileLength + "", blobLength + "", ts.toString()));
        }
        view.close();
      }
      catch (DataSetException ex2) {
        ex2.printStackTrace();
      }
    }
  }

  /**
   * Each selection change rebuilds the viewers for the new node and resets menu and button
   * enablement from the node and its store. Items that need a store are disabled when there is
   * none. Close All follows the count of open stores rather than the selection.
   */
  public void valueChanged(TreeSelectionEvent ev) {
    DataStore store = window.treeControl.getSelectedNode().getDataStore();
    clearViewers();
    queryModule.setDataStore(store);
    refreshViewers();
    DirectoryTreeNode node = window.treeControl.getSelectedNode();

    window.deleteItem.setEnabled(false);
    window.undeleteItem.setEnabled(false);
    window.renameItem.setEnabled(false);
    // Delete, Undelete and Rename start disabled. They can be enabled only for leaves whose store
    // is writable or absent.
    if ( (store == null || !store.isReadOnly()) && (node instanceof LeafTreeNode)) {
      short state = ( (LeafTreeNode) node).getDataStoreState();
      short type = ( (LeafTreeNode) node).getDataStoreType();
      // State 4 decides between Delete and Undelete. Rename further excludes type -16377, which
      // Delete accepts.
      if (state != 4 &&
          ( (type == -32768) ||
           (type == -16377) ||
           (type == 8192))) {
        window.deleteItem.setEnabled(true);
      } else if (state == 4 && !(node instanceof DataSetSubTreeNode)) {
        window.undeleteItem.setEnabled(true);
      }

      if (state != 4 &&
          ( (type == -32768) ||
           (type == 8192))) {
        window.renameItem.setEnabled(true);
      }
    }

    window.closeItem.setEnabled(store != null);
    window.closeAllItem.setEnabled(window.treeControl.getOpenDataStoreCount() > 0);
    window.installTxManagerItem.setEnabled(store != null &&
                            store.getTxManager() == null && supportsTransactions(store) && !store.isReadOnly());
    window.modifyTxManagerItem.setEnabled(store != null &&
                                 store.getTxManager() != null && !store.isReadOnly());
    window.txManagerEnabledItem.setEnabled(store != null &&
                                 !store.isReadOnly() &&
                                 store.getTxManager() != null);
    // Checked only when a manager exists and reports itself enabled. With no store or no manager
    // it shows unchecked.
    window.txManagerEnabledItem.setSelected(store != null &&
                                  ( (store.getTxManager() == null) ? false :
                                   store.getTxManager().isEnabled()));
    window.viewMenu.setEnabled(store != null);
    window.importMenu.setEnabled(store != null && !store.isReadOnly());
    window.importTablesItem.setEnabled(store != null && !store.isReadOnly());
    window.importTextItem.setEnabled(store != null && !store.isReadOnly());
    window.importFileItem.setEnabled(store != null && !store.isReadOnly());
    window.sqlItem.setEnabled(store != null);
    window.refreshItem.setEnabled(store != null && !store.isReadOnly());
    window.saveChangesItem.setEnabled(store != null && !store.isReadOnly());
    window.verifyItem.setEnabled(store != null);
    window.packItem.setEnabled(store != null && !store.isReadOnly());
    // Upgrade is offered only when needsUpgrade reports an old version.
    window.upgradeItem.setEnabled(store != null && this.needsUpgrade(store));
    window.copyItem.setEnabled(store != null);
    window.deleteStoreItem.setEnabled(store != null);
    window.verifyButton.setEnabled(store != null);
    window.queryButton.setEnabled(store != null);
  }

  /**
   * Queues a VerifyThread on the Swing event thread with invokeLater instead of running it inside
   * the current event.
   */
  void refreshLater() {
    SwingUtilities.invokeLater(new VerifyThread(this));
  }

  /**
   * Returns the selected node's store, or null when nothing is selected or the node has no store.
   */
  DataStore selectedStore() {
    DataStore store = null;
    DirectoryTreeNode node = window.treeControl.getSelectedNode();
    if (node != null) {
      store = node.getDataStore();
    }
    return store;
  }

  /**
   * Builds the log dialog on first use and registers this controller for its window events. The
   * dialog is sized to twice its packed width, clamped to the screen, and centred. Later calls
   * only show or hide it.
   */
  void showLog(boolean showit) {
    if (logDialog == null) {
      logDialog = new LogDialog(this.window, Res.bundle.getString(36));
      Toolkit tk = Toolkit.getDefaultToolkit();
      Dimension dims = tk.getScreenSize();
      logDialog.pack();
      Dimension dialogDims = new Dimension( (logDialog.getSize()).width * 2,
                                           (logDialog.getSize()).height);
      if (dialogDims.height > dims.height) {
        dialogDims.height = dims.height;
      }
      if (dialogDims.width > dims.width) {
        dialogDims.width = dims.width;
      }
      logDialog.setSize(dialogDims);

      logDialog.setLocation( (dims.width - dialogDims.width) / 2,
                            (dims.height - dialogDims.height) / 2);
      this.logDialog.addWindowListener(this);
    }
    logDialog.setVisible(showit);
  }

  void reloadTree() throws DataSetException {
    window.treeControl.updateTree();
  }

  void closeCurrentStore() {
    window.treeControl.closeDataStore();
    if (queryModule != null) {
      queryModule.close();
    }
  }

  /**
   * Scans the root's direct children, each cast to DataStoreTreeNode, and selects any whose store
   * file name exactly equals name. The loop does not stop at a match, so if several match, the
   * last one stays selected. Returns whether any matched.
   */
  boolean selectStoreByFile(String name) {
    DataStoreTreeNode subnode;
    boolean foundit = false;
    RootTreeNode top = (RootTreeNode) window.treeControl.model.getRoot();
    // iterate through top node's children, comparing file names
    int childCount = top.getChildCount();
    for (int i = 0; i < childCount; i++) {
      subnode = (DataStoreTreeNode) top.getChildAt(i);
      if ( ( (DataStoreConnection) ( (DataStoreConnection) subnode.getDataStore()).
            getDataStore()).getFileName().equals(name)) {
        foundit = true;
        window.treeControl.selectNode(subnode);
      }
      subnode = null;
    }
    top = null;
    return foundit;
  }

  /**
   * Returns true only when a new DataStore was configured and handed to openStore, which reports
   * its own open errors. A missing file returns false and is dropped from the MRU list. A file
   * already open in the tree is only selected and also returns false.
   */
  boolean openFile(String fname, boolean asReadOnly) {
    boolean success = false;
    File f = new File(fname);
    if (f.exists() == false) {
      displayMessage(Res.bundle.getString(21), Res.bundle.format(35, fname),
                     DSEMessageDialog.WARNING);
      settings.removeMRUFile(fname);
      rebuildMruMenu();
    } else {
      boolean alreadyOpened = selectStoreByFile(fname);
      if (!alreadyOpened) {
        DataStore di = new DataStore();
        try {
          di.setReadOnly(asReadOnly);
          ( (DataStoreConnection) di).setFileName(fname);
          ( (DataStoreConnection) di).setUserName(lastUser);
          success = true;
        } catch (DataSetException ex) {
          showException(ex);
        }
        if (success) {
          openStore(di);
          settings.addMRUFile(fname);
          rebuildMruMenu();
        }
      }
    }
    return success;
  }

  /**
   * Starts the chooser in the folder of the last opened file, with that file preselected. An
   * approved choice becomes lastOpened and is opened with the saved read-only option.
   */
  void chooseFile() {
    JFileChooser f = new JFileChooser();
    if (lastOpened != null) {
      File last = new File(lastOpened);
      if (last.getParent() != null) {
        f.setCurrentDirectory(new File(last.getParent()));
      }
      f.setSelectedFile(last);
    }
    f.setFileSelectionMode(JFileChooser.FILES_ONLY);
    JdsAndDirectoriesFileFilter jf = new JdsAndDirectoriesFileFilter();
    f.addChoosableFileFilter(jf);
    f.setFileFilter(jf);
    f.setDialogTitle(Res.bundle.getString(216));
    if (f.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
      lastOpened = (f.getSelectedFile()).toString();
      openFile(lastOpened, openReadOnly);
    }
    f = null;
  }

  /**
   * Creates a new store at lastOpened, replacing any existing one. A store already open in the
   * tree for that file is closed, and an existing file is opened briefly to list all its files,
   * which are deleted before create. The window is disabled during the work and re-enabled on both
   * the success and the error path.
   */
  private void createStore(TxManager txMan) {
    this.window.setEnabled(false);
    // Painting now shows the disabled window before the work below runs on this same thread.
    this.window.paintAll(this.window.getGraphics());
    DataStore di = new DataStore();
    try {
      File[] files = new File[0];
      ( (DataStoreConnection) di).setFileName(lastOpened);
      if (this.selectStoreByFile(lastOpened)) {
        this.closeCurrentStore();
      }
      File fnow = new File(lastOpened);
      if (fnow.exists()) {

        ( (DataStoreConnection) di).setUserName(lastUser);
        ( (DataStoreConnection) di).open();
        // Listing the files needs an open store. After shutdown a fresh DataStore for the same
        // file is used, because the listed files are about to be deleted.
        files = UpgradePackDataStore.getDataStoreFiles(di);
        shutdownStore(di);
        di = null;
        di = new DataStore();
        ( (DataStoreConnection) di).setFileName(lastOpened);
      }
      for (int i = 0; i < files.length; i++) { // delete the existing store's files
        if (files[i].exists()) {
          files[i].delete();
        }
      }
      // Block size and an optional transaction manager are set before create; a null txMan leaves
      // the store without one.
      di.setBlockSize(lastBlockSize);
      if (txMan != null) {
        di.setTxManager(txMan);
      }
      ( (DataStoreConnection) di).setUserName(lastUser);
      di.create();
    } catch (DataSetException ex1) {
      showException(ex1);
      this.window.setEnabled(true);
      return;
    }
    openStore(di);
    settings.addMRUFile(lastOpened);
    rebuildMruMenu();
    this.window.setEnabled(true);
  }

  /**
   * Prefills the new-store dialog with the last file name, the last block size and a fresh
   * TxManager, centred at its packed size. On a valid result the chosen name and block size are
   * remembered and createStore runs, with the dialog's manager only if installation was requested.
   * The dialog's manager is cleared afterwards in every case.
   */
  void newStoreDialog() {
    NewDataStoreDialog dialog = new NewDataStoreDialog(window, Res.bundle.getString(34));
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension dims = tk.getScreenSize();
    dialog.pack();
    dialog.setFileName(lastOpened);
    dialog.setBlockSize(lastBlockSize);
    dialog.setTxManager(new TxManager());
    Dimension dialogDims = new Dimension( (dialog.getSize()).width,
                                  (dialog.getSize()).height);
    if (dialogDims.height > dims.height) {
      dialogDims.height = dims.height;
    }
    if (dialogDims.width > dims.width) {
      dialogDims.width = dims.width;
    }
    dialog.setLocation( (dims.width - dialogDims.width) / 2, (dims.height - dialogDims.height) / 2);
    dialog.show();
    window.repaint();
    if (dialog.isValidResult()) {
      lastOpened = dialog.getFileName();
      lastBlockSize = dialog.getBlockSize();
      TxManager txMan = dialog.getTxManager();
      boolean installTx = dialog.installTxManager();
      createStore(installTx ? dialog.getTxManager() : null);
    }
    dialog.setTxManager(null);
  }

  /**
   * Checks for a null window, which is the state after exitController.
   */
  public void setEnableHelp(boolean enabled) {
    if (window != null) {
      window.contentsItem.setEnabled(enabled);
    }
  }

  public void setShutDownOnExit(boolean b) {
    shutDownOnExit = b;
  }

  /**
   * Handles only the verifier-log checkbox, whose state shows or hides the log dialog.
   */
  public void itemStateChanged(ItemEvent ev) {
    if (ev.getSource() == window.verifierLogCheckBox) {
      showLog(window.verifierLogCheckBox.getState());
    }
  }

  /**
   * Finds src among the MRU menu items by identity and returns null if it is not one of them.
   * Empty slots never match a real source.
   */
  JMenuItem findMenuItem(Object src) {
    JMenuItem result = null;
    int length = window.menuItems.length;
    for (int i = 0; i < length; i++) {
      if (src == window.menuItems[i]) {
        result = window.menuItems[i];
        break;
      }
    }
    return result;
  }

  /**
   * Dispatches by comparing the event source with each known menu item, popup item and toolbar
   * button in turn; anything unmatched is tried as an MRU item last. Every branch except Exit ends
   * with a repaint. Exit returns first because exitController has set window to null.
   */
  public void actionPerformed(ActionEvent ev) {
    Object src = ev.getSource();
    if (src == window.newItem) {
      newStoreDialog();
    } else if (src == window.openItem) {
      chooseFile();
    } else if (src == window.closeItem) {
      closeCurrentStore();
    } else if (src == window.closeAllItem) {
      closeAllStores();
    } else if (src == window.licenseManagerItem) {
      showInfo();
    } else if (src == window.exitItem) {
      exitController();
      return;
    } else if ( (src == expandAllMenuItem) || (src == window.expandAllItem)) { // expandAllMenuItem is popup menu item
      window.treeControl.expandAll(window.treeControl.getSelectedNode());
    } else if ( (src == collapseAllMenuItem) || (src == window.collapseAllItem)) { // collapseAllMenuItem is popup menu item
      window.treeControl.collapseAll(window.treeControl.getSelectedNode());
    } else if (src == window.optionsItem) {
      showOptions();
    } else if (src == window.renameItem) {
      showRenameDialog();
    } else if ( (src == window.deleteItem) || (src == deleteMenuItem)) {
      deleteSelected();
    } else if ( (src == window.undeleteItem) || (src == undeleteMenuItem)) {
      undeleteSelected();
    } else if (src == window.importTablesItem) {
      pumpData();
    } else if (src == window.importTextItem) {
      importSchemaFile();
    } else if (src == window.importFileItem) {
      importFile();
    } else if (src == window.sqlItem) {
      openQueryDialog();
    } else if (src == window.refreshItem) {
      if (displayMessage(Res.bundle.getString(32),
                         Res.bundle.getString(33), DSEMessageDialog.QUESTION) ==
          DSEMessageDialog.YES) {
        queryModule.refreshAllQueries();
        refreshViewers();
      }
    } else if (src == window.saveChangesItem) {
      queryModule.resolveAllQueries();
      refreshViewers();
    } else if (src == window.verifyItem) {
      refreshLater();
    } else if (src == window.packItem) {
      packStore();
    } else if (src == window.upgradeItem) {
      upgradeStore();
    } else if (src == window.copyItem) {
      copyStreams();
    } else if (src == window.contentsItem) {
      showHelp();
    } else if (src == window.aboutItem) {
      showAbout();
    } else if (src == window.installTxManagerItem) {
      enableTxManager();
    } else if (src == window.modifyTxManagerItem) {
      editTxProperties();
    } else if (src == window.txManagerEnabledItem) {
      toggleTxManager();
    } else if (src == window.deleteStoreItem) {
      removeStore();
    } else if (src == window.datastoreButton) {
      newStoreDialog();
    } else if (src == window.openButton) {
      chooseFile();
    } else if (src == window.queryButton) {
      openQueryDialog();
    } else if (src == window.verifyButton) {
      refreshLater();
    } else if (findMenuItem(src) != null) {
      // MRU items read "n path", and everything after the first space is the path, so spaces
      // inside the path are kept: "2 C:\My Data\a.jds" opens "C:\My Data\a.jds".
      String openFile = findMenuItem(src).getText();
      int firstSpace = openFile.indexOf(' ');
      openFile(openFile.substring(firstSpace + 1), openReadOnly);
    }
    window.repaint();
  }

  /**
   * Replaces the recent-file items in the File menu with the current MRU list. The items start at
   * index recentItemCount and are followed by one separator. Old entries are detached and their
   * slots cleared first.
   */
  void rebuildMruMenu() {
    int i;
    int length = window.menuItems.length;
    int oldItemCount = 0;
    for (i = 0; i < length; i++) {
      AbstractButton menuItem = window.menuItems[i];
      if (menuItem != null) {
        menuItem.removeActionListener(this);
        oldItemCount++;
        window.menuItems[i] = null;
      }
    }
    // The separator after n old items sits at recentItemCount + n and is removed first. The items
    // are then removed from the highest index down, so no removal shifts an index still to be
    // used. With recentItemCount 5 and 3 items, indexes 8, 7, 6 and 5 are removed in that order.
    if (oldItemCount > 0) {
      window.fileMenu.remove(DataStoreExplorerFrame.recentItemCount + oldItemCount);
      for (i = oldItemCount - 1; i >= 0; i--) {
        window.fileMenu.remove(DataStoreExplorerFrame.recentItemCount + i);
      }
    }
    String[] array = settings.getMRUFiles();
    length = array.length;
    if (length > 0) {
      for (i = 0; i < length; i++) {
        JMenuItem mn = new JMenuItem();
        window.menuItems[i] = mn;
        mn.setText(String.valueOf(new StringBuffer().append(i + 1).append(" ").
                                  append(array[i])));
        // The mnemonic is the first character of the label: items 1 to 9 get their own digit, item
        // 10 gets '1', and later items get none.
        if (i < 10) {
          mn.setMnemonic(mn.getText().charAt(0));
        }
        mn.addActionListener(this);
        window.fileMenu.insert(mn, DataStoreExplorerFrame.recentItemCount + i);
      }
      // A separator follows only a non-empty list, which matches what the removal step above
      // expects.
      window.fileMenu.insertSeparator(DataStoreExplorerFrame.recentItemCount + length);
    }
  }

  /**
   * Binds the controller to a frame. Listeners on any previous frame are removed first, and the
   * shared message dialog is recreated for this frame. The frame's listed menu items, buttons,
   * tree, log checkbox and the frame itself then report to this controller. The MRU menu and the
   * viewers are built from the current state.
   */
  void attachWindow(DataStoreExplorerFrame aWindow) {
    if (this.window != null) {
      this.detachListeners();
    }
    window = aWindow;
    dseMessageDialog = new PrimeTimeDSEMessageDialog(aWindow);
    window.newItem.addActionListener(this);
    window.openItem.addActionListener(this);
    window.closeItem.addActionListener(this);
    window.closeAllItem.addActionListener(this);
    window.licenseManagerItem.addActionListener(this);
    window.exitItem.addActionListener(this);
    window.renameItem.addActionListener(this);
    window.deleteItem.addActionListener(this);
    window.undeleteItem.addActionListener(this);
    window.installTxManagerItem.addActionListener(this);
    window.modifyTxManagerItem.addActionListener(this);
    window.txManagerEnabledItem.addActionListener(this);
    window.verifierLogCheckBox.addItemListener(this);
    window.expandAllItem.addActionListener(this);
    window.collapseAllItem.addActionListener(this);
    window.optionsItem.addActionListener(this);
    window.importTablesItem.addActionListener(this);
    window.importTextItem.addActionListener(this);
    window.importFileItem.addActionListener(this);
    window.sqlItem.addActionListener(this);
    window.refreshItem.addActionListener(this);
    window.saveChangesItem.addActionListener(this);
    window.verifyItem.addActionListener(this);
    window.packItem.addActionListener(this);
    window.deleteStoreItem.addActionListener(this);
    window.upgradeItem.addActionListener(this);
    window.copyItem.addActionListener(this);
    window.contentsItem.addActionListener(this);
    window.aboutItem.addActionListener(this);
    window.datastoreButton.addActionListener(this);
    window.openButton.addActionListener(this);
    window.queryButton.addActionListener(this);
    window.verifyButton.addActionListener(this);
    window.treeControl.addSelectionListener(this);
    window.treeControl.tree.addMouseListener(this);
    window.addWindowListener(this);
    rebuildMruMenu();
    refreshViewers();
  }

  /**
   * Reverses attachWindow's registrations, including the current MRU items. The four popup items
   * stay attached; exitController releases them.
   */
  private void detachListeners() {
    window.newItem.removeActionListener(this);
    window.openItem.removeActionListener(this);
    window.closeItem.removeActionListener(this);
    window.closeAllItem.removeActionListener(this);
    window.licenseManagerItem.removeActionListener(this);
    window.exitItem.removeActionListener(this);
    window.renameItem.removeActionListener(this);
    window.deleteItem.removeActionListener(this);
    window.undeleteItem.removeActionListener(this);
    window.installTxManagerItem.removeActionListener(this);
    window.modifyTxManagerItem.removeActionListener(this);
    window.txManagerEnabledItem.removeActionListener(this);
    window.verifierLogCheckBox.removeItemListener(this);
    window.expandAllItem.removeActionListener(this);
    window.collapseAllItem.removeActionListener(this);
    window.optionsItem.removeActionListener(this);
    window.importTablesItem.removeActionListener(this);
    window.importTextItem.removeActionListener(this);
    window.importFileItem.removeActionListener(this);
    window.sqlItem.removeActionListener(this);
    window.refreshItem.removeActionListener(this);
    window.saveChangesItem.removeActionListener(this);
    window.verifyItem.removeActionListener(this);
    window.packItem.removeActionListener(this);
    window.deleteStoreItem.removeActionListener(this);
    window.upgradeItem.removeActionListener(this);
    window.copyItem.removeActionListener(this);
    window.contentsItem.removeActionListener(this);
    window.aboutItem.removeActionListener(this);
    window.datastoreButton.removeActionListener(this);
    window.openButton.removeActionListener(this);
    window.queryButton.removeActionListener(this);
    window.verifyButton.removeActionListener(this);
    window.treeControl.removeSelectionListener(this);
    window.treeControl.tree.removeMouseListener(this);
    window.removeWindowListener(this);
    int length = window.menuItems.length;
    for (int i = 0; i < length; i++) {
      if (window.menuItems[i] != null) {
        window.menuItems[i].removeActionListener(this);
      }
    }
  }

  /**
   * The field defaults set here are overwritten from the property file below; verifierLogSize, for
   * one, ends at 12000 rather than 8000 when no setting exists. The popup items get this
   * controller as their listener only after the settings load.
   */
  public DataStoreExplorerController() {
    previousViewers = null;
    savedTabIndex = -1;
    viewerRegistry = new ViewerRegistry();
    settings = Registry.getRegistry();
    lastBlockSize = 4;
    lastImportedFile = "";
    lastImportedStoreName = "";
    lastURL = "";
    lastConnection = -1;
    lastQuery = "";
    verifierLogSize = 8000;
    storeOpened = false;
    storeCancelled = false;
    shutDownOnExit = false;
    queryModule = QueryDataModule.getDataModule();
    expandAllMenuItem = new JMenuItem(Res.bundle.getString(24));
    collapseAllMenuItem = new JMenuItem(Res.bundle.getString(26));
    deleteMenuItem = new JMenuItem(Res.bundle.getString(28));
    undeleteMenuItem = new JMenuItem(Res.bundle.getString(30));

    DBExceptionHandler.getInstance().setAllowExit(false);

    // saved settings, with defaults
    settings.loadPropertyFile();
    lastOpened = settings.getString("lastOpened", "");
    lastBlockSize = settings.getInt("lastBlockSize", 4);
    lastImportedFile = settings.getString("lastImportedFile", "");
    lastImportedStoreName = settings.getString("lastImportedStoreName", "");
    lastConnection = settings.getInt("lastConnection", -1);
    lastURL = settings.getString("lastURL", "");
    lastUser = settings.getString("lastUser", "DataStoreExplorer");
    lastQuery = settings.getString("lastQuery", "");
    verifierLogSize = settings.getInt("verifierLogSize", 12000);
    openReadOnly = settings.getBoolean("openReadOnly");

    deleteMenuItem.addActionListener(this);
    undeleteMenuItem.addActionListener(this);
    expandAllMenuItem.addActionListener(this);
    collapseAllMenuItem.addActionListener(this);
  }

  static {
    // Static fields start empty before any instance exists, and each constructor then reloads
    // lastOpened and lastUser from settings.
    lastOpened = "";
    lastUser = "";
    dseMessageDialog = null;
  }
}
