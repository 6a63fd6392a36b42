/*
 * Table model with one column listing the TableInfo entries of a TableGroupInfo, one per row; with
 * a null group it reports zero rows and columns.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.TableGroupInfo;

import javax.swing.table.AbstractTableModel;

public class TableGroupViewerModel extends AbstractTableModel  {
    public Object getValueAt(int row, int column) {
  // The column index is ignored, since the model has at most one column.
  return (tableGroupInfo == null ? null : tableGroupInfo.getTableInfo(row));
    }
    public int getColumnCount() {
        return(tableGroupInfo == null ? 0 : 1);
    }
    public int getRowCount() {
        return(tableGroupInfo == null ? 0 : tableGroupInfo.getTableInfosSize());
    }
    public TableGroupViewerModel(TableGroupInfo tgi)
    {
        super();
        tableGroupInfo = tgi;
    }
    TableGroupInfo tableGroupInfo;
}
