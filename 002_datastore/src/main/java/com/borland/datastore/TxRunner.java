/*
 * Joins a DataStore and its StoreFile to a TxManager. executeTx builds a runner, hands it to the
 * manager as its journal and starts the manager. The other methods forward to the store, or read
 * and write the file's header settings. If startup fails, the store is marked dirty, the failure
 * is reported, the manager is shut down and the store closed before the error is thrown again.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;

class TxRunner
{
  StoreFile txStore;
  DataStore store;
  
  final boolean isStoreOpen()
  {
    return store.isStoreOpen();
  }
  
  /**
   * The event is marked ok before dispatch, so the answer stays true unless a listener changes it;
   * with no dispatcher the answer is true.
   */
  final boolean dispatchResponse(String message)
  {
    if (store.responseDispatcher != null)
    {
      ResponseEvent event = new ResponseEvent(store, 10, message);
      event.ok();
      store.responseDispatcher.dispatch(event);
      return event.isOk();
    }
    return true;
  }
  
  long writeBuffer(StringBuffer buffer)
  {
    return store.writeBuffer(buffer);
  }
  
  void attach(TxManager txManager)
    throws DataSetException
  {
    store.attach(txManager);
  }
  
  void bindTransaction(TxContext txContext)
  {
    store.txManager.logManager = txContext;
    store.setTxData(txContext.getTxData());
  }
  
  final void addTx(TxSettings settings)
    throws DataSetException
  {
    txStore.writeHeaders(settings);
  }
  
  final TxSettings takeTx()
    throws DataSetException
  {
    return txStore.getHeaderInfo();
  }
  
  final int getCount()
  {
    return store.getCount();
  }
  
  final String getFileName()
  {
    return ((DataStoreConnection)store).getFileName();
  }
  
  static final void executeTx(DataStore dataStore, TxManager txManager)
    throws DataSetException
  {
    boolean started = false;
    try
    {
      // Refuses a TxManager that is already started on a different store.
      if ((txManager.started) && (txManager.journal.store != dataStore)) {
        TxException.throwTxManagerInUse(dataStore.getFileName());
      }
      TxRunner runner = new TxRunner();
      runner.store = dataStore;
      runner.txStore = dataStore.storeFile;
      txManager.setJournal(runner);
      txManager.startup();
      started = true;
    }
    catch (Exception exception)
    {
      if (started) {
        return;
      }
      try
      {
        if (dataStore.failureListener != null) {
          dataStore.failureListener.operationFailed(dataStore.getFileName(), exception);
        }
      }
      catch (Exception ignored) {}
      // dirty is set before shutdown and close. If close fails, the context is dropped and dirty
      // is cleared again.
      dataStore.storeFile.dirty = true;
      try
      {
        txManager.shutdown();
      }
      catch (Exception ignored) {}
      try
      {
        dataStore.close();
      }
      catch (Exception closeError)
      {
        dataStore.txContext = null;
        dataStore.storeFile.dirty = false;
      }
      DataSetException.throwExceptionChain(exception);
    }
  }
}
