/*
 * Root directory node of the explorer tree. Its qualified name is just the path separator as a
 * string; the empty concat adds nothing.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

public class RootTreeNode extends DirectoryTreeNode {
  String getQualifiedName() {
    return String.valueOf(DirectoryTreeModel.getPathSeparator()).concat("");
  }

  public String getRegistryKey() {
    return "tre.root";
  }

  public RootTreeNode(String name, DataStore datastore) {
    super(name, datastore);
  }
}
