/*
 * Attached to the Thin radio, it forwards the click to onThinSelected, which enables the host,
 * port and SID fields.
 */
package com.borland.dbtools.jdbcx.dialogs;

class EnableServerListener implements java.awt.event.ActionListener {

  final OracleUrlDialog owner;

  EnableServerListener(OracleUrlDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(java.awt.event.ActionEvent e) {
    owner.onThinSelected(e);
  }
}
