/*
 * Routes every action event from the component it is registered on to
 * DataStorePumpDialog.onCancel, passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpDialogFirstActionForwarder
    implements ActionListener
{
  DataStorePumpDialogFirstActionForwarder(DataStorePumpDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }

  DataStorePumpDialog adaptee;
}
