package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;

/**
 * This class provides abstractions to get and set
 *  data store information from its directory row.
 *
 * @see DataStore
 **/

public class LeafTreeNode extends DirectoryTreeNode
{
  /**
   * Get the names of the viewers that can visualize the data
   * in this tree node depending on the state of the node.
   * This method calls the DirectoryTreeNode's method if the database is open.
   * If the database is closed, it will return the list of viewers that can be used
   * for a dropped data store.
   *
   * @return a string array of class names for the viewers that can be used with this node
   **/
  public String[] getViewerList()
  {
    // if the database is open, do the default
    if (getDataStoreState() == 1)
      return super.getViewerList();

    // the database is dropped, so return the dropped tables viewer list
    // currently there is only one viewer which is the deleted viewer
    String deletedViewers[] =
    {
      "com.borland.dbtools.dsx.viewers.DeletedViewer",
    };

    // Any state other than 1, including -1 from a failed read, gets the deleted viewer list.
    return deletedViewers;
  }

  String getQualifiedName()
  {
    // The parent must be a DirectoryTreeNode. Otherwise the cast throws, and a detached leaf has
    // no parent to ask.
    return ((DirectoryTreeNode) getParent()).getQualifiedName();
  }

  /**
   * Returns the name of the data store for this tree node
   *
   * @return name of the data store for this tree node
   **/
  public String getDataStoreName()
  {
    try
    {
      return ((ReadRow) directoryRow).getString("StoreName");
    }
    catch (DataSetException dse)
    {
      dse.printStackTrace();
      // A failed read returns this marker text instead of throwing, so callers always receive a
      // non-null name.
      return "<LeafTreeNode: couldn't get store name from directory row!>";
    }
  }

  /**
   * Gets the DelTime field of the Directory Row
   *
   * @return the DelTime field of the Directory Row
   **/
  public long getDataStoreDelTime()
  {
    try
    {
      return ((ReadRow) directoryRow).getLong("DelTime");
    }
    catch (DataSetException dse)
    {
      dse.printStackTrace();
      // -1 means the read failed. A stored value of -1 looks the same.
      return -1;
    }
  }

  /**
   * Returns the ID of the data store for this tree node from the directory row
   *
   * @return ID of this data store as an integer
   **/
  public int getDataStoreId()
  {
    try
    {
      return ((ReadRow) directoryRow).getInt("Id");
    }
    catch (DataSetException dse)
    {
      dse.printStackTrace();
      // -1 means the read failed. A stored id of -1 looks the same.
      return -1;
    }
  }

  /**
   * Returns the state of this data store
   *
   * @return the state of this data store
   **/
  public short getDataStoreState()
  {
    try
    {
      return ((ReadRow) directoryRow).getShort("State");
    }
    catch (DataSetException dse)
    {
      dse.printStackTrace();
      // -1 means the read failed, and getViewerList then treats the store as dropped.
      return -1;
    }
  }

  /**
   * Returns the type of this data store
   *
   * @return the type of this data store
   **/
  public short getDataStoreType()
  {
    try
    {
      return ((ReadRow) directoryRow).getShort("Type");
    }
    catch (DataSetException dse)
    {
      dse.printStackTrace();
      // -1 means the read failed. A stored type of -1 looks the same.
      return -1;
    }
  }

  /**
   * Sets the directory row for this data store
   *
   * @param newDirectoryRow the directory row to associate with this data store
   **/
  public void setDirectoryRow(DataRow newDirectoryRow)
  {
    // The row reference is kept as given, so later changes to that row show through these getters.
    this.directoryRow = newDirectoryRow;
  }

  /**
   * Gets the directory row for this data store
   *
   * @return the directory row for this data store
   **/
  public DataRow getDirectoryRow()
  {
    return directoryRow;
  }

  /**
   * Initialize the node and attach the name and DataRow
   */
  protected LeafTreeNode(String name, DataRow row, DataStore store)
  {
    super(name, store);

    directoryRow = row;
  }

  /**
   * If this is null, every getter throws NullPointerException, which the DataSetException handlers
   * do not catch.
   */
  DataRow directoryRow;
}
