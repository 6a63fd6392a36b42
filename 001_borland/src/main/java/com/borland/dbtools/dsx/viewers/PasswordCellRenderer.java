package com.borland.dbtools.dsx.viewers;

import java.awt.Component;

import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that hides the cell value behind an empty password field.
 */
class PasswordCellRenderer extends JPasswordField implements TableCellRenderer {
  public PasswordCellRenderer(ConnectionsViewer parent) {
  }

  public Component getTableCellRendererComponent(JTable table, Object value,
                                                 boolean isSelected, boolean isFocused,
                                                 int row, int column) {
    return this;
  }
}
