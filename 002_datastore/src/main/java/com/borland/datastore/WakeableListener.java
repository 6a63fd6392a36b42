package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.util.EventListener;

/**
 * Awakens on a regular time interval
 */
interface WakeableListener extends EventListener {
  /**
   * Called by the timed list once this listener's wake time has passed.
   */
  void wakeUp();

  boolean findListener(WakeableListener listener) throws DataSetException;
}
