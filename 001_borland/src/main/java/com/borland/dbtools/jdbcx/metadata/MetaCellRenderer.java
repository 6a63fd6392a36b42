package com.borland.dbtools.jdbcx.metadata;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the explorer's tree nodes with the default icons. A database node's tooltip is its URL
 * and a table node's its qualified name; other nodes have none.
 */
public class MetaCellRenderer extends DefaultTreeCellRenderer {

  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
      boolean expanded, boolean leaf, int row, boolean hasFocus) {
    super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
    String tip = null;
    if (value instanceof DefaultMutableTreeNode) {
      Object userObject = ((DefaultMutableTreeNode) value).getUserObject();
      if (userObject instanceof DatabaseInfo)
        tip = ((DatabaseInfo) userObject).getURL();
      else if (userObject instanceof TableInfo)
        tip = ((TableInfo) userObject).getCatalogSchemaTableName();
    }
    setToolTipText(tip);
    return this;
  }
}
