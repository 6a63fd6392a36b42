/*
 * Header-less one-column list of the tables in a table group; double-clicking a cell passes that
 * cell's value to the explorer model. setTableGroupInfo installs a fresh model each time, and the
 * click listener is attached once during construction.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.common.ExplorerModel;
import com.borland.dbtools.jdbcx.metadata.TableGroupInfo;

import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class TableGroupViewer extends JScrollPane implements ViewerHints
{
  void handleDoubleClick(MouseEvent mouseEvent)
  {
    // Only a click count of exactly 2 acts; the value is read from the selected row and column of
    // the model.
    if (mouseEvent.getClickCount() == 2)
    {

      int col = table.getSelectedColumn();
      int row = table.getSelectedRow();

      Object userObject = table.getModel().getValueAt(row, col);
      // With no explorer model the double click does nothing.
      if (explorerModel != null)
      {
        explorerModel.addSelectedNode(userObject);
      }
    }
  }

  private void initComponents() throws Exception
  {
    table.addMouseListener(new TableGroupClickListener((TableGroupViewer) this));
    this.getViewport().add(table, null);
    this.setMinimumSize(new Dimension(0, 0));
    table.setTableHeader(null);
  }

  public String getTabText()
  {
    // ResTable holds "Summary" at index 22.
    return (Res.bundle.getString(22));
  }

  public void setTableGroupInfo(TableGroupInfo tgi)
  {
    TableGroupViewerModel tableModel = new TableGroupViewerModel(tgi);
    table.setModel(tableModel);
    // Passing -1 lets JTable spread the width over all columns, here the single one.
    table.sizeColumnsToFit(-1);
  }

  public TableGroupViewer(ExplorerModel model)
  {
    try
    {
      explorerModel = model;
      initComponents();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  ExplorerModel explorerModel = null;
  JTable table = new JTable();
}
