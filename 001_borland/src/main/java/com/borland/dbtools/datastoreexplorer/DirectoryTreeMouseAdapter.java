/*
 * Listens for mouse clicks and hands each click, together with the DirectoryTreeControl given at
 * construction, to its static dispatchMouseEvent.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DirectoryTreeMouseAdapter extends MouseAdapter {
  final DirectoryTreeControl adaptee;

  DirectoryTreeMouseAdapter(DirectoryTreeControl adaptee) {
    this.adaptee = adaptee;
  }

  public void mouseClicked(MouseEvent e) {
    DirectoryTreeControl.dispatchMouseEvent(adaptee, e);
  }
}
