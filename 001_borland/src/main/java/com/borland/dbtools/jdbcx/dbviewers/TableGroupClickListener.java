/*
 * Forwards every mouse click to handleDoubleClick of the TableGroupViewer, which itself ignores
 * clicks that are not double clicks.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TableGroupClickListener extends MouseAdapter
{
  public void mouseClicked(MouseEvent mouseEvent)
  {
    viewer.handleDoubleClick(mouseEvent);
  }

  TableGroupClickListener(TableGroupViewer viewer)
  {
    this.viewer = viewer;
  }

  final TableGroupViewer viewer;
}
