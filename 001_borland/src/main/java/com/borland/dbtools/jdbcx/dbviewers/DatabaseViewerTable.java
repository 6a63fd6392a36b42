/*
 * Table that swaps in the viewer's own renderer and editors for fixed cells in column 1, and uses
 * JTable's defaults for every other cell.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

class DatabaseViewerTable extends JTable
{
  public TableCellRenderer getCellRenderer(int r, int c)
  {
    // Row 3 of column 1 is drawn with the viewer's renderer; these view positions are fixed, so
    // the model must keep those properties on rows 3 and 4.
    if (c == 1 && r == 3)
    {
      return viewer.cellRenderer;
    }
    else
    {
      return super.getCellRenderer(r, c);
    }
  }

  public TableCellEditor getCellEditor(int r, int c)
  {
    TableCellEditor ed;
    // Row 3 is edited with defaultEditor, row 4 with cellEditor, and any other cell falls back to
    // the column's default.
    if (c == 1 && r == 3)
    {
      ed = viewer.defaultEditor;
    }
    else if (c == 1 && r == 4)
    {
      ed = viewer.cellEditor;
    }
    else
    {
      ed = super.getCellEditor(r, c);
    }
    return ed;
  }

  final DatabaseViewer2 viewer;

  DatabaseViewerTable(DatabaseViewer2 viewer)
  {
    this.viewer = viewer;
  }
}
