/*
 * When the watched database connection closes, this unbinds the result grid and its toolbar from
 * their dataset and hides the result panel, so no rows from a closed connection stay on screen.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import com.borland.dx.sql.dataset.ConnectionUpdateAdapter;
import com.borland.dx.sql.dataset.ConnectionUpdateEvent;

class ConnectionClosedListener extends ConnectionUpdateAdapter {
  final SqlBean sqlBean;

  ConnectionClosedListener(SqlBean sqlBean) {
    this.sqlBean = sqlBean;
  }

  public void connectionClosed(ConnectionUpdateEvent event) {
    // Set table dataset, and navtoolbar dataset to null.
    sqlBean.table.setDataSet(null);
    sqlBean.navToolBar.setDataSet(null);
    sqlBean.resultPanel.setVisible(false);
  }
}
