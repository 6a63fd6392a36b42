/*
 * A wizard page for choosing a source connection and the tables to import from it. Choosing a
 * connection in the combo clears everything, opens a Database, hands it to the dialog's
 * dataStorePump and lists the tables it returns. Moving a table right inserts a row into the
 * import-tables dataset from QueryDataModule, and moving it left deletes that row; both then call
 * moveItem, so the imported list and the dataset rows stay in step. reloadTables rebuilds both
 * lists from tables and those rows, and updateButtonStates ties the arrow buttons to the list
 * selections and tells the dialog.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.border.TitledBorder;

public class DataStorePumpDialogPage1 extends JPanel implements DataStorePumpDialogPage {
  /**
   * Tables of the open connection, as returned by getTables. It is set to an empty array on each
   * connection change, so a failed open or the placeholder entry leaves both lists empty.
   */
  TableDesc[] tables;

  /**
   * Import rows; each holds the table name, store name, select SQL and the TableDesc object
   * itself, which removeTable and reloadTables match by identity (==), not by equals.
   */
  TableDataSet importTables;
  GridBagLayout mainLayout = new GridBagLayout();
  DataStorePumpDialog dialog;
  JButton removeAllButton;
  JButton removeButton;
  JButton addAllButton;
  JButton addButton;
  GridBagLayout buttonLayout;
  JPanel buttonPanel;
  JList importedList;
  JList availableList;
  JScrollPane importedScroll;
  JScrollPane availableScroll;
  JLabel importedLabel;
  JLabel availableLabel;
  GridBagLayout topLayout;
  GridBagLayout listsLayout;
  TitledBorder listsBorder;
  TitledBorder connectionBorder;
  JPanel connectionPanel;
  JPanel listsPanel;
  JButton newConnectionButton;
  JComboBox connectionCombo;

  /**
   * Builds the combo entries: a placeholder at index 0, then one descriptor per row of the
   * connections dataset, in row order. Any exception ends the read quietly, and the vector keeps
   * the placeholder and the rows read so far.
   */
  Vector loadConnections() {
    TableDataSet connectionsDataSet = QueryDataModule.getDataModule().getConnectionsDataSet();
    Vector connections = new Vector();

    try {
      // the first entry is an empty connection meaning "none selected"
      connections.addElement(new DataStoreConnectionDescriptor(null, "", "", "", "", null));

      connectionsDataSet.open();
      // first() plus next() until inBounds() is false visits each row once; an empty dataset
      // yields only the placeholder.
      connectionsDataSet.first();

      while (connectionsDataSet.inBounds()) {
        // The properties column is stored as text and parsed back into a Properties object for the
        // descriptor.
        Properties properties = QueryDataModule.parseProperties(
          connectionsDataSet.getString(QueryDataModule.propertiesColumnString));

        connections.addElement(new DataStoreConnectionDescriptor(null,
          connectionsDataSet.getString(QueryDataModule.urlColumnString),
          connectionsDataSet.getString(QueryDataModule.usernameColumnString),
          connectionsDataSet.getString(QueryDataModule.passwordColumnString),
          connectionsDataSet.getString(QueryDataModule.driverColumnString), properties));

        connectionsDataSet.next();
      }

      connectionsDataSet.close();
    } catch (Exception e) {
    }

    return connections;
  }

  /**
   * Add All and Remove All follow the selection, not the list size. reloadTables and moveItem
   * select an item whenever a list is left non-empty, so a non-empty list usually has its buttons
   * enabled. The dialog's updateButtons is called after every change here.
   */
  void updateButtonStates() {
    boolean hasAvailableSelection = availableList.getSelectedIndex() != -1;
    boolean hasImportedSelection = importedList.getSelectedIndex() != -1;

    addButton.setEnabled(hasAvailableSelection);
    addAllButton.setEnabled(hasAvailableSelection);
    removeButton.setEnabled(hasImportedSelection);
    removeAllButton.setEnabled(hasImportedSelection);

    dialog.updateButtons();
  }

  /**
   * Resets the page before a new connection is loaded. A failure while deleting the import rows is
   * ignored, so the lists may be empty while rows remain.
   */
  void clearTables() {
    ((DefaultListModel) importedList.getModel()).removeAllElements();
    ((DefaultListModel) availableList.getModel()).removeAllElements();

    try {
      importTables.deleteAllRows();
    } catch (Exception ex) {
    }
  }

  /**
   * Order matters: the old lists are cleared and tables emptied first, so a connection that fails
   * to open ends with empty lists rather than stale ones. reloadTables and updateButtonStates then
   * run on whatever tables holds. The caller's cursor is saved and restored around the work; 3 is
   * Cursor.WAIT_CURSOR.
   */
  void onConnectionChanged(ItemEvent itemevent) {
    Cursor cursor = dialog.getCursor();

    dialog.setCursor(Cursor.getPredefinedCursor(3));
    clearTables();
    tables = new TableDesc[0];

    ConnectionDescriptor connectionDescriptor = (ConnectionDescriptor) connectionCombo.getSelectedItem();

    // An empty URL marks the placeholder from loadConnections, so no database is opened for it.
    if (connectionDescriptor.getConnectionURL().length() > 0) {
      try {
        Database database = new Database();
        database.setConnection(connectionDescriptor);

        database.openConnection();
        // The pump gets the new database before getTables is called on it.
        dialog.dataStorePump.setDatabase(database);
        tables = dialog.dataStorePump.getTables();
      } catch (Exception exception) {
        // tables stays the empty array here, so the page ends with no available tables after the
        // error is shown.
        DBExceptionHandler.getInstance().setAllowExit(false);
        DBExceptionHandler.handleException(null, this, exception, true);
      }
    }

    reloadTables();
    updateButtonStates();

    dialog.setCursor(cursor);
  }

  /**
   * Adds a connection entered in ConnectionDialog to the connections dataset, rebuilds the combo
   * and selects the new entry. Any failure here cancels the unposted row and is reported.
   */
  void onNewConnection(ActionEvent actionevent) {
    DatabaseInfo databaseinfo = DatabaseInfo.getSampleDatabaseInfo();
    ConnectionDialog connectiondialog = new ConnectionDialog(dialog.owner,
      databaseinfo);

    connectiondialog.setLocationRelativeTo(dialog);
    connectiondialog.show();

    if (connectiondialog.isOK()) {
      // URL, driver and extended properties come from databaseinfo, which the dialog was given,
      // while the user name and password come from the dialog itself.
      ConnectionDescriptor connectiondescriptor = new DataStoreConnectionDescriptor(null, databaseinfo.getURL(),
        connectiondialog.getUserName(),
        connectiondialog.getPassword(),
        databaseinfo.getDriver(),
        databaseinfo.getExtendedProperties());

      try {
        TableDataSet tabledataset = QueryDataModule.getDataModule().getConnectionsDataSet();

        // loadConnections closes this dataset after reading, so it may be closed here.
        if (!tabledataset.isOpen()) {
          tabledataset.open();
        }

        tabledataset.insertRow(false);
        tabledataset.setString(QueryDataModule.driverColumnString,
                               connectiondescriptor.getDriver());
        tabledataset.setString(QueryDataModule.urlColumnString,
                               connectiondescriptor.getConnectionURL());
        tabledataset.setString(QueryDataModule.passwordColumnString,
                               connectiondescriptor.getPassword());
        tabledataset.setString(QueryDataModule.propertiesColumnString,
                               databaseinfo.getStringifiedExtendedProperties());
        tabledataset.setString(QueryDataModule.usernameColumnString,
                               connectiondescriptor.getUserName());
        // After posting, the dataset is closed and loadConnections reopens it to rebuild the full
        // list, including the new row.
        tabledataset.post();
        tabledataset.close();

        Vector connections = loadConnections();

        // A DefaultComboBoxModel built from a non-empty Vector selects its first element, the
        // placeholder, until the loop below finds the new entry.
        connectionCombo.setModel(new DefaultComboBoxModel(connections));

        int i = connectionCombo.getItemCount();

        for (int j = 0; j < i; j++) {
          // The new entry is found with equals, not identity, because loadConnections created
          // fresh descriptor objects; if none matches, the placeholder stays selected.
          if (((DataStoreConnectionDescriptor) connectionCombo.getItemAt(j))
            .equals(connectiondescriptor)) {
            connectionCombo.setSelectedIndex(j);

            return;
          }
        }
      } catch (Exception exception) {
        try {
          // A failure of cancel itself is ignored so that the original exception is still the one
          // reported.
          QueryDataModule.getDataModule().getConnectionsDataSet().cancel();
        } catch (Exception ex) {
        }
        DBExceptionHandler.getInstance().setAllowExit(false);
        DBExceptionHandler.handleException(null, this, exception, true);
      }
    }
  }

  /**
   * The count is read once; each pass selects index 0 and removes it, so with 3 items the top item
   * is removed three times as the list shifts up.
   */
  void onRemoveAll(ActionEvent actionevent) {
    int i = importedList.getModel().getSize();

    for (int j = 0; j < i; j++) {
      importedList.setSelectedIndex(0);
      removeTable();
    }
  }

  void onRemoveSelected(ActionEvent actionevent) {
    int selected[] = importedList.getSelectedIndices();
    int i = selected.length;

    // each removal shifts the following indices down by one
    for (int j = 0; j < i; j++) {
      // getSelectedIndices is ascending; for selected {1, 3, 4} the loop selects 1, then 2, then
      // 2, which are the original items 1, 3 and 4.
      importedList.setSelectedIndex(selected[j] - j);
      removeTable();
    }
  }

  /**
   * Deletes only the first import row whose TableDesc is the same object as the selected item,
   * then moves that item back to the available list. If no row matches, the item is still moved.
   */
  void removeTable() {
    TableDesc tabledesc = (TableDesc) importedList.getSelectedValue();

    try {
      importTables.first();

      while (importTables.inBounds()) {
        if (importTables.getObject(QueryDataModule.tableDescColumnString) ==
            tabledesc) {
          importTables.deleteRow();
          break;
        }

        importTables.next();
      }

      moveItem(importedList, availableList);
    } catch (Exception exception) {
      DBExceptionHandler.getInstance().setAllowExit(false);
      DBExceptionHandler.handleException(null, this, exception, true);
      // After an error the lists are rebuilt from tables and the dataset rows, so they again match
      // whatever rows remain.
      reloadTables();
    }
  }

  /**
   * Same pattern as onRemoveAll: the size is read once and index 0 is added on each pass.
   */
  void onAddAll(ActionEvent actionevent) {
    int i = availableList.getModel().getSize();

    for (int j = 0; j < i; j++) {
      availableList.setSelectedIndex(0);
      addTable();
    }
  }

  void onAddSelected(ActionEvent actionevent) {
    int selected[] = availableList.getSelectedIndices();
    int i = selected.length;

    // each removal shifts the following indices down by one
    for (int j = 0; j < i; j++) {
      // For selected {0, 2} the loop selects 0 and then 1, which is the original item 2.
      availableList.setSelectedIndex(selected[j] - j);
      addTable();
    }
  }

  /**
   * The TableDesc is stored as an object in the row so later removals and reloads can match it by
   * identity; table name and store name both start as the source table name.
   */
  void addTable() {
    TableDesc tabledesc = (TableDesc) availableList.getSelectedValue();

    try {
      importTables.insertRow(false);
      importTables.setString(QueryDataModule.tableNameColumnString, tabledesc.getTable());
      importTables.setString(QueryDataModule.storeNameColumnString, tabledesc.getTable());
      importTables.setString(QueryDataModule.sqlColumnString,
                             dialog.dataStorePump.getSelectForTable(tabledesc));
      importTables.setObject(QueryDataModule.tableDescColumnString, tabledesc);
      importTables.post();
      // moveItem runs only after post succeeds; on failure the pending insert is cancelled and the
      // item stays in the available list.
      moveItem(availableList, importedList);
    } catch (Exception exception) {
      try {
        importTables.cancel();
      } catch (Exception ex) {
      }
      DBExceptionHandler.getInstance().setAllowExit(false);
      DBExceptionHandler.handleException(null, this, exception, true);
    }
  }

  /**
   * Does nothing when source has no selection. Otherwise it moves the selected item to the end of
   * target and selects it there.
   */
  void moveItem(JList source, JList target) {
    int i = source.getSelectedIndex();

    if (i != -1) {
      Object item = source.getSelectedValue();
      DefaultListModel targetModel = (DefaultListModel) target.getModel();

      targetModel.addElement(item);
      // The moved item is selected in the target before it is removed from the source.
      target.setSelectedIndex(targetModel.size() - 1);

      DefaultListModel sourceModel = (DefaultListModel) source.getModel();

      sourceModel.removeElementAt(i);

      if (sourceModel.size() > 0) {
        // The source keeps the same index, or the last one when the removed item was last:
        // removing index 2 of 3 items leaves 2 and selects index 1.
        source.setSelectedIndex(i < sourceModel.size() ? i :
                               sourceModel.size() - 1);
      }

      updateButtonStates();
    }
  }

  /**
   * Empty: this page does no work when it is shown.
   */
  public void pageInvoked() {
  }

  /**
   * All widgets are created before dialog is set and initComponents runs. dialog must be set first
   * because initComponents ends with updateButtonStates, which calls dialog.updateButtons.
   * Exceptions from setup are only printed.
   */
  public DataStorePumpDialogPage1(DataStorePumpDialog datastorepumpdialog) {
    connectionCombo = new JComboBox();
    newConnectionButton = new JButton();
    listsPanel = new JPanel();
    connectionPanel = new JPanel();
    listsLayout = new GridBagLayout();
    topLayout = new GridBagLayout();
    availableLabel = new JLabel();
    importedLabel = new JLabel();
    availableScroll = new JScrollPane();
    importedScroll = new JScrollPane();
    availableList = new JList();
    importedList = new JList();
    buttonPanel = new JPanel();
    buttonLayout = new GridBagLayout();
    addButton = new JButton();
    addAllButton = new JButton();
    removeButton = new JButton();
    removeAllButton = new JButton();

    dialog = datastorepumpdialog;

    try {
      initComponents();
    } catch(Exception exception) {
      exception.printStackTrace();
    }
  }

  private void initComponents() throws Exception {
    // Both list models must be DefaultListModel, since clearTables, moveItem and reloadTables cast
    // to that type.
    importedList.setModel(new DefaultListModel());
    availableList.setModel(new DefaultListModel());
    importTables = QueryDataModule.getDataModule().getImportTablesDataSet();
    connectionBorder = new TitledBorder(Res.bundle.getString(123));
    listsBorder = new TitledBorder("");
    this.setLayout(mainLayout);
    newConnectionButton.setText(Res.bundle.getString(124));
    newConnectionButton.addActionListener(new DataStorePumpPage1FifthActionForwarder(this));
    connectionPanel.setBorder(connectionBorder);
    connectionPanel.setLayout(topLayout);
    listsPanel.setBorder(listsBorder);
    listsPanel.setLayout(listsLayout);
    listsBorder.setTitle(Res.bundle.getString(125));
    availableLabel.setText(Res.bundle.getString(126));
    importedLabel.setText(Res.bundle.getString(127));
    buttonPanel.setLayout(buttonLayout);
    addButton.setText(">");
    addButton.addActionListener(new DataStorePumpPage1FourthActionForwarder(this));
    addAllButton.setText(">>");
    addAllButton.addActionListener(new DataStorePumpPage1ThirdActionForwarder(this));
    removeButton.setText("<");
    removeButton.addActionListener(new DataStorePumpPage1SecondActionForwarder(this));
    removeAllButton.setText("<<");
    removeAllButton.addActionListener(new DataStorePumpPage1FirstActionForwarder(this));
    connectionCombo.addItemListener(new DataStorePumpPage1ItemForwarder(this));
    connectionCombo.setPreferredSize(new Dimension(256, 24));
    // The combo starts with the placeholder selected, so both lists start empty.
    connectionCombo.setModel(new DefaultComboBoxModel(loadConnections()));
    // GridBag constants used here: anchor 17 is WEST and 10 is CENTER; fill 2 is HORIZONTAL, 1 is
    // BOTH and 0 is NONE.
    connectionPanel.add(connectionCombo, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    connectionPanel.add(newConnectionButton,
                        new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 5, 0, 0), 0, 0));
    // The lists panel sits at row 3, below the connection panel at row 0, and takes all extra
    // space (weights 1.0).
    this.add(listsPanel, new GridBagConstraints(0, 3, 2, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    listsPanel.add(availableLabel, new GridBagConstraints(0, 0, 2, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    listsPanel.add(importedLabel, new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    listsPanel.add(availableScroll, new GridBagConstraints(0, 1, 1, 6, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    availableScroll.getViewport().add(availableList, null);
    listsPanel.add(importedScroll, new GridBagConstraints(3, 1, 1, 6, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    // The arrow buttons sit in column 1, between the available list in column 0 and the imported
    // list in column 3.
    listsPanel.add(buttonPanel, new GridBagConstraints(1, 1, 1, 6, 0.0D, 0.0D, 10, 0, new Insets(0, 5, 0, 5), 0, 0));
    buttonPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(addAllButton, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(removeButton, new GridBagConstraints(0, 2, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel.add(removeAllButton, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    importedScroll.getViewport().add(importedList, null);
    this.add(connectionPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    // Both lists are empty here, so all four arrow buttons start disabled.
    updateButtonStates();
  }

  /**
   * Rebuilds both lists from tables and the import rows: each row's TableDesc goes to the imported
   * list, and the same object, if present, is taken out of the available ones. A row whose
   * TableDesc is not in tables is still shown as imported. Errors are printed and may leave the
   * lists partly filled.
   */
  private void reloadTables() {
    try {
      Vector available = new Vector();

      int i = tables.length;

      for (int j = 0; j < i; j++) {
        available.addElement(tables[j]);
      }

      DefaultListModel importedModel = (DefaultListModel) importedList.getModel();

      // The imported model is emptied in place, while the available list gets a new model below.
      importedModel.removeAllElements();
      importTables.first();

      // tables already chosen for import are taken out of the available ones
      while (importTables.inBounds()) {
        TableDesc tabledesc = (TableDesc) importTables.getObject(QueryDataModule.tableDescColumnString);

        for (int k = 0; k < available.size(); k++) {
          if (available.elementAt(k) == tabledesc) {
            available.removeElementAt(k);
            break;
          }
        }

        importedModel.addElement(tabledesc);
        importTables.next();
      }

      DefaultListModel availableModel = new DefaultListModel();
      int availableCount = available.size();

      for (int i1 = 0; i1 < availableCount; i1++) {
        availableModel.addElement(available.elementAt(i1));
      }

      availableList.setModel(availableModel);

      if (availableCount > 0) {
        // Selecting the first available table is what lets updateButtonStates enable Add and Add
        // All.
        availableList.setSelectedIndex(0);
      }
    } catch (Exception exception) {
      System.out.println(exception);
    }
  }

  /**
   * Returns every item of the imported list in display order, not the list's current selection, as
   * a new Vector on each call.
   */
  public Vector getSelectedTableDescs() {
    Vector tableDescs = new Vector();
    int i = importedList.getModel().getSize();

    for (int j = 0; j < i; j++) {
      tableDescs.addElement(importedList.getModel().getElementAt(j));
    }

    return tableDescs;
  }

  /**
   * Selects item by identity, or the first item if item is absent. Does nothing on an empty list.
   */
  private void selectItem(JList jlist, Object item) {
    ListModel listmodel = jlist.getModel();
    int i = listmodel.getSize();

    for (int j = 0; j < i; j++) {
      if (listmodel.getElementAt(j) == item) {
        jlist.setSelectedIndex(j);
        break;
      }
    }

    // The fallback to index 0 applies only when no item is selected after the search.
    if (i > 0 && jlist.getSelectedIndex() < 0) {
      jlist.setSelectedIndex(0);
    }
  }
}
