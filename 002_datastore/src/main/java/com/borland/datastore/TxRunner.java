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
   * The event is marked ok before dispatch, so a listener must reject it explicitly. With no
   * dispatcher the answer is yes.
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
  
  /**
   * Binds the manager to this store and starts it. A manager already started on another store is
   * refused.
   */
  static final void executeTx(DataStore paramDataStore, TxManager paramTxManager)
    throws DataSetException
  {
    boolean bool = false;
    try
    {
      if ((paramTxManager.started) && (paramTxManager.journal.store != paramDataStore)) {
        TxException.throwTxManagerInUse(paramDataStore.getFileName());
      }
      TxRunner localTxRunner = new TxRunner();
      localTxRunner.store = paramDataStore;
      localTxRunner.txStore = paramDataStore.storeFile;
      paramTxManager.setJournal(localTxRunner);
      paramTxManager.startup();
      bool = true;
    }
    catch (Exception localException)
    {
      if (bool) {
        return;
      }
      // Cleanup is best effort. Each step swallows its own error, so the original exception is
      // what the caller finally gets.
      try
      {
        if (paramDataStore.failureListener != null) {
          paramDataStore.failureListener.operationFailed(paramDataStore.getFileName(), localException);
        }
      }
      catch (Exception localException1) {}
      paramDataStore.storeFile.dirty = true;
      try
      {
        paramTxManager.shutdown();
      }
      catch (Exception localException2) {}
      // If closing fails, the context is detached and the dirty flag set just above is cleared
      // again.
      try
      {
        paramDataStore.close();
      }
      catch (Exception localException3)
      {
        paramDataStore.txContext = null;
        paramDataStore.storeFile.dirty = false;
      }
      DataSetException.throwExceptionChain(localException);
    }
  }
}
