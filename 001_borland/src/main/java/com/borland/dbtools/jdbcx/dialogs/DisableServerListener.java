/*
 * Attached to the OCI radio, it forwards the click to onOciSelected, which disables the thin
 * fields.
 */
package com.borland.dbtools.jdbcx.dialogs;

class DisableServerListener implements java.awt.event.ActionListener {

  final OracleUrlDialog owner;

  DisableServerListener(OracleUrlDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onOciSelected(e);
  }
}
