package com.borland.dbtools.jdbcx.metadata;

/**
 * A node label that can show a passing message, such as "Loading...", in place of the name.
 */
public interface StatusMessage {

  public void setStatusMessage(String message);

  public void clearStatusMessage();
}
