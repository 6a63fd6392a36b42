package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ColumnInfo;
import com.borland.dbtools.jdbcx.metadata.PrimaryKeyGroup;

import javax.swing.table.AbstractTableModel;

/**
 * One row per key column, with the column name in column 1. Only row 0 carries the key's name,
 * in column 0.
 */
public class PrimaryKeyGroupViewerModel extends AbstractTableModel
{
  PrimaryKeyGroup group;

  @Override
  public Object getValueAt(int row, int col)
  {
    Object o = null;
    switch (col) {
      case 0:
        if (row == 0) o = group.getPrimaryKey().getName();
        break;
      case 1:
        // A key column the loader could not match to a table field is an empty cell.
        ColumnInfo field = group.getPrimaryKey().getPrimaryKeyFields()[row];
        o = field == null ? null : field.getFieldName();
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
    return group.getPrimaryKey().getPrimaryKeyFields().length;
  }

  public PrimaryKeyGroupViewerModel(PrimaryKeyGroup group)
  {
    this.group = group;
  }
}
