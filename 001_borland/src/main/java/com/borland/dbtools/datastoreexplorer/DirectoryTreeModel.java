package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.StreamProperties;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;

import java.io.Serializable;
import java.util.HashMap;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 *
 * DirectoryTreeModel is a tree model that organizes the directory
 * entries of DataStore objects by path name.
 */

class DirectoryTreeModel extends DefaultTreeModel implements Serializable {

  // tree node comparator used for sorting
  private TreeNodeCollator collator = null;

  /**
   * Static, so every model shares it, and each new model reads it again from the registry.
   * Exploring and path splitting rely on it.
   */
  public static char pathSeparator;

  /**
   * Registry key for the path separator. Only its first character is used, and "/" is the default.
   */
  public final static String PATH_SEPARATOR = "path.separator";

  // registry supplying settings such as the path separator
  protected static Registry registry = Registry.getRegistry();

  /**
   * updateTree reads the selection from this tree, so it must be set before updateTree runs.
   */
  JTree tree;

  // hashmap that stores [dataStore, directorySearchDataSet] pairs
  protected HashMap directories = new HashMap();

  /**
   * processDataSetSubNodes generates and inserts sub nodes
   * representing the streams belonging to the given data set node.
   * @param node DataSetTreeNode used to acquire DataStore objects
   */
  protected void processDataSetSubNodes(DataSetTreeNode node) {
    try {
      // view sharing the storage of the directory data set
      DataSetView view = new DataSetView();
      // A separate view over the same storage lets this loop move its own cursor. The caller
      // processStandardNode iterates the stored view for this store and would lose its place if
      // that view moved.
      DataSet branchDataSet = (DataSetView)directories.get(node.getDataStore());
      view.setStorageDataSet(branchDataSet.getStorageDataSet());
      view.open();
      // Rows are matched on StoreName alone. Locate option 32 starts the search and 130 continues
      // it.
      ReadWriteRow rwRow = new DataRow(view, new String[] {"StoreName"});
      rwRow.setString("StoreName", node.getDataStoreName());
      if(view.locate(rwRow, 32)) {
        DirectoryTreeNode dirNode = null, groupNode = null;
        LeafTreeNode groupTypeNode = null;
        int branchCount = 0;
        DataStore sourceStore = node.getDataStore();
        do {
          // Skips entries of the data set's own type and the two system tables, which
          // processStandardNode already shows as query nodes.
          if(view.getShort("Type") != node.getDataStoreType() &&
             !view.getString("StoreName").equals(DirectoryTreeControl.QUERIES_TABLE) &&
             !view.getString("StoreName").equals(DirectoryTreeControl.CONNECTIONS_TABLE)
            ) {
            // create a new row in which to store structural DataStore child elements
            DataRow branchRow = new DataRow(branchDataSet, new String[] {
                                                   "State",
                                                   "DelTime",
                                                   "StoreName",
                                                   "Type",
                                                   "Id",
            });
            // get the row -- modifying it won't affect original data set row values
            view.copyTo(branchRow);
            // create a tree node representing the directory structure branch
            DataSetSubTreeNode branchNode = null;
            String message;
            switch(((ReadRow)view).getShort("Type")) {
              case (short)0xc002:
                branchNode = new DataSetSubTreeNode(message = Res.bundle.getString(137), node, branchRow, sourceStore);
                break;
              case (short)0xc003:
                branchNode = new DataSetSubTreeNode(message = Res.bundle.getString(138), node, branchRow, sourceStore);
                break;
              case (short)0xc004:
                branchNode = new DataSetSubTreeNode(message = Res.bundle.getString(139), node, branchRow, sourceStore);
                break;
              case (short)0xc007: // index
                StreamProperties props = ((DataStoreConnection)sourceStore).getStreamProperties(view);
                Column[] columns = props.getColumns();
                boolean[] dirs = props.getDescending();
                // True only when there is one direction flag for each listed column. The last
                // column is never listed.
                boolean simpleCompoundIdxFmt = dirs != null && dirs.length == columns.length - 1;
                // The label starts with string 134 for a primary index, otherwise "name: ". It
                // starts with "" when the name is null or empty.
                message = props.isPrimary() ?
                   Res.bundle.getString(134) :
                   (message = props.getIndexName()) == null ? "" : message.length() > 0 ? message + ": " : message;
                // Directions are appended to each column only when they differ; a uniform
                // direction is left out.
                boolean consistentIdxDir = true;
                // if index directions are specified, check for consistency
                if(simpleCompoundIdxFmt) {
                  // direction of the first column, compared against the others
                  boolean descending1 = true;
                  for(int i = 0; i < columns.length - 1; ++i) {
                    if(i == 0) descending1 = props.isDescending(i);
                    else if(descending1 != props.isDescending(i)) {
                      consistentIdxDir = false;
                      break;
                    }
                  }
                }
                // Example: index "ix" on columns A, B, C with A ascending and B descending gives
                // "ix: A" + string 136 + ", B" + string 135. C is not shown.
                for(int i = 0; i < columns.length - 1; ++i)
                  message += (i != 0 ? ", " : "") + columns[i].getColumnName() +
                      (consistentIdxDir ? "" : props.isDescending(i) ?
                       Res.bundle.getString(135) :
                       Res.bundle.getString(136));
                branchNode = new DataSetSubTreeNode(message, node, branchRow, sourceStore);
                break;
              default:
                // Inside the do-while, continue jumps to the locate call, so unknown types are
                // skipped without ending the loop.
                continue;
            }
            // Hidden entries are skipped; continue moves on to the next match.
            if(!branchNode.isVisible()) continue;
            // insertSortedChild returns an existing equal group, so branches of the same group
            // share one group node.
            groupNode = new GroupTreeNode(branchNode, sourceStore);
            boolean hasGroup;
            if(hasGroup = groupNode.isVisible())
              groupNode = (GroupTreeNode)insertSortedChild(node, groupNode);
            insertSortedChild(hasGroup ? groupNode : node, branchNode);
          }
        } while(view.locate(rwRow, 130));
      }
      view.close();
    }
    catch(DataSetException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * processStandardNode generates and inserts sub nodes
   * for the directory entries of the given type below the given path.
   * @param dirPath string portion of data store name yet to be mined out
   * @param type DataStore type
   * @param node source tree node
   */
  protected void processStandardNode(String dirPath, short type, DirectoryTreeNode node) {
    try {
      // Uses the stored view itself, so its cursor moves with this loop.
      DataSetView dsView = (DataSetView)directories.get(node.getDataStore());
      // Nodes of an untracked store are left alone, as in removeNewInvisibleNodes.
      if(dsView == null) return;
      // Matches on type and name. Locate option 33 starts the search and 131 continues it.
      ReadWriteRow rwRow = new DataRow(dsView, new String[] {"Type", "StoreName"});
      rwRow.setShort("Type", type);
      rwRow.setString("StoreName", dirPath);
      if(dsView.locate(rwRow, 33)) {
        DataRow nodeRow = null;
        TreeNode treeNode = null;
        DirectoryTreeNode groupNode = null;
        int nodeCount = 0, separatorPos = -1;
        DataStore dataStore = node.getDataStore();
        boolean hasGroup;
        do {
          // Example with "/" and dirPath "a/": "a/b/c" becomes "/a/b/c" and loses the 3
          // characters of "/a/", leaving "b/c". A separator remains, so path node "b" is added,
          // and repeats of "b" collapse into one in insertSortedChild. "a/d" leaves "d", which
          // becomes a leaf.
          String datapiece = ensureLeadingSeparator(dsView.getString("StoreName"));
          datapiece = datapiece.substring(ensureLeadingSeparator(dirPath).length());
          // process leaf
          if((separatorPos = datapiece.indexOf(pathSeparator)) == -1) {
            // create a new row in which to store structural DataStore child elements
            nodeRow = new DataRow(dsView, new String[] {
                "State",
                "DelTime",
                "StoreName",
                "Type",
                "Id",
            });
            // get the row -- modifying it won't affect original data set row values
            dsView.copyTo(nodeRow);
            // Entries of type 0x8000 become query, data set or plain data set nodes by name; all
            // other types become user defined nodes.
            treeNode = null;
            if(type == (short)0x8000) {
              if(dsView.getString("StoreName").equals(DirectoryTreeControl.QUERIES_TABLE))
                treeNode = new QueryTreeNode(datapiece, nodeRow, dataStore, QueryTreeNode.QUERIES);
              else if(dsView.getString("StoreName").equals(DirectoryTreeControl.CONNECTIONS_TABLE)) {
                // CONNECTIONS rows in state 4 are not shown; continue moves on to the next match.
                if(nodeRow.getShort("State") == 4) continue;
                treeNode = new QueryTreeNode(datapiece, nodeRow, dataStore, QueryTreeNode.CONNECTIONS);
              }
              else treeNode = new DataSetTreeNode(datapiece, nodeRow, dataStore);
            }
            else treeNode = new UserDefinedTreeNode(datapiece, nodeRow, dataStore);
            if(!((LeafTreeNode)treeNode).isVisible()) continue;
            groupNode = new GroupTreeNode((LeafTreeNode)treeNode, dataStore);
            if(hasGroup = groupNode.isVisible())
              groupNode = (GroupTreeNode)insertSortedChild(node, groupNode);
            // Takes the node the tree actually holds, so sub nodes go under an existing equal node
            // rather than a discarded duplicate.
            treeNode = (LeafTreeNode)insertSortedChild(hasGroup ? groupNode : node, treeNode);
            // Streams are added at once. processDataSetSubNodes uses its own view, so this loop's
            // cursor is unaffected.
            if(treeNode instanceof DataSetTreeNode) processDataSetSubNodes((DataSetTreeNode)treeNode);
          }
          // process branch
          else
            insertSortedChild(node,
                              new PathTreeNode(datapiece.substring(0, separatorPos), dataStore));
        } while(dsView.locate(rwRow, 131));
      }
    }
    catch(DataSetException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Adds the separator in front unless it is present. With "/", "" becomes "/" and "a/b" becomes
   * "/a/b".
   */
  private String ensureLeadingSeparator(String datapiece) {
    if(datapiece.length() == 0)
      return pathSeparator + "";
    if(datapiece.charAt(0) != pathSeparator)
      return pathSeparator + datapiece;
    return datapiece;
  }

  /**
   * exploreNode explores the given node and its children
   * to a prescribed depth.
   * @param source node representing indicated source directory path element
   * @param depth the number of levels of the tree to explore
   */
  protected void exploreNode(DirectoryTreeNode source, int depth) {
    // Depth includes this node. With depth 2 the node and each child are generated, and
    // grandchildren are reached at 0 and left alone.
    if(depth == 0) return;
    if(source instanceof LeafTreeNode) return;
    // do generation only if node is unexplored and is not a RootTreeNode
    if(!source.isExplored() && !(source instanceof RootTreeNode)) {
      String qualifiedDirName = source.getQualifiedName();
      // Names are looked up with and without the leading separator. insertSortedChild drops nodes
      // found both ways. Data store nodes are looked up only without it.
      if(!(source instanceof DataStoreTreeNode)) {
        processStandardNode(qualifiedDirName, (short)0x2000, source);
        processStandardNode(qualifiedDirName, (short)0x8000, source);
      }
      processStandardNode(qualifiedDirName.substring(1), (short)0x2000, source);
      processStandardNode(qualifiedDirName.substring(1), (short)0x8000, source);
      // Later calls only descend into children; addNewVisibleNodes clears the flag to force
      // regeneration.
      source.setExplored(true);
    }
    // Children are visited whether or not this node was generated just now.
    int count = source.getChildCount();
    if(count > 0) {
      for(int i = 0; i < count; ++i) {
        exploreNode((DirectoryTreeNode)source.getChildAt(i), depth - 1);
      }
    }
  }

  void exploreNodeTwoLevels(DirectoryTreeNode source) {
    exploreNode(source, 2);
  }

  /**
   * insertSortedChild inserts the given child into the parent while maintaining a sort
   * order as specified by the DirectoryTreeModel's collator.
   * @param parent source parent tree node
   * @param child the child to insert
   */
  DefaultMutableTreeNode insertSortedChild(DirectoryTreeNode parent, Object child) {
    // Assumes the children are already in collator order and needs a non-null collator. Returns
    // the inserted node, or the existing equal sibling, in which case the child is not added.
    DirectoryTreeNode insertionPoint = null;
    // start with the left-most (0) child of the parent
    if(parent.getChildCount() > 0)
      insertionPoint = (DirectoryTreeNode)parent.getChildAt(0);
    int index = 0;
    // insert the given child into parent's own child list by determining its
    // relative sorted position.
    DefaultMutableTreeNode childAsNode = (DefaultMutableTreeNode)child;
    for(; insertionPoint != null; ++index) {
      int compVal = collator.compareTreeNodes((DirectoryTreeNode)child, insertionPoint);
      // The child goes before the first sibling it sorts below, and one insertion event is fired
      // for that index.
      if(compVal < 0) {
        parent.insert(childAsNode, index);
        int[] indices = new int[1];
        Object[] kids = new Object[1];
      	indices[0] = index;
      	kids[0] = childAsNode;
      	fireTreeNodesInserted(parent, parent.getPath(), indices, kids);
      	return childAsNode;
      }
      // handle case where insertion candidate is already in parent's child list
      else if(compVal == 0) return insertionPoint;
      insertionPoint = (DirectoryTreeNode)insertionPoint.getNextSibling();
    }
    // insertion candidate goes at the end
    parent.add(childAsNode);
    // index now equals the old child count, which is where add placed the child.
    int[] indices = new int[1];
    Object[] kids = new Object[1];
  	indices[0] = index;
  	kids[0] = childAsNode;
  	fireTreeNodesInserted(parent, parent.getPath(), indices, kids);
    return childAsNode;
  }

  /**
   * updateTree synchronizes the tree with the state of DataStore objects
   * @param root top of sub tree to parse
   */
  protected void updateTree(DirectoryTreeNode root) {
    // Stale nodes are removed before new ones are generated, and then the selected subtree is
    // reloaded.
    removeNewInvisibleNodes(root);
    addNewVisibleNodes(root);
    if(tree.getSelectionPath() != null)
      reload((TreeNode)tree.
             getSelectionPath().getLastPathComponent());
  }

  /**
   * addNewVisibleNodes synchronizes the tree with the state of DataStore objects
   * @param root top of sub tree to parse
   */
  protected void addNewVisibleNodes(DirectoryTreeNode root) {
    // Walks root and its following siblings depth first. Data store and path nodes are regenerated
    // two levels deep, and existing equal nodes are kept.
    DirectoryTreeNode nextSibling;
    for(DirectoryTreeNode thisChild = root; thisChild !=
        null; thisChild = nextSibling) {
      if(thisChild.getChildCount() > 0)
        addNewVisibleNodes((DirectoryTreeNode)thisChild.getFirstChild());
      nextSibling = (DirectoryTreeNode)thisChild.getNextSibling();
      if(thisChild instanceof DataStoreTreeNode || thisChild instanceof PathTreeNode) {
        thisChild.setExplored(false);
        exploreNodeTwoLevels(thisChild);
      }
    }
  }

  /**
   * removeNewInvisibleNodes synchronizes the tree with the state of DataStore objects
   * @param root top of sub tree to parse
   */
  protected void removeNewInvisibleNodes(DirectoryTreeNode root) {
    DirectoryTreeNode nextSibling;
    for(DirectoryTreeNode thisChild = root; thisChild !=
        null; thisChild = nextSibling) {
      if(thisChild.getChildCount() > 0)
        removeNewInvisibleNodes((DirectoryTreeNode)thisChild.getFirstChild());
      // Read before any removal, since a detached node has no next sibling.
      nextSibling = (DirectoryTreeNode)thisChild.getNextSibling();
      // remove invisible leaves and groups whose group type node is invisible
      if(thisChild instanceof LeafTreeNode && !thisChild.isVisible() ||
         thisChild instanceof GroupTreeNode && !((GroupTreeNode)thisChild).getGroupTypeTreeNode().isVisible()) {
        System.out.println("removeNewInvisibleNodes(" + thisChild + "): " +
                           "Removing tree node");
      	removeNodeFromParent(thisChild);
      }
      else {
        try {
          DataSet branchDataSet = (DataSetView)directories.get(thisChild.getDataStore());
          // Nodes of an untracked store are left alone; continue moves on to the saved sibling.
          if(branchDataSet == null) continue;
          if(thisChild instanceof LeafTreeNode) {
            // create a new row in which to store structural DataStore child elements
            DataRow branchRow = new DataRow(branchDataSet, new String[] {
                                                   "State",
                                                   "DelTime",
                                                   "StoreName",
                                                   "Type",
                                                   "Id",
            });
            // get the row -- modifying it won't affect original data set row values
            ((LeafTreeNode)thisChild).getDirectoryRow().copyTo(branchRow);
            // A leaf stays only while a row with the same state, deletion time, name, type and id
            // exists. A change to any of them removes it.
            if(!branchDataSet.locate(branchRow, 32)) {
              removeNodeFromParent(thisChild);
            }
          }
          else {
            ReadWriteRow branchRow = new DataRow(branchDataSet, "StoreName");
            branchRow.setString("StoreName", thisChild.getQualifiedName());
            // Other nodes stay while a lookup by name succeeds, with or without the leading
            // separator.
            if(!branchDataSet.locate(branchRow, 33)) {
              // try to find without leading pathname separator
              branchRow.setString("StoreName", thisChild.getQualifiedName().substring(1));
              if(!branchDataSet.locate(branchRow, 33)) {
            	removeNodeFromParent(thisChild);
              }
            }
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * getCollator gets the current TreeNodeCollator
   * @return the current collator (may be null)
   */
  TreeNodeCollator getCollator() {
    return collator;
  }

  /**
   * setCollator sets a new TreeNodeCollator
   * @param col the new collator (may be null)
   */
  void setCollator(TreeNodeCollator
                           col) {
    // disallow vapid set
    if(collator == (collator = col))
      return;
    // update collated order accordingly: the stores' nodes are dropped and generated again, as
    // insertSortedChild needs the children already in the new order
    DirectoryTreeNode root = (DirectoryTreeNode)getRoot();
    for(int i = 0; i < root.getChildCount(); ++i)
      ((DirectoryTreeNode)root.getChildAt(i)).removeAllChildren();
    removeNewInvisibleNodes(root);
    addNewVisibleNodes(root);
    reload();
  }

  /**
   * Only the first character of the setting is used, and "/" when none is set.
   */
  static char getPathSeparator() {
    return registry.getString(PATH_SEPARATOR, "/").charAt(0);
  }

  /**
   * setNodeVisible changes the visibility of a node and updates the tree.
   * @param node the node whose visibility changes
   * @param visible the new visibility
   */
  void setNodeVisible(DirectoryTreeNode node, boolean visible) {
    // Nothing happens when visibility is unchanged. Showing regenerates from the root and hiding
    // prunes from it.
    if(node.isVisible() != visible) {
      node.setVisible(visible);
      if(visible)
        addNewVisibleNodes((DirectoryTreeNode)getRoot());
      else removeNewInvisibleNodes((DirectoryTreeNode)getRoot());
    }
  }

  /**
   * addDataStoreNode adds a DataStoreTreeNode to the tree.
   * @param dataStore the DataStore object represented by the node
   * @return the new tree node, if it was successfully added
   * @exception DataSetException if thrown while inserting the store
   */
  DirectoryTreeNode addDataStoreNode(DataStore dataStore) throws DataSetException {
    DataStoreTreeNode newNode = null;
    // A null store adds nothing and returns null.
    if(dataStore != null) {
      DefaultMutableTreeNode rootNode = (RootTreeNode)getRoot();
      newNode = new DataStoreTreeNode(((DataStoreConnection)dataStore).
                                      getFileName(), dataStore);
      // add node to tree
	  int index = rootNode.getChildCount();
	  // The node is shown before the store is opened, so a failure below must undo the insertion.
	  rootNode.insert(newNode, index);
	  int[] indices = new int[1];
      indices[0] = index;
	  nodesWereInserted(rootNode, indices);
      // create listener for directory structure changes and update tree
      try {
        if(!((DataStoreConnection)dataStore).isOpen())
          ((DataStoreConnection)dataStore).open();
        DirectoryTreeRefreshListener dirSearchDataSet =
            new DirectoryTreeRefreshListener(this, newNode);
          // Keyed by store. processStandardNode, processDataSetSubNodes and
          // removeNewInvisibleNodes read it.
          directories.put(dataStore, dirSearchDataSet);
        dirSearchDataSet.setStorageDataSet(((DataStoreConnection)dataStore).
                                           openDirectory());
        // Registered on itself, so directory changes reach the listener built for this node.
        dirSearchDataSet.addDataChangeListener(dirSearchDataSet);
        dirSearchDataSet.open();
      }
      catch (DataSetException e) {
        // On failure the node is removed at the same index, the store is shut down and the
        // exception is passed on.
        rootNode.remove(newNode);
        Object[] nodes = new Object[1];
        nodes[0] = newNode;
        nodesWereRemoved(rootNode, indices, nodes);
        // we are done with this DataStore since we failed to add it
        dataStore.shutdown();
        throw e;
      }
    }
    return newNode;
  }

  /**
   * removeDataStoreNode stops listening to directory changes of the given data store.
   * @param dataStore the data store no longer tracked
   */
  void removeDataStoreNode(DataStore dataStore) {
    // Only stops listening and forgets the store; the tree node stays. Stores that are not tracked
    // are ignored.
    Object directoryDDX = directories.get(dataStore);
    if(directoryDDX != null) {
      directories.remove(dataStore);
      DirectoryTreeRefreshListener dds = (DirectoryTreeRefreshListener)directoryDDX;
      dds.removeDataChangeListener(dds);
    }
  }

  /**
   * dispose frees this object's resources
   */
  void dispose() {
    // After this the model can't be used, because lookups in directories would throw
    // NullPointerException.
    directories = null;
    tree = null;
    collator = null;
  }

  /**
   * Constructor.
   * @param root top-most node in tree
   */
  public DirectoryTreeModel(TreeNode root) {
    super(root);
    // The root passed in is replaced at once by a new RootTreeNode.
    collator = new DirectoryTreeNodeCollator();
    setRoot(new RootTreeNode(Res.bundle.getString(133),
                             null));
    pathSeparator = getPathSeparator();
  }
}
