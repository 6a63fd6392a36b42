/*
 * Routes every action event from the component it is registered on to RenameStreamDialog.onCancel,
 * passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RenameStreamDialogFirstActionForwarder
    implements ActionListener
{
  RenameStreamDialogFirstActionForwarder(RenameStreamDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }

  RenameStreamDialog adaptee;
}
