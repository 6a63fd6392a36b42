/*
 * Holds a UrlSelectionDialog and forwards every action event it receives to that dialog's onCancel
 * method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class ModeBListener implements java.awt.event.ActionListener {

  final UrlSelectionDialog owner;

  ModeBListener(UrlSelectionDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onCancel(e);
  }
}
