/*
 * Header-less table showing a table's definition through a TableMetaDataModel, with the first
 * column drawn by a BoldCellRenderer.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.TableInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TableMetaDataViewer extends JScrollPane implements ViewerHints
{

  private void initComponents() throws Exception
  {
    this.getViewport().add(table, null);
    this.setMinimumSize(new Dimension(0, 0));
    table.setTableHeader(null);
  }

  public String getTabText()
  {
    // ResTable holds "Definition" at index 0.
    return (Res.bundle.getString(0));
  }

  /**
   * A null TableInfo still installs a model but skips the renderer and column sizing.
   */
  public void setTableMetaData(TableInfo ti)
  {
    TableMetaDataModel tableModel = new TableMetaDataModel(ti);
    table.setModel(tableModel);
    if (ti != null)
    {
      // setModel rebuilds the column model by default, so the renderer has to be attached again
      // after every model change.
      table.getColumnModel().getColumn(0).setCellRenderer(new BoldCellRenderer(table));
      table.sizeColumnsToFit(-1);
    }
  }

  public TableMetaDataViewer()
  {
    try
    {

      initComponents();

    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  JTable table = new JTable();
}
