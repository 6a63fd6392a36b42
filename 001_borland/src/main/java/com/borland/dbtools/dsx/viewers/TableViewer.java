/*
 * Shows a datastore table node in an editable grid, with navigation controls and a status line.
 * open builds a fresh QueryDataSet, points it at the given store and table name, binds the grid,
 * navigation field, status label and toolbar to it, and then opens it. close resolves any pending
 * edit, closes the dataset and unbinds those same four components. buildUi runs from the
 * constructor while dataSet is still null, so the components start out unbound.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbswing.JdbNavField;
import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.JdbStatusLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dbtools.datastoreexplorer.DSEMessageDialog;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorerController;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.sql.dataset.QueryDataSet;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This viewer displays the contents of a table node in the directory tree in a JdbTable.
 */
public class TableViewer extends JPanel implements Viewer {
  BorderLayout mainLayout = new BorderLayout();
  FlowLayout toolBarLayout;
  JPanel toolBarPanel;
  BorderLayout southLayout;
  JLabel label;
  JPanel southPanel;
  JdbStatusLabel statusLabel;
  JdbNavToolBar navToolBar;
  JdbNavField navField;
  BorderLayout northLayout;
  JPanel northPanel;
  TableScrollPane scrollPane;
  JdbTable table;
  QueryDataSet dataSet;

  public TableViewer() {
    table = new JdbTable();
    scrollPane = new TableScrollPane();
    northPanel = new JPanel();
    northLayout = new BorderLayout();
    navField = new JdbNavField();
    navToolBar = new JdbNavToolBar();
    statusLabel = new JdbStatusLabel();
    southPanel = new JPanel();
    label = new JLabel();
    southLayout = new BorderLayout();
    toolBarPanel = new JPanel();
    toolBarLayout = new FlowLayout();
    try {
      buildUi();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void close() {
    if(dataSet != null) try {
      // Before closing, a row still being edited or inserted is either posted or cancelled,
      // according to the user's answer to the save prompt.
      if(dataSet.isEditing() || dataSet.isEditingNewRow()) {
        if(DataStoreExplorerController.displayMessage(Res.bundle.getString(1),Res.bundle.getString(2), DSEMessageDialog.QUESTION) == DSEMessageDialog.YES)
          dataSet.post();
        else
          dataSet.cancel();
      }
      dataSet.close();
    } catch(DataSetException exc) {
      exc.printStackTrace();
    }
    // These steps also run when posting or closing threw a DataSetException, so the viewer is
    // detached from the old dataset in that case too.
    dataSet = null;

    // Unplug the components from the previous dataset.
    table.setDataSet(null);
    navField.setDataSet(null);
    statusLabel.setDataSet(null);
    navToolBar.setDataSet(null);
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      // A new dataset is created on every call, and any previous one is replaced without being
      // closed here; only close closes it.
      dataSet = new QueryDataSet();
      dataSet.close();
      String dataStoreName = ((DataSetTreeNode)node).getDataStoreName();

      // Make sure the dataset is working with the correct dataStore.
      if(dataSet.getStore() != dataStore)
        dataSet.setStore(dataStore);
      if(!dataStoreName.equals(dataSet.getStoreName()))
        dataSet.setStoreName(dataStoreName);

      // Make sure the components that operate on the dataset are connected to the dataset.
      table.setDataSet(dataSet);
      // Editing in the grid is allowed only when the store is not read-only.
      table.setEditable(!dataStore.isReadOnly());
      navField.setDataSet(dataSet);
      statusLabel.setDataSet(dataSet);
      navToolBar.setDataSet(dataSet);

      // Now open the dataset.
      dataSet.open();
    } catch(Exception exc) {
      // Failures, including a node that is not a DataSetTreeNode, are printed, which can leave
      // dataSet assigned but not open.
      exc.printStackTrace();
    }
  }

  public boolean isTypeSupported(DirectoryTreeNode node) {
    if(node instanceof DataSetTreeNode) {
      // Only dataset nodes of this one store type are accepted; every other node is rejected.
      if(((DataSetTreeNode)node).getDataStoreType() == -32768)
        return true;
    }
    return false;
  }

  public String getTabName() {
    return Res.bundle.getString(35);
  }

  private void buildUi() throws Exception {
    this.setLayout(mainLayout);
    northPanel.setLayout(northLayout);
    // dataSet is null at this point, so these calls bind nothing until open runs.
    navField.setDataSet(dataSet);
    table.setDataSet(dataSet);
    statusLabel.setDataSet(dataSet);
    southPanel.setLayout(southLayout);
    label.setText(Res.bundle.getString(23));
    toolBarPanel.setLayout(toolBarLayout);
    navToolBar.setDataSet(dataSet);
    navToolBar.setFloatable(false);
    navToolBar.setButtonStateRefresh(4);
    navToolBar.setButtonStateSave(4);
    northPanel.add(southPanel, BorderLayout.SOUTH);
    northPanel.add(toolBarPanel, BorderLayout.CENTER);
    southPanel.add(navField, BorderLayout.CENTER);
    southPanel.add(label, BorderLayout.WEST);
    toolBarPanel.add(navToolBar, null);
    scrollPane.getViewport().add(table, null);
    this.add(scrollPane, BorderLayout.CENTER);
    this.add(northPanel, BorderLayout.NORTH);
    this.add(statusLabel, BorderLayout.SOUTH);
  }
}
