package com.borland.dbtools.datastoreexplorer;

/**
 * Orders sibling tree nodes; DirectoryTreeModel inserts children in this order.
 */
interface TreeNodeCollator {

  /**
   * @return negative if node0 precedes node1, 0 if they are equivalent, positive if node0
   *         follows node1
   */
  public int compareTreeNodes(DirectoryTreeNode node0, DirectoryTreeNode node1);
}
