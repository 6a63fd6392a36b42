package com.borland.dbtools.jdbcx.metadata;

/**
 * Metadata read on a thread of its own the first time it is needed.
 */
public interface LateLoader {

  /**
   * The loading thread, or null when none is pending.
   */
  public Thread getLoader();

  /**
   * Does nothing once loaded.
   */
  public void startLoading();
}
