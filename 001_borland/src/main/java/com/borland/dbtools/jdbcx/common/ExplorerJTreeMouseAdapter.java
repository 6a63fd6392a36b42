/*
 * Mouse releases go to the bean's selectPathAt and clicks go to its showPopupMenu, each with the
 * event unchanged; the adapter holds only the bean passed to its constructor.
 */
package com.borland.dbtools.jdbcx.common;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// forwards mouse events to ExplorerJTreeBean
class ExplorerJTreeMouseAdapter extends MouseAdapter {
  final ExplorerJTreeBean tree;

  ExplorerJTreeMouseAdapter(ExplorerJTreeBean _tree) {
    tree = _tree;
  }
  public void mouseReleased(MouseEvent me) {
    tree.selectPathAt(me);
  }

  public void mouseClicked(MouseEvent me) {
    tree.showPopupMenu(me);
  }
}
