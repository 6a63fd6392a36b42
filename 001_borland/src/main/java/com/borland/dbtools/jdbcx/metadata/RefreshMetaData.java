package com.borland.dbtools.jdbcx.metadata;

/**
 * Metadata that can be read again from the database (View|Refresh).
 */
public interface RefreshMetaData {

  /**
   * False while there is nothing to refresh yet, e.g. a closed database.
   */
  public boolean isOKToRefresh();

  public void refresh();
}
