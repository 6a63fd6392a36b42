/*
 * Routes action events from the component it is registered on to RenameStreamDialog.onOk, handing
 * the event over unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RenameStreamDialogSecondActionForwarder
    implements ActionListener
{
  RenameStreamDialogSecondActionForwarder(RenameStreamDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }

  RenameStreamDialog adaptee;
}
