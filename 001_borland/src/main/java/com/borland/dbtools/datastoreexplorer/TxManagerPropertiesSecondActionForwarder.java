/*
 * Passes every action event it receives straight to cancel of the TxManagerPropertiesDialog
 * supplied at construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TxManagerPropertiesSecondActionForwarder implements ActionListener {
  final TxManagerPropertiesDialog adaptee;

  TxManagerPropertiesSecondActionForwarder(TxManagerPropertiesDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.cancel(e);
  }
}
