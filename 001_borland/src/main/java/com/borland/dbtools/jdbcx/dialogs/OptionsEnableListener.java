/*
 * Holds an OptionsDialog and forwards every action event it receives to that dialog's onCancel
 * method.
 */
package com.borland.dbtools.jdbcx.dialogs;

class OptionsEnableListener implements java.awt.event.ActionListener {

  final OptionsDialog owner;

  OptionsEnableListener(OptionsDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onCancel(e);
  }
}
