package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer for the parameters of a <code>ProcedureInfo</code> object:
 * presents information for the parameters of a stored procedure.
 * The data is presented in a JTable, and is not editable.
 */
public class ProcParamGroupViewer extends JScrollPane implements ViewerHints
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
  public void setProcedureInfo(ProcedureInfo info)
  {
    ProcParamGroupViewerModel model = new ProcParamGroupViewerModel(info);

    table.setModel(model);
  }

  /**
   * Layout errors are printed rather than thrown, so construction always completes.
   */
  public ProcParamGroupViewer()
  {
    try {
      buildLayout();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
