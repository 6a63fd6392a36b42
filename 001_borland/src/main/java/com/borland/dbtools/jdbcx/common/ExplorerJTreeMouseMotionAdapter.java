/*
 * Each drag event is passed to the bean's handlePress, so dragging runs the same code as a press;
 * plain mouse moves are ignored.
 */
package com.borland.dbtools.jdbcx.common;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

// forwards mouse drag events to ExplorerJTreeBean
class ExplorerJTreeMouseMotionAdapter extends MouseMotionAdapter {
  final ExplorerJTreeBean tree;
  ExplorerJTreeMouseMotionAdapter(ExplorerJTreeBean _tree) {
    tree = _tree;
  }
  public void mouseDragged(MouseEvent e) {
    tree.handlePress(e);
  }

}
