/*
 * Passes every action event it receives straight to showHelp of the TxManagerPropertiesDialog
 * supplied at construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TxManagerPropertiesThirdActionForwarder implements ActionListener {
  final TxManagerPropertiesDialog adaptee;

  TxManagerPropertiesThirdActionForwarder(TxManagerPropertiesDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.showHelp(e);
  }
}
