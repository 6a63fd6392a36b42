/*
 * Property table whose value column gets a drop-down editor for rows that offer fixed choices, and
 * a plain editor otherwise.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

class ExtendedPropsChoiceTable extends JTable
{
  public TableCellEditor getCellEditor(int r, int c)
  {
    if (c == 1)
    {
      String choices[] = panel.model.getChoices(r);
      // For a row whose choices are, say, {"true","false"}, the panel's single shared combo box is
      // refilled with them; a null or empty array falls through to the default text editor.
      if (choices != null && choices.length > 0)
      {
        panel.comboBox.removeAllItems();
        panel.comboBox.setModel(new DefaultComboBoxModel(choices));
        return panel.comboHelper;
      }
    }
    return super.getCellEditor(r, c);
  }

  ExtendedPropsChoiceTable(ExtendedPropsPanel panel)
  {
    this.panel = panel;
  }

  final ExtendedPropsPanel panel;
}
