/*
 * Forwards clicks of the statement Execute button to SqlBean.execute, which runs the typed
 * statement.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExecuteListener implements ActionListener {
  final SqlBean sqlBean;

  ExecuteListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void actionPerformed(ActionEvent e) {
    sqlBean.execute(e);
  }
}
