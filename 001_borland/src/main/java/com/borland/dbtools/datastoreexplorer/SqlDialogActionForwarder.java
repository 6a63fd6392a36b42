/*
 * Passes every action event it receives straight to onOk of the SqlDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SqlDialogActionForwarder implements ActionListener {
  final SqlDialog adaptee;

  SqlDialogActionForwarder(SqlDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }
}
