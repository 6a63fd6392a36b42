/*
 * Passes each action event it receives to the transaction manager properties dialog's okPressed
 * method.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TxManagerPropertiesFirstListener implements ActionListener {
  final TxManagerPropertiesDialog _adaptee;


  TxManagerPropertiesFirstListener(TxManagerPropertiesDialog adaptee) {
    _adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    _adaptee.okPressed(e);
  }
}
