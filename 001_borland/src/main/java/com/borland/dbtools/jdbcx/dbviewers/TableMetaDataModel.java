package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.TableInfo;

import javax.swing.table.AbstractTableModel;

/**
 * The label/value rows the driver reported for a table (column 0 the label, column 1 the value).
 * A null table gives an empty grid.
 */
public class TableMetaDataModel extends AbstractTableModel
{
  TableInfo tableInfo;

  @Override
  public Object getValueAt(int row, int col)
  {
    return tableInfo.getMetaDataElement(row, col);
  }

  @Override
  public int getColumnCount()
  {
    return tableInfo == null ? 0 : tableInfo.getMetaDataColumnCount();
  }

  @Override
  public int getRowCount()
  {
    return tableInfo == null ? 0 : tableInfo.getMetaDataRowCount();
  }

  public TableMetaDataModel(TableInfo tableInfo)
  {
    this.tableInfo = tableInfo;
  }
}
