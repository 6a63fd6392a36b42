package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.StorageDataSet;

/**
 * Design-time support for tools that show a store's tables while a program is being built.
 */
public class DesignerHelp {
  /**
   * Lets the store accept commit and rollback without a TxManager, so that a design tool can
   * write through a plain store as it would through a transactional one.
   */
  public static void setCommitOnDemand(DataStore store, boolean commitOnDemand) {
    store.standalone = commitOnDemand;
  }

  /**
   * At design time a data set bound to an open connection gets the columns its table already has
   * in the store, so that a designer shows them before the set is opened.
   */
  public static void initDesignSet(StorageDataSet dataSet) throws DataSetException {
    String name = dataSet.getStoreName();
    DataStoreConnection connection = (DataStoreConnection) dataSet.getStore();
    if (name == null || connection == null || !connection.isOpen())
      return;
    StreamProperties properties = connection.session.findStreamProperties(null, name);
    if (properties != null && properties.columns != null)
      MatrixData.addUniqueColumns(dataSet, properties.columns, properties.columns, false);
  }
}
