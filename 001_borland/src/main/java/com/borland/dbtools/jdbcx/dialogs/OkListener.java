/*
 * Forwards an action event to the owning OracleUrlDialog's onOk, which stores the URL and closes.
 */
package com.borland.dbtools.jdbcx.dialogs;

class OkListener implements java.awt.event.ActionListener {

  final OracleUrlDialog owner;

  OkListener(OracleUrlDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onOk(e);
  }
}
