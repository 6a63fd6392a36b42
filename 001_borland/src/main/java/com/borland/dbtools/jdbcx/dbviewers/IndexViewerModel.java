/*
 * Presents one IndexInfo as a table with three columns: a label, an indexed field name and its
 * direction. Row 0 reports uniqueness and each later row shows one indexed column, so an index on
 * three columns gives four rows.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.IndexInfo;

import javax.swing.table.AbstractTableModel;

public class IndexViewerModel extends AbstractTableModel
{
  IndexInfo index;

  @Override
  public Object getValueAt(int row, int col)
  {
    Object o = null;
    // Row 1 holds the label for the column list along with the first indexed column. Rows 2 and up
    // show entry row-1 with no label. Row 0 has no value in column 2, so that cell stays null.
    switch (row) {
      case 0:
        switch (col) {
          case 0: o = Res.bundle.getString(34); break;
          case 1: o = index.getUnique()? Res.bundle.getString(35): Res.bundle.getString(36); break;
        }
        break;
      case 1:
        switch (col) {
          case 0: o = Res.bundle.getString(37); break;
          case 1: o = index.getIndexedColumns()[0].getField().getFieldName(); break;
          case 2: o = index.getIndexedColumns()[0].getDirectionString(); break;
        }
        break;
      default:
        switch (col) {
          case 1: o = index.getIndexedColumns()[row-1].getField().getFieldName(); break;
          case 2: o = index.getIndexedColumns()[row-1].getDirectionString(); break;
        }
        break;
    }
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
    // One row for uniqueness plus one per indexed column; an index with no columns gives a single
    // row.
    return 1 + index.getIndexedColumns().length;
  }

  public IndexViewerModel(IndexInfo index)
  {
    this.index = index;
  }
}
