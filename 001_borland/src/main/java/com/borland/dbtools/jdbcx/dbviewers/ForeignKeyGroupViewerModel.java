package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ForeignKey;

import javax.swing.table.AbstractTableModel;

/**
 * One row per foreign key: name, referenced table, referenced fields, delete rule and update
 * rule, the values ForeignKeyViewerModel shows for a single key.
 */
public class ForeignKeyGroupViewerModel extends AbstractTableModel
{
  ForeignKey[] keys;

  @Override
  public Object getValueAt(int row, int col)
  {
    ForeignKey key = keys[row];
    Object o = null;
    switch (col) {
      case 0: o = key.getName(); break;
      case 1: o = key.getImportTable(); break;
      case 2:
        // Field names are joined with commas, as in ForeignKeyViewerModel.
        String s = "";
        for (int i = 0; i < key.getImportTableFields().length; i++)  {
          if (s.length() > 0) s += ',';
          s += key.getImportTableFields()[i];
        }
        o = s;
        break;
      case 3: o = key.getTextForRule(key.getDeleteRule()); break;
      case 4: o = key.getTextForRule(key.getUpdateRule()); break;
    }
    return o;
  }

  @Override
  public int getColumnCount()
  {
    return 5;
  }

  @Override
  public int getRowCount()
  {
    return keys.length;
  }

  public ForeignKeyGroupViewerModel(ForeignKey[] keys)
  {
    this.keys = keys;
  }
}
