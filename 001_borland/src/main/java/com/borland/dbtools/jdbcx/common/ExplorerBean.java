/*
 * Shows a tree on the left and a tabbed pane on the right, and rebuilds the tabs from an
 * ExplorerModel whenever the tree selection changes. ExplorerJTreeBean calls newValue for each
 * selection, and newValue asks the model for the tab count, titles and components of the selected
 * node. When the user switches tabs, stateChanged passes the node and tab index to the model's
 * activateComponent. setExplorerModel must be called before the tree has any content, because it
 * triggers initTree, which loads the root node. After shutDown every field is null and the bean
 * can no longer be used.
 */
package com.borland.dbtools.jdbcx.common;

import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.UrlInfo;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Description:   This panel creates a tree and a tabbed pane as
 *                its left and right hand components respectively.
 *
 *                It serves as a container for the tree and the panes.
 *
 *                If wanted anybody can create his own container for
 *                the tree and the panes. For this you need to
 *                implement the ExplorerInfo interface.
 */

public class ExplorerBean extends JSplitPane implements ChangeListener, ExplorerInfo {

    /**
     * Node whose tabs were built last by newValue; the class of its user object decides whether
     * the next node keeps the same tab index.
     */
    DefaultMutableTreeNode selectedNode;
    ExplorerModel explorerModel;
    protected ExplorerJTreeBean explorerJTreeBean1;
    JTabbedPane tabbedPane;
    JScrollPane scrollPane = new JScrollPane();

    /**
     * Returns -1 when the pane has no tabs.
     */
    public int getCurrentTabIndex() {
        return tabbedPane.getSelectedIndex();
    }

    /**
     * Requires the tree root's user object to be a UrlInfo; any other root object makes this cast
     * fail.
     */
    public DatabaseInfo[] getDatabases() {
        return ((UrlInfo)((DefaultMutableTreeNode)
            (explorerJTreeBean1.getModel().getRoot())).getUserObject()).getDatabases();
    }

    /**
     * The change listener is removed first, so removeAll does not call stateChanged while the
     * model is being shut down.
     */
    public void shutDown() {
        tabbedPane.removeChangeListener(this);
        tabbedPane.removeAll();
        scrollPane.getViewport().removeAll();
        tabbedPane = null;
        scrollPane = null;

        if (explorerModel != null)
            explorerModel.shutDown();
        if (explorerJTreeBean1 != null)
            explorerJTreeBean1.shutDown();
        explorerModel = null;
        explorerJTreeBean1 = null;

        setLeftComponent(null);
        setRightComponent(null);

        selectedNode = null;
    }

