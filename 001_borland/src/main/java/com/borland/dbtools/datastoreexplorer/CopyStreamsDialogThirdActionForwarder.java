/*
 * Passes every action event it receives straight to onOk of the CopyStreamsDialog supplied at
 * construction.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyStreamsDialogThirdActionForwarder implements ActionListener {
  final CopyStreamsDialog adaptee;

  CopyStreamsDialogThirdActionForwarder(CopyStreamsDialog adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }
}
