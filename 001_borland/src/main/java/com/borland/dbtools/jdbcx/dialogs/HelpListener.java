/*
 * Forwards an action event to the owning OracleUrlDialog's onHelp, which opens that dialog's help.
 */
package com.borland.dbtools.jdbcx.dialogs;

class HelpListener implements java.awt.event.ActionListener {

  final OracleUrlDialog owner;

  HelpListener(OracleUrlDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onHelp(e);
  }
}
