/*
 * Routes action events from the component it is registered on to ConnectionDialog.onCancel,
 * handing the event over unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ConnectionDialogFirstActionForwarder
    implements ActionListener
{
  ConnectionDialogFirstActionForwarder(ConnectionDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }

  ConnectionDialog adaptee;
}
