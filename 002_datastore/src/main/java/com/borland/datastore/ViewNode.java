package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;

/**
 * Linked list of named stream writers.
 */
class ViewNode {

  private ViewNode next;

  private BlobStreamWriter view;

  final BlobStreamWriter findView(String tableName){
    if(isNamed(tableName))
      return view;
    else if(next != null)
      return next.findView(tableName);
    return null;
  }

  //- High level store operations  ...............................................................

  private final boolean isNamed(String name){
    // The name lives in the writer's tableName, so rename changes it there.
    return MatrixData.identifierEquals(((DataViewBase)view).tableName, name);
  }

  final void rename(String oldName, String newName) throws DataSetException{
    if(isNamed(oldName))
      ((DataViewBase)view).tableName = newName;
    else if(next != null)
      next.rename(oldName, newName);
  }


  final void closeView(String tableName) throws DataSetException{
    if(isNamed(tableName))
      view.closeStreams(null);
    else if(next != null)
      next.closeView(tableName);
  }

  final void openForConnection(DataStoreConnection connection) throws DataSetException{
    // Closes the streams of every writer in the list for this connection.
    view.closeStreams(connection);
    if(next != null)
      next.openForConnection(connection);
  }

  final void handleEvent(DataStoreConnection connection, int type) throws DataSetException{
    switch(type){
      // Only event type 2 is handled; other types are ignored.
      case 2:
        openForConnection(connection);
        break;
    }
  }


  /**
    * Remove the named BlobStreamWriter from the list.
    * @param connection DataStoreConnection performing the delete
    * @param root   Start of the list
    * @return the new list pointer
    * @throw DataSetException
    */
  static final ViewNode removeNamed(DataStoreConnection connection,
    ViewNode root, String name) throws DataSetException{

    // Only the first match is removed, and its delete event fires before unlinking. When root
    // matches, ploc is root, so the first assignment changes nothing and root then advances.
    ViewNode ploc = root, loc = root;
    for(;loc != null; ploc = loc, loc = loc.next)
      if(loc.isNamed(name)){
        if(connection != null && connection.txLog != null)
          connection.dataStore.lockManager.claim(connection, name, 8, 0);
        ploc.next = loc.next;
        if(loc == root)
          root = loc.next;
        break;
      }
    return root;
  }

  /**
    * Add the next BlobStreamWriter object to the list of views.
    * @param root current root of list
    * @param next ViewNode to add
    * @return new root
    */
  static final ViewNode link(ViewNode root, ViewNode next){
    if(root == null)
      return next;
    // Pushes in front; any previous successor of next is overwritten.
    next.next = root;
    return next;
  }

  ViewNode(BlobStreamWriter properties, String name){
    view = properties;
  }
}
