package com.borland.dbtools.datastoreexplorer;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Cell editor that edits a SQL cell through a button.
 * A single click on the cell starts editing.
 */
class SqlCellEditor extends DefaultCellEditor {

  /**
   * The page whose import table is refreshed when an edit ends with OK.
   */
  final DataStorePumpDialogPage2 page;

  //--- Editor attributes

  SqlDialog sqlDialog;

  /**
   * Text shown when editing began, returned when no dialog is set.
   */
  String lastText;

  //--- Editor's methods


  public Component getTableCellEditorComponent(JTable table, Object value,
                                               boolean isSelected, int row,
                                               int column) {
    ( (JButton) editorComponent). setText(value.toString());
    lastText = value.toString();
    sqlDialog = null;
    return editorComponent;
  }

  public void setSqlDialog(SqlDialog sqlDialog) {
    this.sqlDialog = sqlDialog;
  }

  /**
   * Returns the SQL of the dialog if one is set, else the last text shown.
   */
  public Object getCellEditorValue() {
    if (sqlDialog != null)
      return sqlDialog.getSql();
    else
      return lastText;
  }

  protected void fireEditingStopped() {
    super.fireEditingStopped();
    // Table data is refreshed only when a dialog is set and reports OK.
    if(sqlDialog != null && sqlDialog.isOK()) {
      ((AbstractTableModel)((JTable)page.importTable).getModel()).fireTableDataChanged();
    }
  }

  public SqlCellEditor(DataStorePumpDialogPage2 dsp2, JButton b) {
    // The check box only satisfies the base constructor; the button replaces it as the editor
    // component.
    super(new JCheckBox());
    page = dsp2;
    //--- Sql Dialog
    sqlDialog = null;
    this.editorComponent = b;
    setClickCountToStart(1);
    // The button's action goes to a CellEditorStopListener bound to this editor.
    b.addActionListener(new CellEditorStopListener(this));
  }
}
