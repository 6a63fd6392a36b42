/*
 * Passes every action event it receives straight to onEditProperties of the ConnectionDialog
 * supplied at construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialogActionForwarder implements ActionListener {
  final ConnectionDialog adaptee;

  ConnectionDialogActionForwarder(ConnectionDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onEditProperties(e);
  }
}
