/*
 * Routes every action event from the component it is registered on to DataStorePumpDialog.onBack,
 * passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpDialogFifthActionForwarder
    implements ActionListener
{
  DataStorePumpDialogFifthActionForwarder(DataStorePumpDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onBack(e);
  }

  DataStorePumpDialog adaptee;
}
