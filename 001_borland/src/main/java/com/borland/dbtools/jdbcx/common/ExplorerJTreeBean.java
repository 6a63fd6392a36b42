/*
 * Extends JTree to forward each selection change to an ExplorerInfo and to show a right-click
 * popup menu supplied by that ExplorerInfo's model. The constructor attaches two mouse adapters,
 * each given this tree, and registers the tree as its own selection listener. initTree must be
 * called before selections reach anything, because it sets the ExplorerInfo and builds the model.
 * shutDown removes the listeners and drops the ExplorerInfo.
 */
package com.borland.dbtools.jdbcx.common;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Description:
 * This is a specialized JTree that is able to put Popup menu based
 * on the user object selected, and delegate all the Tree model
 * related functionality to an ExplorerInfo object.
 */
public class ExplorerJTreeBean extends JTree implements TreeSelectionListener {
    MouseAdapter mouseAdapter;
    MouseMotionAdapter mouseMotionAdapter;

    /**
     * Receiver of newValue calls; while null, selection changes are ignored.
     */
    ExplorerInfo explorerInfo;
    boolean active = false;


    void handlePress(MouseEvent e) {
    }

    void selectPathAt(MouseEvent e) {
        // Exact equality with BUTTON3_MASK, so a right click held together with a modifier key
        // such as Shift or Ctrl does not move the selection.
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)  {
            TreePath selPath = getPathForLocation(e.getPoint().x, e.getPoint().y);
            if (selPath != null)
                setSelectionPath(selPath);
        }

    }

    /**
     * Shows a menu only when exactly one path is selected; the model may return null when the node
     * has no menu.
     */
    void showPopupMenu(MouseEvent e) {
        if (e.getModifiers() == InputEvent.BUTTON3_MASK)  {
            TreePath paths[] = getSelectionPaths();
            if (paths != null && paths.length == 1 ) {
                DefaultMutableTreeNode node =  (DefaultMutableTreeNode) paths[0].getLastPathComponent();
                JPopupMenu popup = explorerInfo.getExplorerModel().getPopupMenu(node);
                if (popup != null) {
                    this.add(popup);
                    popup.show(this, e.getX(), e.getY());
                }
            }
        }
    }

    /**
     * After this, valueChanged ignores events until initTree is called again.
     */
    public void shutDown() {
        removeMouseMotionListener(mouseMotionAdapter);
        removeMouseListener(mouseAdapter);
        removeTreeSelectionListener(this);

        explorerInfo = null;
    }

    public void valueChanged(TreeSelectionEvent e) {
        if (explorerInfo != null) {
            TreeNode treeNode = (TreeNode) e.getPath().getLastPathComponent();
            if (treeNode != null)
                explorerInfo.newValue(treeNode);
        }
    }

    /**
     * A null argument leaves the tree unchanged. The renderer is set first, and loadRootNode runs
     * before getTreeModel so that the model already holds the root when the tree takes it.
     * Registering with ToolTipManager turns on tooltips for the tree.
     */
    public void initTree(ExplorerInfo explorerInfo_, Object rootUserObject) {
        if (explorerInfo_ != null) {
            explorerInfo = explorerInfo_;
            if (explorerInfo.getExplorerModel().getTreeCellRenderer() != null)
                setCellRenderer(explorerInfo.getExplorerModel().getTreeCellRenderer());
            explorerInfo.getExplorerModel().loadRootNode(rootUserObject);
            setModel(explorerInfo.getExplorerModel().getTreeModel());
            ToolTipManager.sharedInstance().registerComponent(this);
        }
    }

    /**
     * Each adapter is given this tree so it can call back into it.
     */
    private void initListeners() throws Exception {
        mouseMotionAdapter = new ExplorerJTreeMouseMotionAdapter(this);
        addMouseMotionListener(mouseMotionAdapter);
        mouseAdapter = new ExplorerJTreeMouseAdapter(this);
        addMouseListener(mouseAdapter);
        addTreeSelectionListener(this);
    }

    public ExplorerJTreeBean() {
        try {
            initListeners();
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }
}
