/*
 * Lists an array of ForeignKey objects in a headerless JTable inside this scroll pane. buildLayout
 * creates the table during construction, and each setForeignKeys call replaces the model with a
 * new ForeignKeyGroupViewerModel over the given array.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ForeignKey;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer for a <code>ForeignKey[]</code> object: presents
 * foreign key information in a JTable.
 */
public class ForeignKeyGroupViewer extends JScrollPane implements ViewerHints {

  JTable table;

  private void buildLayout() throws Exception {
    table = new JTable();
    getViewport().add(table, null);
    setMinimumSize(new Dimension(0, 0));
    table.setTableHeader(null);
  }

  @Override
  public String getTabText() {
    return Res.bundle.getString(0);
  }

  public void setForeignKeys(ForeignKey[] keys) {
    ForeignKeyGroupViewerModel model = new ForeignKeyGroupViewerModel(keys);

    table.setModel(model);
  }

  public ForeignKeyGroupViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
