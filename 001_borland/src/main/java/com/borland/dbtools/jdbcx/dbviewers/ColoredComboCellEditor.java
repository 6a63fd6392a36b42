/*
 * Combo box cell editor that shows its editor in the table's background and foreground colours
 * rather than any selection colours.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;

class ColoredComboCellEditor extends DefaultCellEditor
{
  public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int r, int c)
  {
    // The superclass sets the combo's selected item from the value; only the colours are changed
    // afterwards, and only when a component was returned.
    Component comp = super.getTableCellEditorComponent(jTable, value, isSelected, r, c);
    if (comp != null)
    {
      comp.setBackground(jTable.getBackground());
      comp.setForeground(jTable.getForeground());
    }
    return comp;
  }

  public ColoredComboCellEditor(ExtendedPropsPanel panel, JComboBox jcomboBox)
  {
    super(jcomboBox);
  }
}
