package com.borland.dbtools.jdbcx.dbviewers;

import java.util.EventObject;

/**
 * Tells listeners that the user has started to change a definition, so Apply and Cancel apply.
 */
public class BeginEditEvent extends EventObject {

  public BeginEditEvent(Object source) {
    super(source);
  }
}
