/*
 * Passes each action event it receives to the import progress dialog's onCancel method.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImportProgressActionListener
    implements ActionListener {
  final ImportProgressDialog _adaptee;

  ImportProgressActionListener(ImportProgressDialog adaptee) {
    _adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    _adaptee.onCancel(e);
  }
}
