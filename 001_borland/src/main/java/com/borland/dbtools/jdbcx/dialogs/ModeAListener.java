/*
 * Holds a UrlSelectionDialog and forwards every action event it receives to that dialog's showHelp
 * method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class ModeAListener implements java.awt.event.ActionListener {

  final UrlSelectionDialog owner;

  ModeAListener(UrlSelectionDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.showHelp(e);
  }
}
