/*
 * Lists the procedures of a ProcedureGroupInfo, one row per procedure, in two columns with
 * headings from Res.bundle.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureGroupInfo;

import javax.swing.table.AbstractTableModel;

public class ProcedureGroupViewerModel extends AbstractTableModel
{
  ProcedureGroupInfo group;

  @Override
  public String getColumnName(int column) {
    String ss = "";
    switch (column) {
      case 0:
        ss = Res.bundle.getString(23); break;
      case 1:
        ss = Res.bundle.getString(39); break;
    }
    return ss;
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    Object cell = null;
    switch (col) {
      case 0:
        // Column 0 holds the procedure info object itself, and the default renderer displays it
        // through its toString.
        cell = group.getProcInfo(row);
        break;
      case 1:
        cell = group.getProcInfo(row).getProcedureType();
    }
    return cell;
  }

  @Override
  public int getColumnCount()
  {
    return 2;
  }

  @Override
  public int getRowCount()
  {
    // The row count comes from getProcInfosSize, and getValueAt fetches each row by index through
    // getProcInfo.
    return group.getProcInfosSize();
  }

  public ProcedureGroupViewerModel(ProcedureGroupInfo group)
  {
    this.group = group;
  }
}
