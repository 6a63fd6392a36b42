/*
 * Sends every action event it receives to SqlDialog.onHelp, unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SqlDialogActionForwarder2
    implements ActionListener
{
  SqlDialogActionForwarder2(SqlDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onHelp(e);
  }

  SqlDialog adaptee;
}
