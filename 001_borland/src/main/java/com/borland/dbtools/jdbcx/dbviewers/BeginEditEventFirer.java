package com.borland.dbtools.jdbcx.dbviewers;

/**
 * A viewer that reports the start of edits to its registered listeners.
 */
public interface BeginEditEventFirer {

  public void addBeginEditEventListener(BeginEditEventListener l);

  public void removeBeginEditEventListener(BeginEditEventListener l);
}
