/*
 * Swaps in the owning viewer's shared editor and renderer for two columns of the connections grid,
 * and leaves every other cell to the JdbTable defaults.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.dbswing.JdbTable;
import com.borland.dbtools.datastoreexplorer.QueryDataModule;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Special subclass of JdbTable that provides a custom CellEditor for
 * the properties column and hides the passwords.
 */

class ConnectionsTable extends JdbTable {
  final ConnectionsViewer viewer;

  ConnectionsTable(ConnectionsViewer theViewer) {
    super();
    this.viewer = theViewer;
  }

  public TableCellEditor getCellEditor(int row, int column) {
    // Columns are matched by their displayed name, so the caption in QueryDataModule must stay
    // equal to the header text, or the properties cell falls back to the default editor.
    if(getColumnName(column).equals(QueryDataModule.propertiesColumnCaption))
      return viewer.cellEditor;
    else
      return super.getCellEditor(row, column);
  }

  public TableCellRenderer getCellRenderer(int row, int column) {
    if(getColumnName(column).equals(QueryDataModule.passwordColumnCaption))
      return viewer.renderer;
    else
      return super.getCellRenderer(row, column);
  }
}
