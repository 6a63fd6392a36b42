/*
 * Passes every action event it receives straight to onHelp of the ConnectionDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialogSecondActionForwarder implements ActionListener {
  final ConnectionDialog adaptee;

  ConnectionDialogSecondActionForwarder(ConnectionDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onHelp(e);
  }
}
