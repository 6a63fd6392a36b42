package com.borland.dbtools.jdbcx.common;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Description:   This interface represents some one who can
 *                provide the tree model and can do functions
 *                on the objects in the tree nodes.
 *                It also provides the text and data in the tab
 *                panels.
 */

public interface ExplorerModel {

    public void shutDown();

    /**
     * May return null, in which case no popup is shown.
     */
    public JPopupMenu getPopupMenu(TreeNode node);

    public String getStatusbarMessage(TreeNode treeNode);

    public String getTabText(TreeNode treeNode, int tabIndex);

    public void refreshComponent(TreeNode treeNode, int tabIndex);

    public void activateComponent(TreeNode treeNode, int tabIndex);

    public JComponent getComponentForTab(TreeNode treeNode, int tabIndex);

    public void loadRightPane(TreeNode treeNode, int tabIndex);

    /**
     * Zero tabs hides the right pane. Tab indexes run from 0 to this count minus one.
     */
    public int getRightPaneTabCount(TreeNode treeNode);

    public TreeCellRenderer getTreeCellRenderer();

    public void addSelectedNode(Object obj);

    public DefaultTreeModel getTreeModel();

    public void loadChildNodes(TreeNode treeNode);

    /**
     * Called before getTreeModel when a tree is initialised.
     */
    public TreeNode loadRootNode(Object userObject);

}
