/*
 * Serves a fixed table of five rows and two columns for one ColumnInfo. Column 0 holds a label
 * from Res.bundle and column 1 the matching value, read from the column on each call.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ColumnInfo;

import javax.swing.table.AbstractTableModel;

public class FieldViewerModel extends AbstractTableModel
{
  ColumnInfo column;

  @Override
  public Object getValueAt(int row, int col)
  {
    Object o = null;
    // Rows 0 to 4 give native type, length, decimal length, nullability and SQL type, with labels
    // from bundle indexes 24, 25, 28, 26 and 27 in that order. Any other row or column leaves
    // null, which shows as a blank cell.
    switch (row) {
      case 0:
        switch (col) {
          case 0: o = Res.bundle.getString(24); break;
          case 1: o = column.getNativeType(); break;
        }
        break;
      case 1:
        switch (col) {
          case 0: o = Res.bundle.getString(25); break;
          // The int is boxed because getValueAt returns Object.
          case 1: o = new Integer(column.getLength()); break;
        }
        break;
      case 2:
        switch (col) {
          case 0: o = Res.bundle.getString(28); break;
          case 1: o = new Integer(column.getDecimalLength()); break;
        }
        break;
      case 3:
        switch (col) {
          case 0: o = Res.bundle.getString(26); break;
          case 1: o = column.getNullabilityAsString(); break;
        }
        break;
      case 4:
        switch (col) {
          case 0: o = Res.bundle.getString(27); break;
          case 1: o = new Integer(column.getSqlType()); break;
        }
        break;
    }
    return o;
  }

  @Override
  public int getColumnCount()
  {
    return 2;
  }

  @Override
  public int getRowCount()
  {
    return 5;
  }

  public FieldViewerModel(ColumnInfo column)
  {
    this.column = column;
  }
}
