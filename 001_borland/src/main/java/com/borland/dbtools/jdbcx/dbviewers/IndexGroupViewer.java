/*
 * Lists an array of IndexInfo objects in a headerless JTable. buildLayout creates the table during
 * construction. Each setIndexes call wraps the array in a new IndexGroupViewerModel, installs it
 * and fits the columns to the width.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.IndexInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer for a <code>IndexInfo[]</code> object: presents
 * index information in a JTable.
 */
public class IndexGroupViewer extends JScrollPane implements ViewerHints {

  JTable table;

  private void buildLayout() throws Exception {
    table = new JTable();
    getViewport().add(table, null);
    setMinimumSize(new Dimension(0, 0));
    // With no header, only the model's rows are visible; any column names the model supplies are
    // not shown.
    table.setTableHeader(null);
  }

  @Override
  public String getTabText() {
    return Res.bundle.getString(0);
  }

  public void setIndexes(IndexInfo[] indexes) {
    IndexGroupViewerModel model = new IndexGroupViewerModel(indexes);

    table.setModel(model);
    table.sizeColumnsToFit(-1);
  }

  public IndexGroupViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
