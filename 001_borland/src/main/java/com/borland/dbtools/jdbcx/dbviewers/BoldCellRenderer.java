package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Draws the label column of a label/value grid in the table's font made bold.
 */
public class BoldCellRenderer extends DefaultTableCellRenderer
{
  Font boldFont;
  DatabaseInfo databaseInfo;

  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    c.setFont(boldFont);
    return c;
  }

  /**
   * The database whose definition the grid shows now.
   */
  public void setDatabaseInfo(DatabaseInfo databaseInfo)
  {
    this.databaseInfo = databaseInfo;
  }

  public BoldCellRenderer(JTable table)
  {
    boldFont = table.getFont().deriveFont(Font.BOLD);
  }
}
