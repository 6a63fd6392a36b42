/*
 * Holds a UrlSelectionDialog and forwards every action event it receives to that dialog's onOk
 * method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class ModeCListener implements java.awt.event.ActionListener {

  final UrlSelectionDialog owner;

  ModeCListener(UrlSelectionDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onOk(e);
  }
}
