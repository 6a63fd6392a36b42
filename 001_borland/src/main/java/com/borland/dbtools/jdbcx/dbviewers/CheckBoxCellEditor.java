/*
 * Checkbox cell editor that paints its editing component in the table's own background and
 * foreground colours, whatever the selection state; the viewer argument is not kept.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;

class CheckBoxCellEditor extends DefaultCellEditor
{
  public Component getTableCellEditorComponent(JTable jTable, Object value, boolean isSelected, int r, int c)
  {
    // The superclass loads the value into the checkbox; the colours are then overwritten so an
    // edited cell looks like an unselected one, even when isSelected is true.
    Component comp = super.getTableCellEditorComponent(jTable, value, isSelected, r, c);
    if (comp != null)
    {
      comp.setBackground(jTable.getBackground());
      comp.setForeground(jTable.getForeground());
    }
    return comp;
  }

  public CheckBoxCellEditor(DatabaseViewer2 viewer, JCheckBox checkBox)
  {
    super(checkBox);
  }
}
