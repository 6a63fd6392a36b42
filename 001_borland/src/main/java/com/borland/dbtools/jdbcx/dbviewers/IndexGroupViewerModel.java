/*
 * Table model that shows an index array as a grid, one row per index and three fixed columns. It
 * keeps the array it was given and reads it on each call.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.IndexInfo;

import javax.swing.table.AbstractTableModel;

/**
 * One row per index: name, uniqueness and the indexed columns, joined with commas.
 */
public class IndexGroupViewerModel extends AbstractTableModel
{
  IndexInfo[] indexes;

  @Override
  public Object getValueAt(int row, int col)
  {
    IndexInfo index = indexes[row];
    Object o = null;
    switch (col) {
      // The index's toString, which is its name.
      case 0: o = index.toString(); break;
      case 1: o = index.getUnique()? Res.bundle.getString(35): Res.bundle.getString(36); break;
      case 2:
        // A comma goes only between entries, so two columns give "A,B" and an index with no
        // columns gives "".
        String s = "";
        for (int i = 0; i < index.getIndexedColumns().length; i++)  {
          if (s.length() > 0) s += ',';
          s += index.getIndexedColumns()[i];
        }
        o = s;
        break;
    }
    // Any column other than 0 to 2 gets null.
    return o;
  }

  @Override
  public int getColumnCount()
  {
    return 3;
  }

  @Override
  public int getRowCount()
  {
    return indexes.length;
  }

  public IndexGroupViewerModel(IndexInfo[] indexes)
  {
    this.indexes = indexes;
  }
}
