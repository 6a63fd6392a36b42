/*
 * Shows one ProcedureParameterInfo as label and value rows in a headerless JTable. Each
 * setProcedureParamInfo call installs a new ProcedureParamViewerModel. Unlike the field and index
 * viewers, it sets no renderer and leaves the column widths unchanged.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureParameterInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer which displays Parameter metadata information for a stored procedure.
 */
public class ProcedureParamViewer extends JScrollPane implements ViewerHints {

  JTable table = new JTable();

  private void buildLayout() throws Exception {
    getViewport().add(table, null);
    setMinimumSize(new Dimension(0, 0));
    table.setTableHeader(null);
  }

  @Override
  public String getTabText() {
    return Res.bundle.getString(0);
  }

  public void setProcedureParamInfo(ProcedureParameterInfo param) {
    ProcedureParamViewerModel model = new ProcedureParamViewerModel(param);

    table.setModel(model);
  }

  public ProcedureParamViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      // A layout error is printed and swallowed, so the viewer is still constructed.
      e.printStackTrace();
    }
  }
}
