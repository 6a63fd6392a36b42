package com.borland.dbtools.datastoreexplorer;

/**
 * RegistryKeyLeafTreeNode is an empty leaf node that only
 * supplies a registry key.
 */

class RegistryKeyLeafTreeNode extends LeafTreeNode {

  String registryKey;

  /**
   * @param isSystemDataStore if true the key gets the "jds.0x" prefix; otherwise the "usr" prefix
   * @param key the key without its prefix
   */
  public RegistryKeyLeafTreeNode(DirectoryTreeControl model, boolean
                                        isSystemDataStore, String key) {
    // Has an empty name, no row and no store, and exists only to carry its key. Key "abc" gives
    // "jds.0xabc" or "usrabc".
    super("", null, null);
    if(isSystemDataStore)
      registryKey = "jds.0x" + key;
    else registryKey = "usr" + key;
  }

  public String getRegistryKey() {
    return registryKey;
  }
}
