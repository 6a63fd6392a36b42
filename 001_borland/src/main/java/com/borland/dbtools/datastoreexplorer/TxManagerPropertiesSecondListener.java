/*
 * Passes each action event it receives to the transaction manager properties dialog's
 * browseBLogDir method.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TxManagerPropertiesSecondListener implements ActionListener {
  final TxManagerPropertiesDialog _adaptee;


  TxManagerPropertiesSecondListener(TxManagerPropertiesDialog adaptee) {
    _adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    _adaptee.browseBLogDir(e);
  }
}
