/*
 * Passes every action event it receives straight to browseALogDir of the TxManagerPropertiesDialog
 * supplied at construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TxManagerPropertiesActionForwarder implements ActionListener {
  final TxManagerPropertiesDialog adaptee;

  TxManagerPropertiesActionForwarder(TxManagerPropertiesDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.browseALogDir(e);
  }
}
