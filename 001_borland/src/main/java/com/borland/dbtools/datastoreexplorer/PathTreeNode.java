package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

/**
 * 
 * This class is used for paths to distinguish them in the hierarchy tree
 * from regular DIR table entries.
 *
 * @see LeafTreeNode
 **/

public class PathTreeNode extends DirectoryTreeNode
{
  public String getRegistryKey()
  {
    // A separate key lets path nodes be told apart from regular DIR table entries.
    return "tre.path";
  }
  
  public PathTreeNode(String newName, DataStore newTextStore)
  {
    super(newName, newTextStore);
    // Path nodes are visible from construction.
    setVisible(true);
  }
}
