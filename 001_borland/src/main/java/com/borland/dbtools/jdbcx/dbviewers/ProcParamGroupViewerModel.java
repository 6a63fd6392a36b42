/*
 * Lists the parameters of one ProcedureInfo, one row per parameter, in five columns: name,
 * parameter type, native type, precision and length. Column headings come from Res.bundle. Each
 * cell is read from the procedure's parameter array when it is requested.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureInfo;

import javax.swing.table.AbstractTableModel;

public class ProcParamGroupViewerModel extends AbstractTableModel
{
  ProcedureInfo procedure;

  @Override
  public String getColumnName(int column) {
    String ss = "";
    // Any index outside 0 to 4 gives an empty heading.
    switch (column) {
      case 0:
        ss = Res.bundle.getString(23); break;
      case 1:
        ss = Res.bundle.getString(40); break;
      case 2:
        ss = Res.bundle.getString(49); break;
      case 3:
        ss = Res.bundle.getString(42); break;
      case 4:
        ss = Res.bundle.getString(43); break;
    }
    return ss;
  }

  @Override
  public Object getValueAt(int row, int col) {
    Object o = null;

    switch (col) {
      case 0:
        // The row number indexes getParameters directly. For a procedure with three parameters,
        // cell (1, 0) is the name of the second parameter.
        o = procedure.getParameters()[row].getName(); break;
      case 1:
        o = procedure.getParameters()[row].getParameterType(); break;
      case 2:
        o = procedure.getParameters()[row].getNativeType(); break;
      case 3:
        // Precision and length are ints, boxed to fit the Object return type.
        o = new Integer(procedure.getParameters()[row].getPrecision()); break;
      case 4:
        o = new Integer(procedure.getParameters()[row].getLength()); break;
    }
    return o;
  }

  @Override
  public int getColumnCount() {
    return 5;
  }

  @Override
  public int getRowCount() {
    return procedure.getParameters().length;
  }

  public ProcParamGroupViewerModel(ProcedureInfo procedure) {
    this.procedure = procedure;
  }
}
