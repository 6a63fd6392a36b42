/*
 * Single-item popup whose New entry, captioned from string index 2, calls newAction on the node
 * last passed to setTreeNode. The item is never disabled, so a node must be set before it fires.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class UrlPopup extends JPopupMenu {
  JMenuItem newItem = new JMenuItem();
  MetaDataTreeNode treeNode;

  void onNew(ActionEvent e) {
    treeNode.newAction();
  }

  private void initMenu() throws Exception {
    newItem.setText(Res.bundle.getString(2));
    newItem.addActionListener(new UrlPopupActionListener(this));
    add(newItem);
  }

  public void setTreeNode(MetaDataTreeNode n) {
    treeNode = n;
  }

  public UrlPopup() {
    try {
      initMenu();
    }

    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
