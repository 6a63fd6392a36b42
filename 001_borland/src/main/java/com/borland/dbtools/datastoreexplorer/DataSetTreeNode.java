package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataRow;

/**
 * A <code>LeafTreeNode</code> for a data set row of a DataStore.
 *
 * @see LeafTreeNode
 */
public class DataSetTreeNode extends LeafTreeNode{

  /**
   * Prefix shared by every registry key this node produces.
   */
  protected static final String DATASTORE_TYPE = "jds";

  /**
   * Returns a registry key built from the data store type.
   *
   * @return the key in the form <code>jds.0x</code> followed by the hexadecimal type.
   */
  public String getRegistryKey() {
    // Type 26 gives "jds.0x1a". The hex digits are lowercase and have no zero padding.
    return DATASTORE_TYPE + ".0x" + Integer.toHexString(getDataStoreType());
  }


  /**
   * Creates a <code>DataSetTreeNode</code>.
   *
   * @param aliasId the name shown for the node
   *
   * @param ds the row associated with the node
   *
   * @param classDataStore the data store the node belongs to
   */
  public DataSetTreeNode(String aliasId, DataRow ds, DataStore classDataStore) {
    super(aliasId,ds,classDataStore);
  }

}
