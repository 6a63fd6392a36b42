/*
 * Base node for the explorer tree. It holds a display name, the owning DataStore and an explored
 * flag. Viewer list, visibility, icon and rank are kept in the shared Registry under
 * getRegistryKey() plus a suffix, so every node of one type shares them. Subclasses must override
 * getRegistryKey; the base version prints a warning and returns a placeholder key.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

import javax.swing.tree.DefaultMutableTreeNode;

public class DirectoryTreeNode extends DefaultMutableTreeNode
{
  // NOTE: add a new suffix to this list for any field added to the class that should be
  // persisted in the registry.  then build the getter/setters to use the suffix along
  // with the subclass's registry key.
  private static final String VIEWER_SUFFIX = ".viewer";
  private static final String COUNT_SUFFIX = ".count";
  private static final String RANK_SUFFIX = ".rank";
  private static final String VISIBLE_SUFFIX = ".visible";
  private static final String ICON_SUFFIX = ".icon";

  protected Registry registry = Registry.getRegistry(); // shared registry for all nodes
  protected static final String TREE_TYPE = "tre";      // base registry key

  private DataStore dataStore;
  private boolean explored;
  private String name;

  /**
   * Joins ancestor names, each followed by the separator. With '/' as separator, a parent
   * qualified as "/A/" and the name "B" give "/A/B/". Every parent must be a DirectoryTreeNode,
   * and the recursion has to be ended by an override higher up the tree.
   */
  String getQualifiedName()
  {
    return ((DirectoryTreeNode) getParent()).getQualifiedName() + name + DirectoryTreeModel.getPathSeparator();
  }

  public DataStore getDataStore()
  {
    return dataStore;
  }

  public String toString()
  {
    return name;
  }

  /**
   * Reads key.viewer.count and then key.viewer.0 through key.viewer.(count-1). An unset count
   * gives an empty array, and a missing entry falls back to the MissingViewer class name.
   */
  public String[] getViewerList()
  {
    String[] viewers = new String[registry.getInt(getRegistryKey() + VIEWER_SUFFIX + COUNT_SUFFIX, 0)];
    for (int i = 0; i < viewers.length; ++i)
    {
      viewers[i] = registry.getString(getRegistryKey() + VIEWER_SUFFIX + "." + i, "com.borland.dbtools.dsx.viewers.MissingViewer");
    }
    return viewers;
  }

  /**
   * A shorter list leaves old higher-numbered entries in the registry, but the stored count keeps
   * getViewerList from reading them.
   */
  public void setViewerList(String[] viewers)
  {
    registry.setInt(getRegistryKey() + VIEWER_SUFFIX + COUNT_SUFFIX, viewers.length);
    for (int i = 0; i < viewers.length; ++i)
    {
      registry.setString(getRegistryKey() + VIEWER_SUFFIX + "." + i, viewers[i]);
    }
  }

  public void setVisible(boolean v)
  {
    registry.setBoolean(getRegistryKey() + VISIBLE_SUFFIX, v);
  }

  public boolean isVisible()
  {
    return registry.getBoolean(getRegistryKey() + VISIBLE_SUFFIX);
  }

  public void setIcon(String iconref)
  {
    registry.setImage(getRegistryKey() + ICON_SUFFIX, iconref);
  }

  public String getIcon()
  {
    return registry.getImage(getRegistryKey() + ICON_SUFFIX);
  }

  public void setRank(int rank)
  {
    registry.setInt(getRegistryKey() + RANK_SUFFIX, rank);
  }

  public int getRank()
  {
    // An unset rank reads as Integer.MAX_VALUE.
    return registry.getInt(getRegistryKey() + RANK_SUFFIX, Integer.MAX_VALUE);
  }

  public void setExplored(boolean x)
  {
    // Checked by DirectoryTreeControl to decide whether exploreNodeTwoLevels must run before the
    // children are read.
    explored = x;
  }

  public boolean isExplored()
  {
    return explored;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getRegistryKey()
  {
    System.err.println("<registry key not defined in this subclass of TreeNode!>: " + this);
    return "<registry key not defined in this subclass of TreeNode>";
  }

  protected DirectoryTreeNode(String name, DataStore dataStore)
  {
    super();
    this.name = name;
    this.dataStore = dataStore;
  }
}
