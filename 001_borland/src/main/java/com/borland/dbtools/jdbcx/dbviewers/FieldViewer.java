/*
 * Shows one ColumnInfo as a headerless two-column table of labels and values. The constructor lays
 * out the scroll pane. Each setField call installs a fresh FieldViewerModel, so the viewer keeps
 * no column state of its own.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ColumnInfo;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Viewer which displays Field metadata information for a Table.
 */
public class FieldViewer extends JScrollPane implements ViewerHints {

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

  public void setField(ColumnInfo column) {
    FieldViewerModel model = new FieldViewerModel(column);

    table.setModel(model);
    // setModel rebuilds the table's columns from the new model, so the renderer on column 0 has to
    // be installed again after every model change.
    table.getColumnModel().getColumn(0).setCellRenderer(new BoldCellRenderer(table));
    table.sizeColumnsToFit(-1);
  }

  public FieldViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
