/*
 * Forwards every mouse click, of any click count, to handleMouse of the GridWithBlobViewer; other
 * mouse events keep MouseAdapter's empty handlers.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class GridWithBlobClickListener extends MouseAdapter
{
  public void mouseClicked(MouseEvent mouseEvent)
  {
    viewer.handleMouse(mouseEvent);
  }

  GridWithBlobClickListener(GridWithBlobViewer viewer)
  {
    this.viewer = viewer;
  }

  final GridWithBlobViewer viewer;
}
