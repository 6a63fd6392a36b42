/*
 * Forwards an action event to the owning OracleUrlDialog's onCancel, which closes the dialog.
 */
package com.borland.dbtools.jdbcx.dialogs;

class CancelListener implements java.awt.event.ActionListener {

  final OracleUrlDialog owner;

  CancelListener(OracleUrlDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onCancel(e);
  }
}
