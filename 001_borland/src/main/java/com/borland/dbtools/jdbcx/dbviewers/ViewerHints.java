package com.borland.dbtools.jdbcx.dbviewers;

/**
 * Implemented by every right-pane viewer; the explorer labels the viewer's tab with this text.
 */
public interface ViewerHints {

  public String getTabText();
}
