/*
 * Table cell renderer that reuses one checkbox for every cell, resetting its colours and checked
 * state on each call before returning it.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class CheckBoxCellRenderer extends JCheckBox implements TableCellRenderer
{

  public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column)
  {
    setBackground(table.getBackground());
    setForeground(table.getForeground());
    // The value must be a Boolean; a null or any other type throws here instead of rendering.
    setSelected(((Boolean) value).booleanValue());
    return this;
  }

  CheckBoxCellRenderer(DatabaseViewer2 viewer)
  {
  }
}
