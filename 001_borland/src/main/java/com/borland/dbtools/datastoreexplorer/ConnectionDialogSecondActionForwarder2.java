/*
 * Routes action events from the component it listens to into ConnectionDialog.onOk, passing the
 * event through without inspecting it.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialogSecondActionForwarder2
    implements ActionListener
{
  ConnectionDialogSecondActionForwarder2(ConnectionDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }

  ConnectionDialog adaptee;
}
