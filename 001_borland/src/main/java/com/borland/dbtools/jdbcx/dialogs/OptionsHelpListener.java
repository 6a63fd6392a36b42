/*
 * Holds an OptionsDialog and forwards every action event it receives to that dialog's onOk method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class OptionsHelpListener implements java.awt.event.ActionListener {

  final OptionsDialog owner;

  OptionsHelpListener(OptionsDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onOk(e);
  }
}
