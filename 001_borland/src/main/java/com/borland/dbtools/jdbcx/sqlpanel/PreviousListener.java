/*
 * Forwards Previous clicks to SqlBean.previousStatement, which steps back through the statement
 * history to older statements.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousListener implements ActionListener {
  final SqlBean sqlBean;

  PreviousListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void actionPerformed(ActionEvent e) {
    sqlBean.previousStatement(e);
  }
}
