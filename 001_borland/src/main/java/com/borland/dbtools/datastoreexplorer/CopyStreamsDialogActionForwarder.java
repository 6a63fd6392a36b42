/*
 * Passes every action event it receives straight to onHelp of the CopyStreamsDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyStreamsDialogActionForwarder implements ActionListener {
  final CopyStreamsDialog adaptee;

  CopyStreamsDialogActionForwarder(CopyStreamsDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onHelp(e);
  }
}
