/*
 * Forwards Next clicks to SqlBean.nextStatement, which steps forward through the statement history
 * toward a blank entry.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextListener implements ActionListener {
  final SqlBean sqlBean;

  NextListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void actionPerformed(ActionEvent e) {
    sqlBean.nextStatement(e);
  }
}
