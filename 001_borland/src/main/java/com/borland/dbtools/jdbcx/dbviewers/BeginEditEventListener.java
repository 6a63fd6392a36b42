/*
 * Listener interface that BeginEditEventFirer viewers call when the user starts an edit.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.util.EventListener;

public interface BeginEditEventListener extends EventListener {

  public void editingBegan(BeginEditEvent beginEditEvent);
}
