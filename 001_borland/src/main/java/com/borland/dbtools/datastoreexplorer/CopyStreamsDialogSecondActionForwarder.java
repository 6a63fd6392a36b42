/*
 * Passes every action event it receives straight to onCancel of the CopyStreamsDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyStreamsDialogSecondActionForwarder implements ActionListener {
  final CopyStreamsDialog adaptee;

  CopyStreamsDialogSecondActionForwarder(CopyStreamsDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }
}
