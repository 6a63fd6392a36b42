/*
 * Shows open data stores and their contents as a Swing tree inside a scroll pane, with
 * DirectoryTreeModel holding the nodes and this control driving expansion, selection and closing.
 * The constructor connects the tree, the model, this listener, the mouse adapter and the renderer.
 * It then writes default display settings into the shared Registry before calling
 * loadPropertyFile. Children are filled in lazily: expanding a node, adding a store or searching
 * for a store name calls exploreNodeTwoLevels on the model. Closing stores removes children of the
 * root and then reports them through nodesWereRemoved. After release the tree, model and registry
 * fields are null, so no other method can run on the control.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.DataSetException;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DirectoryTreeControl extends JScrollPane implements Serializable, TreeExpansionListener
{
  public static final String CONNECTIONS_TABLE = "/SYS/CONNECTIONS";
  public static final String QUERIES_TABLE = "/SYS/QUERIES";

  /**
   * Kept so release can detach the same adapter instance from the tree.
   */
  MouseListener mouseListener;
  Registry registry;
  JTree tree;
  /**
   * Built at field initialisation, before the constructor body runs, so the constructor can
   * install it on the new JTree.
   */
  DirectoryTreeModel model = new DirectoryTreeModel(new DefaultMutableTreeNode());
  
  private void handleDoubleClick(MouseEvent e)
  {
    if (e.getClickCount() == 2)
    {
    }
  }

  // forwards mouse events from the tree's mouse adapter to the private handler
  static void dispatchMouseEvent(DirectoryTreeControl tree, MouseEvent e)
  {
    tree.handleDoubleClick(e);
  }

  /**
   * Recurses to the parent before expanding, so paths open from the root downward; the recursion
   * stops when getParent returns null above the root.
   */
  private void expandAncestors(DefaultMutableTreeNode node)
  {
    if (node != null)
    {
      // first get all the path elements
      expandAncestors((DefaultMutableTreeNode)node.getParent());
      // then expand them
      tree.expandPath(new TreePath(node.getPath()));
    }
  }

  /**
   * Searches depth-first for the node whose qualified name plus its own name equals storeName,
   * ignoring case. On a match with valid set, it opens every ancestor and selects the node. A
   * match always ends the search. Children are compared with an uppercased, case-sensitive prefix
   * test, so storeName must already be uppercase, as selectStoreByName ensures.
   */
  protected void exposeStoreName(DirectoryTreeNode node, String storeName, boolean valid)
  {
    // see if this is it
    if (node instanceof DirectoryTreeNode && (node.getQualifiedName() + node.toString()).equalsIgnoreCase(storeName))
    {
      // expand the tree back from the last node
      if (valid)
      {
        expandAncestors(node);
        tree.setSelectionPath(new TreePath(node.getPath()));
      }
      return;
    }

    // make sure we're explored
    if (!node.isExplored())
    {
      // Unexplored nodes may not have their children loaded yet, so exploring first makes
      // getChildCount below see them.
      model.exploreNodeTwoLevels(node);
    }
    // otherwise see where we are and what is our nearest neighbor
    int kidCount = node.getChildCount();
    for (int i = 0; i < kidCount; i++)
    {
      // get the child to look at
      DirectoryTreeNode child = (DirectoryTreeNode)node.getChildAt(i);
      // if it matches the storeName, go down
      if (storeName.indexOf(child.getQualifiedName().toUpperCase()) == 0)
        exposeStoreName(child, storeName, valid);
    }
  }

  // find the storeName in the tree.  If valid, expand the tree out to that node
  // and select it.
  void selectStoreByName(String storeName, boolean valid)
  {
    // Uppercased to agree with the uppercased qualified names used in exposeStoreName; charAt(0)
    // below requires a non-empty name.
    storeName = storeName.toUpperCase();
    if (storeName.charAt(0) != DirectoryTreeModel.pathSeparator)
    {
      // Aligns relative names with the root-anchored qualified names; with '/' as separator,
      // "data/x" becomes "/DATA/X".
      storeName = DirectoryTreeModel.pathSeparator + storeName;
    }
    exposeStoreName((DirectoryTreeNode)model.getRoot(), storeName, valid);
  }

  /**
   * Works out where a ".properties" file sits beside a class on java.class.path, or returns ""
   * after printing to stderr. For "a.b.C" on a '/' system, packagePath is "a/b/", the file name is
   * "C.properties" and the entry looked up is "a/b/C.class". A directory entry gives dir +
   * "a/b/C.properties". An archive holding the class gives the archive's directory plus
   * "C.properties", without the package path. The first class path entry that matches wins.
   */
  static String findPropertiesFile(String application)
  {
    String envp = System.getProperty("java.class.path");
    String delim = System.getProperty("path.separator");
    StringTokenizer st = new StringTokenizer(envp, delim);
    String className = application.replace('.', File.separatorChar);
    String packagePath = "";
    int lastSep = className.lastIndexOf(File.separatorChar);
    // A name without a package has no separator, so packagePath stays empty and the whole name is
    // the class name.
    if (lastSep > 0)
    {
      packagePath = className.substring(0, lastSep + 1);
      className = className.substring(lastSep + 1);
    }
    String propertiesName = className + ".properties";
    String classFileName = className + ".class";
    String testClassName = classFileName;
    if (packagePath.length() > 0)
    {
      testClassName = packagePath + testClassName;
    }

    // Zip entry names always use '/', so Windows backslashes are turned into forward slashes
    // before getEntry.
    String entryName = testClassName.replace('\\', '/');
    ZipFile testZip = null;
    while (st.hasMoreTokens())
    {
      String path = st.nextToken();
      // if this is a jar file or a zip file, do lookup
      if (path.length() > 5 && (path.substring(path.length() - 4, path.length()).equalsIgnoreCase(".zip")
        || path.substring(path.length() - 4, path.length()).equalsIgnoreCase(".jar")))
      {
        try
        {
          // Reset before each open, so an archive that fails to open leaves null and is skipped by
          // the check below instead of reusing the previous entry's ZipFile.
          testZip = null;
          testZip = new ZipFile(path);
        }
        catch (ZipException ze)
        {
        }
        catch (IOException ioe)
        {
        }
        if (testZip != null)
        {
          ZipEntry entry = testZip.getEntry(entryName);
          try
          {
            // The archive is closed at once; afterwards only whether the entry was non-null is
            // used.
            testZip.close();
          }
          catch (IOException ioe)
          {
          }
          if (entry != null)
          {
            // need to convert the zipFileName to what looks like a good directory name
            // so put it back together to look as much like a path with a trailing file
            // separator to mark the start of the package path elements
            int lastZipSep = path.lastIndexOf(File.separatorChar);
            // Keeps the path through its last separator, so "/x/lib/app.jar" yields
            // "/x/lib/C.properties".
            if (lastZipSep >= 0)
            {
              path = path.substring(0, lastZipSep + 1);
            }
            return path + propertiesName;
          }
        }
      }
      // otherwise, we are looking a naked directory
      else
      {
         // add a default trailing separator if needed
        if (path.charAt(path.length() - 1) != File.separatorChar)
        {
          path = path + File.separator;
        }
        if ((new File(path + packagePath + classFileName)).exists())
          return path + packagePath + propertiesName;
      }
    }

    System.err.println("path to .properties file not found");
    return "";
  }

  /**
   * Post-order: every descendant is collapsed before the node itself.
   */
  public void collapseAll(DefaultMutableTreeNode node)
  {
    int kidCount = node.getChildCount();
    for (int i = 0; i < kidCount; i++)
    {
      collapseAll((DefaultMutableTreeNode)node.getChildAt(i));
    }
    tree.collapsePath(new TreePath(node.getPath()));
  }

  /**
   * Pre-order. The child count is read after expandPath, so it includes children that treeExpanded
   * loaded while the node opened.
   */
  public void expandAll(DefaultMutableTreeNode node)
  {
    tree.expandPath(new TreePath(node.getPath()));
    int kidCount = node.getChildCount();
    for (int i = 0; i < kidCount; i++)
    {
      expandAll((DefaultMutableTreeNode)node.getChildAt(i));
    }
  }

  /**
   * A null node means the whole tree, starting from the root.
   */
  public void updateTree(DirectoryTreeNode node)
  {
    if (node == null)
    {
      node = (DirectoryTreeNode)model.getRoot();
    }

    model.updateTree(node);
  }

  public void updateTree()
  {
    model.updateTree((DirectoryTreeNode)model.getRoot());
  }

  // refresh the whole tree, then expand out to storeName and select it.
  void refreshNode(String storeName, boolean valid)
  {
    updateTree();
    selectStoreByName(storeName, valid);
  }

  /**
   * With nothing selected it falls back to the root, so callers get a node rather than null.
   */
  public DirectoryTreeNode getSelectedNode()
  {
    DirectoryTreeNode currentNode = null;
    TreePath path = tree.getSelectionPath();
    if (path != null)
      currentNode = (DirectoryTreeNode)path.getLastPathComponent();
    else
      currentNode = (DirectoryTreeNode)model.getRoot();
    return currentNode;
  }

  public void removeSelectionListener(TreeSelectionListener listener)
  {
    tree.removeTreeSelectionListener(listener);
  }

  public void addSelectionListener(TreeSelectionListener listener)
  {
    tree.addTreeSelectionListener(listener);
  }

  /**
   * Seeds display defaults in the shared Registry. Each node built here exists only so its setters
   * can write under that node type's registry key, and all of them are discarded afterwards. The
   * constructor calls this before registry.loadPropertyFile.
   */
  void initRegistryDefaults()
  {
    registry.setString("path.separator", "/");
    registry.setBoolean("openReadOnly", false);

    // initialize the treeview defaults
    registry.setImage("tre.unknown", "image/unknown.gif");
    registry.setImage("tre.deleted", "image/deleted.gif");
    registry.setImage("tre.query", "image/query.gif");

    registry.setString("tre.query.group.label", Res.bundle.getString(224));
    registry.setBoolean("tre.query.group.visible", true);
    registry.setImage("tre.query.group.icon", "image/query.gif");

    // set the rootnode icon
    DirectoryTreeNode node = new RootTreeNode("", null);
    node.setIcon("image/datastores.gif");

    // set the datastore icon
    node = new DataStoreTreeNode("", null);
    node.setIcon("image/datastore.gif");
    node.setViewerList(new String[]
                     {
                       "com.borland.dbtools.dsx.viewers.DataStoreStatViewer"
                     });

    // set the directory icon
    node = new PathTreeNode("", null);
    node.setIcon("image/folder.gif");

    // set the dataset groups
    RegistryKeyLeafTreeNode leaf = new RegistryKeyLeafTreeNode(null, true, Integer.toHexString(-32768));
    leaf.setIcon("image/dataset.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]
    {
      "com.borland.dbtools.dsx.viewers.TableViewer",
      "com.borland.dbtools.dsx.viewers.TablePropertiesViewer"
    });
    // A group's registry key is its leaf's key plus ".group", so the label set next is the one the
    // GroupTreeNode constructor reads back as the group's name.
    node = new GroupTreeNode(leaf, null);
    ((GroupTreeNode)node).setGroupLabel(Res.bundle.getString(129));
    node.setIcon("image/dataset.gif");
    node.setVisible(true);

    // set the index group
    leaf = new RegistryKeyLeafTreeNode(null, true, Integer.toHexString(-16377));
    leaf.setIcon("image/index.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]
    {
      "com.borland.dbtools.dsx.viewers.IndexViewer",
      "com.borland.dbtools.dsx.viewers.IndexPropertiesViewer"
    });
    node = new GroupTreeNode(leaf, null);
    ((GroupTreeNode)node).setGroupLabel(Res.bundle.getString(130));
    node.setIcon("image/index.gif");
    node.setVisible(true);

    // set the hidden table nodes
    leaf = new RegistryKeyLeafTreeNode(null, true, Integer.toHexString(-16382));
    leaf.setIcon("image/dataset.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.HiddenTableViewer"});
    leaf = new RegistryKeyLeafTreeNode(null, true, Integer.toHexString(-16381));
    leaf.setIcon("image/dataset.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.HiddenTableViewer"});
    leaf = new RegistryKeyLeafTreeNode(null, true, Integer.toHexString(-16380));
    leaf.setIcon("image/dataset.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.HiddenTableViewer"});

    // add a group for text files
    leaf = new RegistryKeyLeafTreeNode(null, false, ".TXT");
    leaf.setIcon("image/file.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.TextViewer"});
    node = new GroupTreeNode(leaf, null);
    ((GroupTreeNode)node).setGroupLabel(Res.bundle.getString(131));
    node.setIcon("image/file.gif");
    node.setVisible(true);

    // add a group for gif files
    leaf = new RegistryKeyLeafTreeNode(null, false, ".GIF");
    leaf.setIcon("image/file.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.ImageViewer"});
    // GIF and JPEG groups share the same label string from the bundle.
    node = new GroupTreeNode(leaf, null);
    ((GroupTreeNode)node).setGroupLabel(Res.bundle.getString(132));
    node.setIcon("image/file.gif");
    node.setVisible(true);

    // add a group for jpeg files
    leaf = new RegistryKeyLeafTreeNode(null, false, ".JPG");
    leaf.setIcon("image/file.gif");
    leaf.setVisible(true);
    leaf.setViewerList(new String[]{"com.borland.dbtools.dsx.viewers.ImageViewer"});
    node = new GroupTreeNode(leaf, null);
    ((GroupTreeNode)node).setGroupLabel(Res.bundle.getString(132));
    node.setIcon("image/file.gif");
    node.setVisible(true);
  }

  public void selectNode(DirectoryTreeNode node)
  {
    tree.setSelectionPath(new TreePath(node.getPath()));
  }

  /**
   * Reports a 1x1 minimum, letting enclosing layouts shrink the control to almost nothing.
   */
  public Dimension getMinimumSize()
  {
    return new Dimension(1, 1);
  }

  public void treeCollapsed(TreeExpansionEvent event)
  {
  }

  public void treeExpanded(TreeExpansionEvent event)
  {
    // Loads the expanded node two levels deep, so the newly visible children already have their
    // own children when drawn.
    model.exploreNodeTwoLevels((DirectoryTreeNode)event.getPath().getLastPathComponent());
  }

  public void setDataStore(DataStore dataStore) throws DataSetException
  {
    // When the model returns null, the view is left unchanged.
    DirectoryTreeNode newNode = model.addDataStoreNode(dataStore);
    if (newNode != null)
    {
      model.exploreNodeTwoLevels(newNode);
      tree.expandPath(new TreePath(newNode.getPath()));
      tree.setSelectionPath(new TreePath(newNode.getPath()));
    }
  }

  /**
   * Undoes the constructor's wiring and drops references. Afterwards tree, model and registry are
   * null, so any further call on this control throws NullPointerException.
   */
  void release()
  {
    model.dispose();
    model = null;
    tree.removeTreeExpansionListener(this);
    ((DefaultMutableTreeNode)tree.getModel().getRoot()).removeAllChildren();
    tree.removeMouseListener(mouseListener);
    tree = null;
    registry = null;
    mouseListener = null;
    removeAll();
    setLayout(null);
  }

  public void closeAllDataStores()
  {
    // Selecting the root first keeps the selection off the nodes that are about to be removed.
    RootTreeNode root = (RootTreeNode)tree.getModel().getRoot();
    tree.setSelectionPath(new TreePath(root.getPath()));
    int count = root.getChildCount();
    int[] childIndices = new int[count];
    Object[] children = new Object[count];
    // Runs from the last child to the first, so remove(i) never shifts a child still to be
    // visited. The arrays are still filled by position, giving ascending indices for the single
    // removal event.
    for (int i = count - 1; i >= 0; i--)
    {
      DirectoryTreeNode selectedNode = (DirectoryTreeNode)root.getChildAt(i);
      children[i] = selectedNode;
      childIndices[i] = i;
      root.remove(i);
      try
      {
        ((DataStoreConnection)selectedNode.getDataStore()).close();
        model.removeDataStoreNode(selectedNode.getDataStore());
      }
      catch (DataSetException dse)
      {
        dse.printStackTrace();
        // When a close fails, the node is already detached and recorded for the event, but
        // removeDataStoreNode is skipped for it.
        continue;
      }
    }
    model.nodesWereRemoved(root, childIndices, children);
  }

  public int getOpenDataStoreCount()
  {
    RootTreeNode root = (RootTreeNode)tree.getModel().getRoot();
    // Each child of the root is one open data store.
    return root.getChildCount();
  }

  public void closeDataStore()
  {
    // Closes the store owning the selected node and then picks a neighbour to select. With three
    // stores, closing index 2 selects index 1. Closing index 0 selects the store that moves into
    // index 0. When none are left, the root is selected.
    DirectoryTreeNode selectedNode = getSelectedNode();
    if (selectedNode == null || selectedNode instanceof RootTreeNode)
      return;

    DataStore store = selectedNode.getDataStore();
    // Climbs to the enclosing data store node; this relies on every non-root node having a
    // DataStoreTreeNode ancestor.
    while (! (selectedNode instanceof DataStoreTreeNode) )
    {
      selectedNode = (DirectoryTreeNode)selectedNode.getParent();
    }

    tree.setSelectionPath(new TreePath(selectedNode.getPath()));
    try
    {
      store.close();
      model.removeDataStoreNode(store);
    }
    catch (Exception e)
    {
      // close failures are ignored
    }

    RootTreeNode root = (RootTreeNode)tree.getModel().getRoot();
    // find out which child we are
    int index = 0;
    int count = root.getChildCount();
    for (int i = 0; i < count; i++)
    {
      if (root.getChildAt(i) == selectedNode)
      {
        index = i;
        break;
      }
    }
    root.remove(index);
    int[] childIndices =
    {
      index
    };
    Object[] children =
    {
      selectedNode
    };
    model.nodesWereRemoved(root, childIndices, children);
    if (root.getChildCount() == 0)
    {
      // this was the only node. Select the root again
      selectedNode = root;
    }
    else
    {
      // Prefers the previous sibling. At index 0 it takes the store that slid into that slot after
      // the removal.
      index = (index > 0 ? index - 1 : index);
      selectedNode = (DirectoryTreeNode)root.getChildAt(index);
    }
    tree.setSelectionPath(new TreePath(selectedNode.getPath()));
  }

  /**
   * Wiring order matters. The model needs its tree reference, and registry defaults must exist
   * before the property file is loaded. The tree must be registered with ToolTipManager for its
   * renderer tooltips to appear. An exception is printed, and the remaining steps are skipped.
   */
  public DirectoryTreeControl()
  {
    tree = new JTree();
    registry = Registry.getRegistry();
    try
    {
      tree.setModel(model);
      // Gives the model a reference to the tree it feeds.
      model.tree = tree;
      tree.addTreeExpansionListener(this);
      mouseListener = new DirectoryTreeMouseAdapter(this);
      tree.addMouseListener(mouseListener);
      tree.setEditable(false);
      tree.setCellRenderer(new DirectoryTreeCellRenderer());
      getViewport().add(tree);
      initRegistryDefaults();
      registry.loadPropertyFile();
      // register with the tooltip manager
      ToolTipManager.sharedInstance().registerComponent(tree);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
