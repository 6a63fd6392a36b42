package com.borland.dbtools.jdbcx.common;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;

/**
 * Description:   This interface represents the container of an
 *                explorer's tree and panes (ExplorerBean is one).
 *                The tree and the model reach the container
 *                through it.
 */

public interface ExplorerInfo {

    public JTree getTree();

    public ExplorerModel getExplorerModel();

    /**
     * Called when the selection moves to treeNode, so the panes show it.
     */
    public void newValue(TreeNode treeNode);

    /**
     * Returns null, not an empty array, when nothing is selected.
     */
    public TreeNode[] getSelectedNodes();

}
