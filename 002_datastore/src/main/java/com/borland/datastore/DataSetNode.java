package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Store;

import java.util.Locale;
import java.util.Vector;

/**
 * Maintains references to active StorageDataSet components.
 */
class DataSetNode {

  boolean closing;

  /** Name of storage object */
  String storeName;

  private StorageDataSet dataSet;

  /** Data sets sharing this store. */
  StorageDataSet[] dataSets;

  StoreDataSet pendingTask;

  Locale locale;

  private DataSetNode next;

  private Column[] columns;

  final boolean isSameSet(StoreFile session, StorageDataSet ds) throws DataSetException{
    // Fast path when ds is the first bound set; otherwise the column layouts are compared.
    if(dataSets.length > 0 && dataSets[0] == ds) //one to one bind
      return true;
    return session.columnsMatch(ds, getColumns(), false);
  }

  //- Structural modifications  ..................................................................

  public final Column[] cloneColumns(){
    return dataSet.cloneColumns();
  }
  final Column[] getColumns(){
    return ((ReadRow)dataSet).getColumns();
  }

  final boolean isCurrentSet(StorageDataSet source){
    return source == dataSet;
  }

  final Column getColumn(String columnName) throws DataSetException{
    return ((ReadRow)dataSet).getColumn(columnName);
  }

  /**
    *  Open all other closed data sets that share the store of the given one.
    */
  final void openOthers(StorageDataSet current) throws DataSetException{
    // Only when sets are shared: skips current and any open set, and opens only sets on the same
    // Store.
    if(dataSets.length > 1)
      for(int i = 0; i < dataSets.length; i++)
        if(dataSets[i] != current && !((DataSet)dataSets[i]).isOpen())
          if(dataSets[i].getStore() == current.getStore())
            ((DataSet)dataSets[i]).open();
  }

  private final int removeSet(StorageDataSet source) throws DataSetException{
    // Removing the only set also finishes the pending load, and the 0 result marks the node as
    // empty. With more sets, source must appear exactly once, since the new array is one shorter.
    if(dataSets == null || dataSets.length <= 1){
      finishLoad(source);
      dataSets = null;
      return 0;
    }
    StorageDataSet newSets[] = new StorageDataSet[dataSets.length - 1];
    int j = 0;
    for(int i = 0; i < dataSets.length; i++)
      if(dataSets[i] != source)
        newSets[j++] = dataSets[i];
    dataSets = newSets;
    return dataSets.length;
  }

  /**
    * Save a reference to an additional DataSet.
    */
  final void addSet(StorageDataSet dataSet) throws DataSetException {
    // Grows by one slot per call; duplicates are not checked.
    if(dataSets == null)
      dataSets = new StorageDataSet[1];
    else{
      StorageDataSet newSets[] = new StorageDataSet[dataSets.length + 1];
      for(int i = 0; i < dataSets.length; i++)
        newSets[i] = dataSets[i];
      dataSets = newSets;
    }
    dataSets[dataSets.length - 1] = dataSet;
  }

  final boolean containsSet(StorageDataSet source) throws DataSetException {
    if(dataSets != null)
      for(int i = 0; i < dataSets.length; i++)
        if(dataSets[i] == source)
          return true;
    return false;
  }

  final int closeSets(StorageDataSet source, int mode, boolean finish) throws DataSetException {
    // With a single set, mode 7 always finishes and reports 0; other modes finish only when asked.
    if(dataSets.length < 2){
      if(mode == 7){
        finishLoad(source);
        return 0;
      }
      if(finish)
        finishLoad(source);
      return dataSets.length;
    }
    // Mode 7 drops the source and rebinds the node to the first remaining set. Other modes close
    // the storage of every set except the source; those sets come back here while the node is
    // closing, and close nothing more.
    if (mode == 7){
      removeSet(source);
      setStorage(dataSets[0]);
    }else if(!closing){
      closing = true;
      try{
        for(int i = 0; i < dataSets.length; i++)
          if(dataSets[i] != source)
            MatrixData.closeStorage(dataSets[i], mode, finish);
      }finally{
        closing = false;
      }
      if(finish)
        finishLoad(source);
    }
    return dataSets.length;
  }

  /**
    * Release the pending store data set.
    * @param source data set whose store is passed on
    */
  private final void finishLoad(StorageDataSet source) throws DataSetException {
    if(pendingTask != null){
      pendingTask.closeRows();
      // pendingTask is cleared before loadTable, so a nested finishLoad finds nothing pending.
      BaseDataView pending = pendingTask;
      pendingTask = null;
      // Cursor flag bit 4 decides whether the table is loaded into the source's connection.
      if((((Cursor)pending.cursor).flags & 4) != 0){
        pending.store.openStorage((DataStoreConnection) source.getStore(), storeName);
      }
    }
  }


  //- High level store operations  ...............................................................

  private final boolean isNamed(String name){
    return MatrixData.identifierEquals(storeName, name);
  }

  final StoreDataSet findStore(){
     return pendingTask;
  }

  final DataSetNode findByName(String tableName){
    if(isNamed(tableName))
      return this;
    else if(next != null)
      return next.findByName(tableName);
    return null;
  }

  private final void closeAll() throws DataSetException{
    // Closes dataSets[0] once per set counted on entry, reading the array again each pass. closing
    // stays true throughout and is reset even when a close throws.
    int cnt = dataSets.length + 1;
    try{
      closing = true;
      while (--cnt > 0){
        ((DataSet)dataSets[0]).close();
      }
    }finally{
      closing = false;
    }
  }

