/*
 * Builds a three-item context menu (New, Open, Close) for a metadata tree node and sends each
 * choice to that node's matching action. All items start disabled. setTreeNode stores the node and
 * enables items from its database state. Each handler calls the stored node, so setTreeNode must
 * run before any item can fire.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class DatabasePopup extends JPopupMenu {
  MetaDataTreeNode treeNode;
  JMenuItem openItem = new JMenuItem();
  JMenuItem closeItem = new JMenuItem();
  JMenuItem newItem = new JMenuItem();

  void onClose(ActionEvent e) {
    treeNode.closeAction();
  }

  void onNew(ActionEvent e) {
    treeNode.newAction();
  }

  void onOpen(ActionEvent e) {
    treeNode.openAction();
  }

  private void disableItems() {
    openItem.setEnabled(false);
    closeItem.setEnabled(false);
    newItem.setEnabled(false);
  }

  private void initMenu() throws Exception {
    closeItem.setText(Res.bundle.getString(0));
    closeItem.addActionListener(new DatabasePopupCloseListener(this));
    openItem.setText(Res.bundle.getString(1));
    openItem.addActionListener(new DatabasePopupOpenListener(this));
    newItem.setText(Res.bundle.getString(2));
    newItem.addActionListener(new DatabasePopupNewListener(this));
    add(newItem);
    add(openItem);
    add(closeItem);
    disableItems();
  }

  /**
   * Open and Close follow the open state and are never enabled together; New is enabled for any
   * database. A null info disables all three.
   */
  private void updateItems(DatabaseInfo info) {
    if (info != null) {
      openItem.setEnabled(!info.isOpen());
      closeItem.setEnabled(info.isOpen());
      newItem.setEnabled(true);
    }
    else
      disableItems();
  }

  public void setTreeNode(MetaDataTreeNode n) {
    treeNode = n;
    DatabaseInfo info = null;
    // Only for a database node is the user object cast to DatabaseInfo; any other node leaves info
    // null, so every item is disabled.
    if (n.isDatabaseNode())
      info = ((DatabaseInfo) n.getUserObject());
    updateItems(info);
  }

  public DatabasePopup() {
    // A failure while building the menu is printed and swallowed, which can leave the popup partly
    // built.
    try {
      initMenu();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
