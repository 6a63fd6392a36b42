package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataRow;

/**
 * A stream that belongs to a table: its deleted, inserted or updated rows, or one of its indexes.
 * The directory row carries the table's StoreName and the stream's own type, so the registry key
 * and viewers follow that type.
 *
 * @see DirectoryTreeModel#processDataSetSubNodes
 */
public class DataSetSubTreeNode extends DataSetTreeNode {

  /**
   * @param label the name shown for the node
   * @param table the node of the table the stream belongs to
   * @param row the stream's directory row
   * @param store the data store the table belongs to
   */
  public DataSetSubTreeNode(String label, DataSetTreeNode table, DataRow row, DataStore store) {
    super(label, row, store);
  }
}
