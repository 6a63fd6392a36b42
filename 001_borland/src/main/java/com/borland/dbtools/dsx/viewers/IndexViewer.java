/*
 * Shows a data set's rows in the order of one of its indexes. open lets TableViewer load the
 * table, then reads the index properties and closes the data set. It sets a sort descriptor built
 * from the index name, its key column names, the descending flags and the case and uniqueness
 * settings, then reopens the data set and rebinds the table so that order is shown.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.datastore.StreamProperties;
import com.borland.dbtools.datastoreexplorer.DataSetSubTreeNode;
import com.borland.dbtools.datastoreexplorer.DataSetTreeNode;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.SortDescriptor;

public class IndexViewer
    extends TableViewer {

  public boolean isTypeSupported(DirectoryTreeNode node) {
    if (node instanceof DataSetSubTreeNode &&
        ( (DataSetSubTreeNode) node).getDataStoreType() == -16377) {
      return true;
    }
    return false;
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      super.open(node, dataStore);
      dataSet.close();
      StreamProperties props = dataStore.getStreamProperties(((DataSetTreeNode)node).getDirectoryRow());
      Column[] columnArray = props.getColumns();
      // As in IndexPropertiesViewer, the last column returned is left out of the sort keys.
      String[] stringArray = new String[columnArray.length - 1];
      for (int i = 0; i < columnArray.length - 1; ++i) {
        stringArray[i] = columnArray[i].getColumnName();
      }
      dataSet.setSort(new SortDescriptor(props.getIndexName(), stringArray,
                                         props.getDescending(), props.isCaseInsensitive(),
                                         props.isUnique(), null));
      dataSet.open();
      this.table.setDataSet(dataSet);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getTabName() {
    return Res.bundle.getString(Res.indexTabName);
  }

}
