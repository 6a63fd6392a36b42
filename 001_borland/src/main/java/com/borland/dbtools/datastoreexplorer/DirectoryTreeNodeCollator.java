package com.borland.dbtools.datastoreexplorer;

import java.text.Collator;

/**
 * DirectoryTreeNodeCollator is a TreeNodeCollator that collates
 * DirectoryTreeNode objects to form sorts of DirectoryTreeNode objects.
 */

class DirectoryTreeNodeCollator implements TreeNodeCollator {

 private Registry registry;

 /**
  * stores the Collator to use when managing sibling DirectoryTreeNode objects
  */
 private Collator collator = Collator.getInstance();

 public Collator getCollator() {
   return collator;
 }

 public void setCollator(Collator coll) {
   collator = coll;
 }

 /**
  * compareTreeNodes is used to create strict orderings between tree
  * nodes.  When it is implemented, the following rules must be observed:
  * <ul>
  * <li> For all x, compare(x, x) == 0
  * <li> For all x and y, compare(x, y) < 0 implies compare(y, x) > 0
  * <li> For all x, y, and z, compare(x, y) < 0 and compare(y, z) < 0
  *      implies compare(x, z) < 0
  * <li> For all x, y, and z, compare(x, y) > 0 and compare(y, z) > 0
  *      implies compare(x, z) > 0
  * </ul>
  *
  * The comparison to zero may be subject to the collation specified for
  * this object.
  * @param node0 the first tree node being compared
  * @param node1 the second tree node being compared
  * @return negative number if node0 precedes node1; 0 if
                node0 and node1 are equivalent; positive number if node0 follows node1
  *
  */
  public int compareTreeNodes(DirectoryTreeNode node0, DirectoryTreeNode node1) {
    // compare based upon node types (Root < DataStore < Path < Group < Leaf)
    int comparison = 0;
    // Kinds sort Root, DataStore, Path, Group, Leaf. Equal rank means node1 is the same kind, so
    // the casts of node1 below hold.
    if((comparison = getNodeTypeRank(node0) -
      getNodeTypeRank(node1)) != 0)
      return comparison;
    // if both nodes are GroupTreeNode objects, order by rank if possible
    if(node0 instanceof GroupTreeNode &&
       (comparison = node0.getRank() -
      node1.getRank()) != 0)
      return comparison;
    // compare based upon node name
    if(collator == null)
      comparison = node0.getName().compareTo(node1.getName());
    else comparison = collator.compare(node0.getName(), node1.getName());
    // A zero result makes insertSortedChild keep the existing node. Leaves with the same name are
    // told apart by type, state and deletion time. A null collator falls back to String.compareTo.
    if(comparison != 0)
      return comparison;
    // compare based upon DataStore type
    if(node0 instanceof LeafTreeNode &&
       (comparison = ((LeafTreeNode)node0).getDataStoreType() -
      ((LeafTreeNode)node1).getDataStoreType()) != 0)
      return comparison;
    // compare based upon DataStore state
    if(node0 instanceof LeafTreeNode &&
       (comparison = ((LeafTreeNode)node0).getDataStoreState() -
      ((LeafTreeNode)node1).getDataStoreState()) != 0)
      return comparison;
    // compare based upon DataStore deletion time
    if(node0 instanceof LeafTreeNode &&
       (comparison = Long.compare(((LeafTreeNode)node0).getDataStoreDelTime(),
                    ((LeafTreeNode)node1).getDataStoreDelTime())) != 0)
      return comparison;
    // Reaching here means the two nodes count as equal.
    return comparison;
  }

  DirectoryTreeNodeCollator() {
    registry = Registry.getRegistry();
  }

  /**
   * getNodeTypeRank gets the type rank of tree node
   * (Root < DataStore < PathTreeNode < Group < Leaf)
   * @return a value indicating this tree node's type
   */
  private int getNodeTypeRank(DirectoryTreeNode dtn) {
    // Unknown kinds rank 100 and sort after all others.
    if(dtn instanceof RootTreeNode)
      return 0;
    if(dtn instanceof DataStoreTreeNode)
      return 1;
    if(dtn instanceof PathTreeNode)
      return 2;
    if(dtn instanceof GroupTreeNode)
      return 3;
    if(dtn instanceof LeafTreeNode)
      return 4;
    else return 100;
  }
}
