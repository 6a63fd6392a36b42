/*
 * Shows the catalog, schema, name and remarks of one ProcedureInfo in a JTable. setProcedureInfo
 * swaps in a new ProcedureViewerModel and fits the column widths.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer which displays metadata information for a stored procedure.
 */
public class ProcedureViewer extends JScrollPane implements ViewerHints {

  JTable table = new JTable();

  private void buildLayout() throws Exception {
    getViewport().add(table, null);
    // Unlike the other single-item viewers, this one keeps the header. ProcedureViewerModel
    // supplies empty column names for it.
    setMinimumSize(new Dimension(0, 0));
  }

  @Override
  public String getTabText() {
    return Res.bundle.getString(0);
  }

  public void setProcedureInfo(ProcedureInfo procedure) {
    ProcedureViewerModel model = new ProcedureViewerModel(procedure);

    table.setModel(model);
    table.sizeColumnsToFit(-1);
  }

  public ProcedureViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
