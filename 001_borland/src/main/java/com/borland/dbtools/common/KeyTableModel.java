/*
 * Table model listing license keys in three columns: serial number, product description and the
 * describer's text for that key. setKeys rebuilds the rows from a key array, sorts them through
 * LicenseEntry's ordering and notifies the table.
 */
package com.borland.dbtools.common;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.InfoDescriberRegistry;
import com.borland.datastore.info.Key;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

class KeyTableModel extends AbstractTableModel
{
  private ArrayList rows;

  private String describe(LicenseEntry l)
  {
    return l.describer.getDescription(l.key);
  }

  public Object getValueAt(int row, int column)
  {
    LicenseEntry l = (LicenseEntry)rows.get(row);
    switch (column)
    {
      case 0: return l.key.getKey();
      case 1: return l.describer.getDescription();
      case 2: return describe(l);
    }

    // Columns past the third read as empty text.
    return "";
  }

  public String getColumnName(int column)
  {
    switch (column)
    {
      case 0: return Res.bundle.getString(Res.SER_NUM);
      case 1: return Res.bundle.getString(Res.PRODUCT);
      case 2: return Res.bundle.getString(Res.DESCRIPTION);
    }

    return "";
  }

  public int getColumnCount()
  {
    return 3;
  }

  public int getRowCount()
  {
    return rows == null ? 0 : rows.size();
  }

  public void setKeys(Key[] keys)
  {
    // Rows are replaced, not merged. Keys whose product has no registered describer are skipped,
    // so they stay in the store but the table does not list them.
    rows.clear();
    for (int i = 0; i < keys.length; i++)
    {
      Key k = keys[i];
      // Only add keys that have a valid info describer implementation.
      InfoDescriber describer = InfoDescriberRegistry.getInfoDescriber(k.getProductId());
      if (describer != null)
        rows.add(new LicenseEntry(k, describer));
    }
    Collections.sort(rows);
    fireTableDataChanged();
  }

  KeyTableModel()
  {
    rows = new ArrayList();
  }
}
