/*
 * Routes every action event from the component it is registered on to
 * DataStorePumpDialog.onFinish, passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpDialogSecondActionForwarder
    implements ActionListener
{
  DataStorePumpDialogSecondActionForwarder(DataStorePumpDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onFinish(e);
  }

  DataStorePumpDialog adaptee;
}
