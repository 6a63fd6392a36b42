/*
 * Serves four label and value rows for one ProcedureInfo: catalog, schema, name and remarks.
 * Column 0 holds labels from Res.bundle and column 1 the procedure's values.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureInfo;

import javax.swing.table.AbstractTableModel;

public class ProcedureViewerModel extends AbstractTableModel
{
  ProcedureInfo procedure;

  @Override
  public String getColumnName(int column) {
    // Every column heading is empty.
    String ss = "";
    return ss;
  }

  @Override
  public Object getValueAt(int row, int col)
  {
    Object o = null;
    switch (row) {
      case 0:
        // Any column other than 0 gets the value, so only getColumnCount keeps the grid at two
        // columns. Rows past 3 return null.
        if (col == 0)
          o = Res.bundle.getString(46);
        else
          o = procedure.getCatalog();
        break;
      case 1:
        if (col == 0)
          o = Res.bundle.getString(47);
        else
          o = procedure.getSchema();
        break;
      case 2:
        if (col == 0)
          o = Res.bundle.getString(23);
        else
          o = procedure.getName();
        break;
      case 3:
        if (col == 0)
          o = Res.bundle.getString(48);
        else
          o = procedure.getRemarks();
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
    return 4;
  }

  public ProcedureViewerModel(ProcedureInfo procedure)
  {
    this.procedure = procedure;
  }
}