    /**
     * Matches by identity (==) and only among the root's direct children; when nothing matches,
     * the selection is left as it was.
     */
    public void selectDatabaseInfo(DatabaseInfo dbInfo) {
        DefaultMutableTreeNode urlInfoNode = getRoot();
        if (urlInfoNode != null) {
            for (int i = 0; i < urlInfoNode.getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) urlInfoNode.getChildAt(i);
                if (node.getUserObject() == dbInfo) {
                    explorerJTreeBean1.getSelectionModel().setSelectionPath(new TreePath(node.getPath()));
                    break;
                }
            }
        }
    }

    /**
     * An index past the last child selects nothing, unless the root has no children, in which case
     * the root itself is selected; for example, index 5 with 3 children does nothing, and any
     * index with 0 children selects the root. Index must not be negative.
     */
    public void selectNthUrl(int index) {
        DefaultMutableTreeNode urlInfoNode = getRoot();
        if (urlInfoNode != null) {
            if(index < urlInfoNode.getChildCount()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)urlInfoNode.getChildAt(index);
                explorerJTreeBean1.getSelectionModel().setSelectionPath(new TreePath(node.getPath()));
            } else if (urlInfoNode.getChildCount() == 0) {
                explorerJTreeBean1.getSelectionModel().setSelectionPath(new TreePath(urlInfoNode.getPath()));
            }
        }
    }

    protected Object getRootObject() {
        Object rootObject = null;
        DefaultMutableTreeNode rootNode = getRoot();
        if (rootNode != null) {
            rootObject = rootNode.getUserObject();
        }
        return rootObject;
    }

    /**
     * Changes the text only when the root's user object is a UrlInfo.
     */
    public void setRootText(String text) {
        Object rootObject = getRootObject();
        if (rootObject != null && rootObject instanceof UrlInfo) {
            ((UrlInfo)rootObject).setText(text);
        }
    }

    /**
     * Returns null when the tree model has no root.
     */
    public DefaultMutableTreeNode getRoot() {
        DefaultMutableTreeNode ret = null;
        if (explorerJTreeBean1.getModel().getRoot() != null) {
            ret = (DefaultMutableTreeNode) explorerJTreeBean1.getModel().getRoot();
        }
        return ret;
    }

    /**
     * Clears the selection and reloads the whole model from the root, then hands each object to
     * the model's addSelectedNode, which decides how the objects are marked; requires a model to
     * be set.
     */
    public void markNodesSelected(Object[] objects) {
        // clear any selected nodes
        getTree().clearSelection();

        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)  getTree().getModel().getRoot();

        ((DefaultTreeModel) getTree().getModel()).reload(rootNode);

        for (int i = 0; i < objects.length; i++) {
            explorerModel.addSelectedNode(objects[i]);
        }
    }

    /**
     * Returns null rather than an empty array when nothing is selected; nodes come in the order of
     * the selection paths.
     */
    public TreeNode[] getSelectedNodes() {
        TreeNode[] ret = null;
        TreePath[] treePaths = explorerJTreeBean1.getSelectionPaths();
        if (treePaths != null) {
            ret = new TreeNode[treePaths.length];
            for (int i = 0; i < treePaths.length; i++) {
                ret[i] = (TreeNode) treePaths[i].getLastPathComponent();
            }
        }
        return ret;
    }

    /**
     * Like getSelectedNodes but returns each node's user object; null when nothing is selected.
     */
    public Object[] getSelectedObjects() {
        Object[] ret = null;
        TreePath[] treePaths = explorerJTreeBean1.getSelectionPaths();
        if (treePaths != null) {
            ret = new Object[treePaths.length];
            for (int i = 0; i < treePaths.length; i++)
                ret[i] = ((DefaultMutableTreeNode) treePaths[i].getLastPathComponent()).getUserObject();
        }
        return ret;
    }

    public JTree getTree() {
        return explorerJTreeBean1;
    }

    /**
     * Called by the tree for each selection change; nodes without a user object, and all nodes
     * while no model is set, are ignored.
     */
    public void newValue(TreeNode treeNode) {
        if (explorerModel != null) {
            DefaultMutableTreeNode defaultMutableTreeNode = (DefaultMutableTreeNode) treeNode;
            int keepTabIndex = 0;
            Object userObject = defaultMutableTreeNode.getUserObject();
            if (userObject != null) {

                // if last selected node is the same class as current then you want to keep the same
                // tab selected, otherwise select the first tab
                if (selectedNode != null && userObject.getClass().isInstance(selectedNode.getUserObject())) {
                    // Example: tab 2 is showing for one node and another node of the same class is
                    // selected; if that node has 3 tabs, tab 2 stays selected, but if it has only
                    // 2, tab 0 is chosen below.
                    keepTabIndex = tabbedPane.getSelectedIndex();
                }

                selectedNode = defaultMutableTreeNode;

                // Tabs are removed from the last index down, so the remaining indexes stay valid
                // during the loop.
                for (int i=tabbedPane.getTabCount()-1; i>=0; i--) {
                    tabbedPane.removeTabAt(i);
                }

                int tabCount = explorerModel.getRightPaneTabCount(treeNode);
                for (int i=0; i<tabCount; i++) {
                    tabbedPane.addTab(explorerModel.getTabText(treeNode, i),
                                      explorerModel.getComponentForTab(treeNode, i));
                }

                if (tabCount > 0) {
                    // While hidden the split pane gave the tree the whole width; the divider
                    // goes back to the preferred sizes when the tabs show again.
                    if (!tabbedPane.isVisible())
                        resetToPreferredSizes();
                    tabbedPane.setVisible(true);
                    // Clamps the kept index to 0 when the new node has fewer tabs than the old
                    // one.
                    tabbedPane.setSelectedIndex((keepTabIndex < tabCount) ? keepTabIndex : 0);
                } else {
                    tabbedPane.setVisible(false);
                }

                // make sure the component of the selected tab is shown
                Component c;
                int index;
                // The index is -1 when the pane was just hidden with no tabs, so nothing is shown.
                index = tabbedPane.getSelectedIndex();
                if (index != -1) {
                    c = (Component)tabbedPane.getComponentAt(index);
                    if (!c.isVisible()) {
                        c.setVisible(true);
                    }
                }
            }
        }
    }

    public ExplorerModel getExplorerModel() {
        return explorerModel;
    }

    /**
     * Setting the same model again does nothing; setting null keeps the tree's current model; a
     * new model has the tree load its root through initTree.
     */
    public void setExplorerModel(ExplorerModel explorerModel) {
        if (explorerModel != this.explorerModel) {
            this.explorerModel = explorerModel;
            if (this.explorerModel != null) {
                explorerJTreeBean1.initTree(this, null);
            }
        }
    }

    /**
     * Also runs while newValue removes and adds tabs, because the tabbed pane reports those
     * selection changes too; the model is called only when exactly one node is selected.
     */
    public void stateChanged(ChangeEvent event) {
        TreeNode selectedNodes[] = getSelectedNodes();
        if (selectedNodes != null && selectedNodes.length == 1) {
            TreeNode treeNode = selectedNodes[0];
            explorerModel.activateComponent(treeNode, tabbedPane.getSelectedIndex());
        }
    }

    protected void finalize() {
    }


    /**
     * Both panes prefer 200x200; the tree's zero minimum size lets the divider be dragged all the
     * way left, and the divider is drawn at half its default width.
     */
    private void initLayout() throws Exception {
        setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        setLeftComponent(scrollPane);
        setRightComponent(tabbedPane);
        scrollPane.getViewport().add(explorerJTreeBean1, null);

        final int width = 200;
        final int height = 200;
        scrollPane.setPreferredSize(new Dimension(width, height));
        scrollPane.setMinimumSize(new Dimension(0, 0));
        tabbedPane.setPreferredSize(new Dimension(width, height));

        setDividerSize(getDividerSize() / 2);
        tabbedPane.addChangeListener(this);
    }


    /**
     * The tabbed pane and the tree must exist before initLayout places them in the split pane.
     */
    public ExplorerBean() {
        tabbedPane = new JTabbedPane();
        explorerJTreeBean1 = new ExplorerJTreeBean();
        selectedNode = null;
        try {
            initLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