  final void rename(String oldName, String newName) throws DataSetException{
    if(isNamed(oldName)){
      closeAll();
      storeName = newName;
    }else if(next != null)
      next.rename(oldName, newName);
  }


  final void closeByName(String tableName) throws DataSetException{
    if(isNamed(tableName))
      closeAll();
    else if(next != null)
      next.closeByName(tableName);
  }

  final void openForConnection(DataStoreConnection connection) throws DataSetException{
    DataSet ds;
    for(int i = 0; i < dataSets.length; i++){
      ds = (DataSet)dataSets[i];
      // A null connection opens every set in the node.
      if(connection == null || ds.getStorageDataSet().getStore() == connection)
        ds.open();
    }
    if(next != null)
      next.openForConnection(connection);
  }


  final void handleEvent(DataStoreConnection connection, int type) throws DataSetException{
    switch(type){
      case 2:
        // Event 2 closes storage in mode 8 only when a task is pending and the connection
        // committed.
        if(pendingTask != null && connection.committed)
          for(int i = 0; i < dataSets.length; i++)
            MatrixData.closeStorage(dataSets[i], 8, true);
        break;

      case 3:
        // && binds tighter than ||, so this reads (pending and not committed) or table missing;
        // either case only signals a data change.
        if(pendingTask != null && !connection.committed || !connection.tableExists(storeName)){
          for(int i = 0; i < dataSets.length; i++)
            MatrixData.processDataChanged(dataSets[i]);
          break;
        }
        openForConnection(null);
        break;
    }
  }

  /**
    *  Walk the linked list of nodes, closing all data sets that belong to the given connection.
    * @param connection the connection, or null for all;
    * @param session     store file notified of released tables.
    * @param unbind      When true, close the storage of open sets
    * @param committed   collects the data sets that were open
    * @throws DataSetException
    */
  final void closeMatching(DataStoreConnection connection, StoreFile session, boolean unbind, Vector committed)
  throws DataSetException {
    // The first exception is kept and rethrown only after every node has been walked; a set that
    // fails is cancelled and closed, with errors from that step ignored.
    DataSetNode next, now = this;
    StorageDataSet current[], released = null;
    Store scope = null;
    Exception badness = null;
    closing = true;

    DataSetNode last = null;
    while(now != null){
      if((current = now.dataSets) != null){
        last = null;
        for(int i = 0, cnt = current.length; i < cnt; i++)
          try{

            if(connection != null && ((DataSet)current[i]).getStorageDataSet().getStore() != connection)
              continue;

            if(((DataSet)current[i]).isOpen()){
              if(committed != null)
                committed.add(current[i]);
              if(unbind)
                MatrixData.closeStorage(current[i], 8, true);
              else
                ((DataSet)current[i]).close();
            }else if(!unbind){
              // A closed set is dropped. If sets remain, the node is rebound to the first one;
              // otherwise the node is remembered so its table can be released.
              scope = (released = current[i]).getStore();
              if(now.removeSet(released) > 0)
                now.setStorage(now.dataSets[0]);
              else
                last = now;
            }
          }catch(Exception e){
            if(badness == null)
              badness = e;
            try{
              ((DataSet)current[i]).cancel();
              ((DataSet)current[i]).close();
            }catch(Exception ignore){ }
          }
      }
      next = now.next;
      // The table is released once per node, after its loop, using the store of the last set
      // removed.
      if(last != null)
        session.removeNamedSet((DataStoreConnection)scope, last.storeName);
      now = next;
    }
    closing = false;
    if(badness != null)
      DataSetException.throwExceptionChain(badness);
  }

  final StorageDataSet getStorageSet(){
    return dataSet;
  }

  /**
    * Remove the named DataSetNode from the list.
    * @param connection DataStoreConnection performing the delete
    * @param head   Start of the list
    * @return the new list pointer
    * @throw DataSetException
    */
  static final DataSetNode removeNamed(StoreFile session, DataStoreConnection connection,
    DataSetNode head, String name) throws DataSetException{

    // Returns the unchanged head when no node matches; a match also clears that node's dataSets.
    DataSetNode thiss, last = thiss = head;
    for(;thiss != null; last = thiss, thiss = thiss.next)
      if(thiss.isNamed(name)){
        thiss.dataSets = null;
        if(thiss == head)
          head = thiss.next;
        else
          last.next = thiss.next;
        // The delete event fires only when removing the node leaves the list empty.
        if(head == null && connection != null && connection.txLog != null)
          connection.dataStore.lockManager.claim(connection, name, 1, 0);
        return head;
      }
    return head;
  }

  /**
    * Link a node in front of the list.
    * @param root current root of list
    * @param next DataSetNode to add
    * @return new root
    */
  static final DataSetNode link(DataSetNode root, DataSetNode next){
    if(root == null)
      return next;
    // Pushes in front; any previous successor of next is overwritten.
    next.next = root;
    return next;
  }

  private final void setStorage(StorageDataSet source) throws DataSetException{
    dataSet = source;
    storeName = source.getStoreName();
    locale = source.getLocale();
  }

  final void attachSet(StorageDataSet source) throws DataSetException{
    // With no sets, or with several, the array is reset to hold only source.
    if(dataSets == null || dataSets.length > 1){
      dataSets = new StorageDataSet[1];
      dataSets[0] = source;
    }
    setStorage(source);
  }

  /**
    * Makes sure the node has a data set to take its columns from: the first one attached.
    */
  final void loadColumns() throws DataSetException{
    if(dataSet == null && dataSets != null && dataSets.length > 0)
      setStorage(dataSets[0]);
  }
}
