/*
 * Passes each action event it receives to the copy-streams dialog's onBrowse method.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyStreamsActionListener implements ActionListener {
  final CopyStreamsDialog _adaptee;


  CopyStreamsActionListener(CopyStreamsDialog adaptee) {
    _adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    _adaptee.onBrowse(e);
  }
}
