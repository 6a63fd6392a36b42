/*
 * Serves four rows and two columns for one ForeignKey: delete rule, update rule, importing fields
 * and import table, each with a label from Res.bundle in column 0. Values are read from the key on
 * every call.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ForeignKey;

import javax.swing.table.AbstractTableModel;

public class ForeignKeyViewerModel extends AbstractTableModel
{
  ForeignKey key;

  public Object getValueAt(int row, int col)
  {
    Object o = null;
    switch (row) {
      case 0:
        switch (col) {
          case 0: o = Res.bundle.getString(29); break;
          // getTextForRule turns the rule value returned by the key into display text.
          case 1: o = key.getTextForRule(key.getDeleteRule()); break;
        }
        break;
      case 1:
        switch (col) {
          case 0: o = Res.bundle.getString(30); break;
          case 1: o = key.getTextForRule(key.getUpdateRule()); break;
        }
        break;
      case 2:
        switch (col) {
          case 0:
            // The label depends on the field count: index 31 for more than one field, and 32
            // otherwise, including an empty array.
            if (key.getImportTableFields().length > 1)
              o = Res.bundle.getString(31);
            else
              o = Res.bundle.getString(32);
            break;
          case 1:
            String s = "";
            // Joins the fields with commas and no spaces. Fields A and B give "A,B", a single
            // field gives its name alone, and an empty array gives an empty cell.
            for (int i = 0; i < key.getImportTableFields().length; i++)  {
              if (s.length() > 0) s += ',';
              s += key.getImportTableFields()[i];
            }
            o = s;
            break;
        }
        break;
      case 3:
        switch (col) {
          case 0: o = Res.bundle.getString(33); break;
          case 1: o = key.getImportTable(); break;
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

  public ForeignKeyViewerModel(ForeignKey key)
  {
    this.key = key;
  }
}
