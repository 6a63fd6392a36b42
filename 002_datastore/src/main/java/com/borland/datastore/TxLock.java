/*
 * Tracks one owner's hold on pages through state: -2 after reset, -1 after commit, or the owner
 * passed to begin. The read, write and accept checks refuse a page whose pageNo equals state;
 * canRead also refuses pages with flag bit 8.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class TxLock
    extends BaseKey {

  private int state;

  final void reset() {

    state = -2;
    targetOrdinal = -1;
  }

  /**
   * Flushes the page's file if it has one; state -1 keeps isOpen true but makes isReadable false.
   */
  final synchronized void commit(PageBuffer block, StoreFile connection) throws
      DataSetException {
    TxOperation pf;
    if ( (pf = block.pageFile) != null) {
      pf.flushBuffers();
    }
    state = -1;
  }

  /**
   * Stores owner as state and loads that page through the connection with this lock; with a
   * non-negative owner isReadable then answers true. For example, after begin(c, 5) canWrite
   * refuses a page numbered 5 and allows 6.
   */
  synchronized PageBuffer begin(StoreFile connection, int owner) throws
      DataSetException {

    targetOrdinal++;
    state = owner;

    PageBuffer block;
    block = connection.getOrLoadPage(owner, this);

    return block;
  }

  boolean isReadable() {
    return state > -1;
  }

  final void flushBuffers() throws
      DataSetException {
  }

  synchronized boolean canCommit(PageBuffer block) {
    return true;
  }

  boolean canRead(PageBuffer block) {
      if ( (block.flags & 8) !=
          0) {
        return false;
      }

    int stamp = block.pageNo;
    return stamp != state;
  }

  boolean accepts(BaseKey owner, PageBuffer block) {
    int stamp = block.pageNo;
    if (stamp == state) {
      return false;
    }
    return true;
  }

  boolean canWrite(PageBuffer block) {
    int stamp = block.pageNo;
    return stamp != state;
  }

  boolean isOpen() {
    return state != -2;
  }

}
