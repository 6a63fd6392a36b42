/*
 * Relays the Close item's action event to the owning popup, which calls the current node's
 * closeAction.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DatabasePopupCloseListener implements ActionListener {
  final DatabasePopup owner;

  DatabasePopupCloseListener(DatabasePopup owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onClose(e);
  }

}
