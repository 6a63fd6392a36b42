/*
 * Places nodes of one leaf type under a labelled group node. Its registry key is the leaf type's
 * key plus ".group", so the label lives at that key plus ".label", and the constructor reads it as
 * the display name. It starts marked explored, so the control never asks the model to explore it.
 * getQualifiedName returns the parent's name, so the group adds no segment to the paths of its
 * children.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;

public class GroupTreeNode extends DirectoryTreeNode
{
  LeafTreeNode groupTypeNode;

  private static final String LABEL_SUFFIX = ".label";
  private static final String GROUP_SUFFIX = ".group";

  public void setGroupLabel(String label)
  {
    registry.setString(getRegistryKey() + LABEL_SUFFIX, label);
  }

  public String getGroupLabel()
  {
    return registry.getString(getRegistryKey() + LABEL_SUFFIX, "");
  }

  String getQualifiedName()
  {
    return ((DirectoryTreeNode) getParent()).getQualifiedName();
  }

  public String getRegistryKey()
  {
    return groupTypeNode.getRegistryKey() + GROUP_SUFFIX;
  }

  public LeafTreeNode getGroupTypeTreeNode()
  {
    return groupTypeNode;
  }

  public void setGroupTypeTreeNode(LeafTreeNode groupTypeNode)
  {
    this.groupTypeNode = groupTypeNode;
  }

  public GroupTreeNode(LeafTreeNode groupTypeNode, DataStore dataStore)
  {
    super("", dataStore);
    String label = registry.getString(groupTypeNode.getRegistryKey() + GROUP_SUFFIX + LABEL_SUFFIX, "");
    setName(label);
    this.groupTypeNode = groupTypeNode;
    setExplored(true);
  }
}
