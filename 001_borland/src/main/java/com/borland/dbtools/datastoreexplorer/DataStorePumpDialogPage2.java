/*
 * A wizard page that shows the import-tables dataset from QueryDataModule in an SqlColumnTable
 * grid, with a navigation toolbar bound to the same dataset. A textless button inside an
 * SqlCellEditor has a listener that opens an SqlDialog for a cell's SQL. pageInvoked swaps in a
 * new grid each time the page is shown.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbswing.JdbNavToolBar;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.TableDataSet;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class DataStorePumpDialogPage2 extends JPanel implements DataStorePumpDialogPage {
  JdbNavToolBar navToolBar;
  TableScrollPane tableScroll = new TableScrollPane();

  GridBagLayout layout;
  JdbTable importTable;
  TableDataSet importTables;
  DataStorePumpDialog dialog;
  /**
   * Cell editor built around the textless button whose listener opens the SQL dialog.
   */
  SqlCellEditor sqlButtonAction;

  public void pageInvoked() {
    // the table is rebuilt so that it picks up the current columns
    tableScroll.getViewport().remove(importTable);

    // The fresh table is bound to importTables again before it goes into the viewport.
    importTable = createTable();
    importTable.setDataSet(importTables);
    tableScroll.getViewport().add(importTable);
  }

  public DataStorePumpDialogPage2(DataStorePumpDialog datastorepumpdialog) {
    layout = new GridBagLayout();

    navToolBar = new JdbNavToolBar();

    // dialog is set before initComponents because it is passed to the SqlDialog constructor there.
    dialog = datastorepumpdialog;

    try {
      initComponents();
    } catch(Exception exception) {
      exception.printStackTrace();
    }
  }

  private void initComponents() throws Exception {
    importTable = createTable();

    TextlessButton textlessbutton = new TextlessButton("");

    textlessbutton.setBackground(Color.white);
    textlessbutton.setBorderPainted(false);
    textlessbutton.setMargin(new Insets(0, 0, 0, 0));
    sqlButtonAction = new SqlCellEditor(this, textlessbutton);

    SqlDialog sqldialog = new SqlDialog(dialog, Res.bundle.getString(128));

    textlessbutton.addActionListener(new SqlDialogButtonListener(this, sqldialog, textlessbutton));

    importTables = QueryDataModule.getDataModule().getImportTablesDataSet();

    setLayout(layout);

    importTable.setDataSet(importTables);
    navToolBar.setFloatable(false);
    navToolBar.setButtonStateInsert(4);
    navToolBar.setButtonStateDelete(4);
    navToolBar.setButtonStateDitto(4);
    navToolBar.setButtonStateSave(4);
    navToolBar.setButtonStateRefresh(4);
    navToolBar.setDataSet(importTables);
    add(navToolBar, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    add(tableScroll, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D, 10, 1, new Insets(0, 0, 0, 0), 0, 0));
    tableScroll.getViewport().add(importTable);
  }

  /**
   * Each call builds a new SqlColumnTable tied to this page.
   */
  private JdbTable createTable() {
    SqlColumnTable sqlcolumntable = new SqlColumnTable(this);

    return sqlcolumntable;
  }
}
