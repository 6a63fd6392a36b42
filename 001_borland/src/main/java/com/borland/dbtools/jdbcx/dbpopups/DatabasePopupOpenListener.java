/*
 * Relays the Open item's action event to the owning popup, which calls the current node's
 * openAction.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatabasePopupOpenListener implements ActionListener {
  final DatabasePopup owner;

  DatabasePopupOpenListener(DatabasePopup owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onOpen(e);
  }

}
