/*
 * Passes every action event it receives straight to onCancel of the SqlDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SqlDialogSecondActionForwarder implements ActionListener {
  final SqlDialog adaptee;

  SqlDialogSecondActionForwarder(SqlDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }
}
