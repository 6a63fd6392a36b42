/*
 * Links transactions on one table from newest to oldest through parent. resolve prunes closed
 * links, then returns the probe alone, the existing chain when the probe is already in it, or a
 * new link for the probe in front. canRead, canWrite and accepts need every link to pass, while
 * isReadable, isTransient, isOpen and supportsLevel need only one; canCommit asks only this link.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * Chain of transactions on one table.  Each check is combined over the
 * whole chain.
 */
class TxChain extends TxOperation {
  private TxChain parent;
  private BaseKey tx;

  /**
   * Prunes closed links and returns the chain extended with the given
   * transaction, or the transaction alone when no chain is needed.
   *
   * @param probe transaction to add
   * @return resulting table source
   */
  TxOperation resolve(BaseKey probe, PageBuffer buf) throws DataSetException {
    TxChain newNext = pruneClosed(this);
    // No chain is kept when all links are closed, or when one link remains whose transaction owns
    // the buffer's page.
    if ( (newNext == null) || (newNext.parent == null && buf.isOwnedBy(newNext.tx,buf.pageOwner))) {
      return probe;
    }
    TxChain test = newNext;
    while (test != null) {
      if (test.tx == probe) {
        return newNext;
      }
      // Adding the probe fails when both it and any existing link are unable to commit on this
      // buffer.
      if (!test.canCommit(buf) && !probe.canCommit(buf)) {
        DataStoreException.throwUpdateFailed();
      }
      test = test.parent;
    }
    TxChain ret = new TxChain(probe);
    ret.parent = newNext;  
    return ret;
  }

  boolean isTransient() {
    if (tx.isTransient()) {
      return true;
    }
    return  (parent != null) ? parent.isTransient() : false;
  }

  /**
   * Prunes the parents first, then skips this link if its transaction is closed, returning the
   * first open link or null.
   */
  private final TxChain pruneClosed(TxChain table) {
    if (table != null) {
      table.parent = pruneClosed(table.parent);
      if (!table.tx.isOpen()) {
        return table.parent;
      }
    }
    return table;
  }

  boolean canCommit(PageBuffer buf) throws DataSetException {
    return tx.canCommit(buf);  
  }

  final void onEnter(PageBuffer context) {
    
  }

  boolean isReadable() {
    if (tx.isReadable()) {
      return true;
    }
    return (parent != null) ? parent.isReadable() : false;
  }

  boolean supportsLevel(int level) {
    if (level == tx.targetOrdinal) {
      return true;
    }
    return (parent != null) ? parent.supportsLevel(level) : false;
  }

  /**
   * Flushes this link's transaction first, then the older ones.
   */
  final void flushBuffers() throws DataSetException {
    tx.flushBuffers();
    if (parent != null) {
      parent.flushBuffers();
    }
  }

  boolean canRead(PageBuffer context) {
    if (!tx.canRead(context)) {
      return false;
    }
    return (parent != null) ? parent.canRead(context) : true;
  }

  /**
   * The store must be in the chain, and every link's transaction must accept it.
   */
  boolean accepts(BaseKey store, PageBuffer buf) {
    if (findLink(store) == null) {
      return false;
    }
    boolean accepts = true;
    TxChain test = this;
    while (test != null) {
      if (!test.tx.accepts(store,buf)) {
        accepts = false;
      }
      test = test.parent;
    }
    return accepts;
  }

  private final TxChain findLink(BaseKey store) {
    TxChain check = this;
    while (check != null) {
      if (check.tx == store) {
        return check;
      }
      check = check.parent;
    }
    return null;
  }

  boolean canWrite(PageBuffer context) {
    if (!tx.canWrite(context)) {
      return false;
    }
    return (parent != null) ? parent.canWrite(context) : true;
  }

  boolean isOpen() {
    if (tx.isOpen()) {
      return true;
    }
    if ( parent != null && parent.isOpen()) {
      return parent.isOpen();
    }
    return false;
  }

  TxChain(BaseKey store) {
    this.tx = store;
  }
}
