/*
 * Forwards clicks of the file panel's Execute button to SqlBean.executeFile, which runs every
 * statement in the named file.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExecuteFileListener implements ActionListener {
  final SqlBean sqlBean;

  ExecuteFileListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void actionPerformed(ActionEvent e) {
    sqlBean.executeFile(e);
  }
}
