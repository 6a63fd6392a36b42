/*
 * Forwards clicks of the Browse button to SqlBean.browse, which lets the user pick a .sql file.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BrowseListener implements ActionListener {
  final SqlBean sqlBean;

  BrowseListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void actionPerformed(ActionEvent e) {
    sqlBean.browse(e);
  }
}
