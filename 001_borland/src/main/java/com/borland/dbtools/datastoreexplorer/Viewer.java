/*
 * A viewer names its tab, tests node support, opens a node's DataStore content, and closes.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

public interface Viewer {

  public void close();
  public void open(DirectoryTreeNode node, DataStore dataStore);
  public boolean isTypeSupported(DirectoryTreeNode node);
  public String getTabName();
}
