/*
 * Opens the SQL dialog next to the pressed button, preloaded with the editor's last SQL text, and
 * refreshes the whole import table when the dialog reports OK.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

class SqlDialogButtonListener
    implements ActionListener
{
  final DataStorePumpDialogPage2 page;
  private final SqlDialog sqlDialog;
  private final JButton button;

  SqlDialogButtonListener(DataStorePumpDialogPage2 page, SqlDialog sqlDialog,
                          JButton button) {
    this.page = page;
    this.sqlDialog = sqlDialog;
    this.button = button;
  }

  public void actionPerformed(ActionEvent e) {
    try {
      page.sqlButtonAction.setSqlDialog(sqlDialog);
      sqlDialog.setLocationRelativeTo(button);
      sqlDialog.setSql(page.sqlButtonAction.lastText);

      // The isOK check relies on show returning only after the dialog closes, as it does for a
      // modal dialog.
      sqlDialog.show();
      if (sqlDialog.isOK()) {
        ( (AbstractTableModel) ((JTable) page.importTable).getModel()).fireTableDataChanged();
      }
    }
    catch (Exception ex) {
      // Any exception is printed and otherwise swallowed, leaving the table as it was.
      ex.printStackTrace();
    }
  }
}
