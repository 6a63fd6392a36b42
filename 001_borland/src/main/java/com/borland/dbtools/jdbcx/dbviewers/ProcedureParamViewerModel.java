/*
 * Serves four rows and two columns for one ProcedureParameterInfo: parameter type, native type,
 * precision and length, each paired with a bundle label in column 0. Values are read from the
 * parameter on each call.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureParameterInfo;

import javax.swing.table.AbstractTableModel;

public class ProcedureParamViewerModel extends AbstractTableModel
{
  ProcedureParameterInfo parameter;

  @Override
  public Object getValueAt(int row, int col)
  {
    Object o = null;
    // Rows or columns outside this grid return null and show as blank cells. The labels use bundle
    // indexes 40 to 43 in row order.
    switch (row) {
      case 0:
        switch (col) {
          case 0: o = Res.bundle.getString(40); break;
          case 1: o = parameter.getParameterType(); break;
        }
        break;
      case 1:
        switch (col) {
          case 0: o = Res.bundle.getString(41); break;
          case 1: o = parameter.getNativeType(); break;
        }
        break;
      case 2:
        switch (col) {
          case 0: o = Res.bundle.getString(42); break;
          // Boxed as Integer because the table model works with Objects.
          case 1: o = new Integer(parameter.getPrecision()); break;
        }
        break;
      case 3:
        switch (col) {
          case 0: o = Res.bundle.getString(43); break;
          case 1: o = new Integer(parameter.getLength()); break;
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
    return 4;
  }

  public ProcedureParamViewerModel(ProcedureParameterInfo parameter)
  {
    this.parameter = parameter;
  }
}
