package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureGroupInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer for a <code>ProcedureGroupInfo</code> object: presents
 * information about a group of procedures.
 * The data is presented in a JTable, and is not editable.
 */
public class ProcedureGroupViewer extends JScrollPane implements ViewerHints
{
  JTable table;

  private void buildLayout() throws Exception
  {
    table = new JTable();
    // Unlike the label/value viewers, this table keeps a header, titled by the model's
    // getColumnName.
    setColumnHeaderView(table.getTableHeader());

    getViewport().add(table, null);
    setMinimumSize(new Dimension(0, 0));
  }

  @Override
  public String getTabText()
  {
    return Res.bundle.getString(22);
  }

  /**
   * Each call replaces the model; the columns keep JTable's default widths.
   */
  public void setProcedureGroupInfo(ProcedureGroupInfo group)
  {
    ProcedureGroupViewerModel model = new ProcedureGroupViewerModel(group);

    table.setModel(model);
  }

  /**
   * Layout errors are printed rather than thrown, so construction always completes.
   */
  public ProcedureGroupViewer()
  {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
