/*
 * Lets the user edit the queries table held in the queries data set of QueryDataModule. A
 * navigation toolbar sits above the table, and a status label with Refresh and Save buttons sits
 * below. The data set is fetched once in the constructor and bound to the table and toolbar in
 * open; close settles any pending edit by asking the user whether to post it. Both buttons act
 * through the module on the query named by the storeName column of the current row, and refresh
 * runs only after a confirmation.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.JdbStatusLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DSEMessageDialog;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerController;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeControl;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.QueryDataModule;
import com.borland.dbtools.datastoreexplorer.QueryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.TableDataSet;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class QueriesViewer
    extends JPanel
    implements ActionListener, Viewer {
  JdbTable table;
  JScrollPane scrollPane;
  JPanel buttonPanel;
  JButton refreshButton;
  JButton saveButton;
  JPanel southPanel;
  JPanel statusPanel;
  JdbStatusLabel statusLabel;
  BorderLayout southLayout;
  GridLayout buttonLayout;
  JPanel toolBarPanel;
  JdbNavToolBar navToolBar;
  TableDataSet dataSet;
  /**
   * Set from QueryDataModule.getDataModule in initComponents; both the dataSet field and the
   * status label take their data set from it.
   */
  QueryDataModule dataModule;
  BorderLayout mainLayout = new BorderLayout();

  public QueriesViewer() {
    table = new JdbTable();
    scrollPane = new TableScrollPane();
    buttonPanel = new JPanel();
    refreshButton = new JButton();
    saveButton = new JButton();
    southPanel = new JPanel();
    statusPanel = new JPanel();
    statusLabel = new JdbStatusLabel();
    southLayout = new BorderLayout();
    buttonLayout = new GridLayout();
    toolBarPanel = new JPanel();
    navToolBar = new JdbNavToolBar();
    try {
      initComponents();
      // Runs after initComponents, so the table binding made there still sees null; open binds the
      // table again once this field is set.
      dataSet = dataModule.getQueriesDataSet();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void initComponents() throws Exception {
    dataModule = QueryDataModule.getDataModule();
    this.setLayout(mainLayout);
    buttonPanel.setLayout(buttonLayout);
    // dataSet is not yet assigned when this runs; see the constructor.
    table.setDataSet(dataSet);

    //refreshButton
    refreshButton.setText(Res.bundle.getString(Res.refreshButton));
    refreshButton.addActionListener(this);
    saveButton.setText(Res.bundle.getString(Res.saveButton));
    saveButton.addActionListener(this);
    navToolBar.setFloatable(false);
    navToolBar.setButtonStateRefresh(4);
    navToolBar.setButtonStateSave(4);

    //southPanel
    southPanel.setLayout(southLayout);
    // The status label reads the module's data set directly, so it does not depend on the dataSet
    // field being set.
    statusLabel.setDataSet(dataModule.getQueriesDataSet());
    buttonLayout.setHgap(10);
    buttonLayout.setColumns(2);

    //add
    scrollPane.getViewport().add(table, null);
    this.add(scrollPane, BorderLayout.CENTER);
    this.add(southPanel, BorderLayout.SOUTH);
    southPanel.add(statusLabel, BorderLayout.CENTER);
    southPanel.add(statusPanel, BorderLayout.SOUTH);
    statusPanel.add(buttonPanel, null);
    buttonPanel.add(refreshButton, null);
    buttonPanel.add(saveButton, null);
    this.add(toolBarPanel, BorderLayout.NORTH);
    toolBarPanel.add(navToolBar, null);
  }

  public boolean isTypeSupported(DirectoryTreeNode node) {
    // Only the query node whose store name equals the queries-table constant qualifies.
    if (node instanceof QueryTreeNode &&
        ( (DataSetTreeNode) node).getDataStoreName().equals(DirectoryTreeControl.QUERIES_TABLE)) {
      return true;
    }
    return false;
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      table.setDataSet(dataSet);
      // A read-only store makes the table non-editable; otherwise edits are allowed.
      table.setEditable(dataStore.isReadOnly() ? false : true);
      navToolBar.setDataSet(dataSet);
      dataSet.open();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void close() {
    try {
      // Either an edited existing row or an unposted new row triggers the question; YES posts, any
      // other answer cancels, and the data set closes in both cases.
      if (dataSet.isEditing() || dataSet.isEditingNewRow()) {
        if (DataStoreExplorerController.
            displayMessage(Res.bundle.getString(Res.postChangesMessageTitle),
                           Res.bundle.getString(Res.postChangesMessage),
                           DSEMessageDialog.QUESTION) ==
            DSEMessageDialog.YES) {
          dataSet.post();
        }
        else {
          dataSet.cancel();
        }
      }
      dataSet.close();
    }
    catch (DataSetException e) {
      e.printStackTrace();
    }
  }

  public String getTabName() {
    return Res.bundle.getString(Res.queriesTabName);
  }

  public void actionPerformed(ActionEvent e) {
    Object eventSource = e.getSource();
    if (eventSource == refreshButton) {
      if (DataStoreExplorerController.
          displayMessage(Res.bundle.getString(Res.refreshMessageTitle),
                         Res.bundle.getString(Res.refreshMessage),
                         DSEMessageDialog.QUESTION) ==
          DSEMessageDialog.YES) {
        try {
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          // Uses the storeName of the current row; a DataSetException is handed to
          // DBExceptionHandler, and the cursor is reset after the try either way.
          dataModule.refreshQuery(dataSet.getString("storeName"));
        }
        catch (DataSetException ex) {
          DBExceptionHandler.handleException(dataSet, null, ex, true);
        }
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else if (eventSource == saveButton) {
      try {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Unlike refresh, save runs without asking for confirmation.
        dataModule.resolveQuery(dataSet.getString("storeName"));
      }
      catch (DataSetException ex) {
        DBExceptionHandler.handleException(dataSet, null, ex, true);
      }
      setCursor(Cursor.getDefaultCursor());
    }
  }

}
