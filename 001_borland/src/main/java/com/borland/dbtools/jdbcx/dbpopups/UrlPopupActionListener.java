/*
 * Relays the New item's action event to the owning URL popup, which calls the current node's
 * newAction.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class UrlPopupActionListener implements ActionListener {
  final UrlPopup owner;

  UrlPopupActionListener(UrlPopup owner) {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent e) {
    owner.onNew(e);
  }

}
