/*
 * Holds an OptionsDialog and forwards every action event it receives to that dialog's onHelp
 * method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class OptionsCancelListener implements java.awt.event.ActionListener {

  final OptionsDialog owner;

  OptionsCancelListener(OptionsDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onHelp(e);
  }
}
