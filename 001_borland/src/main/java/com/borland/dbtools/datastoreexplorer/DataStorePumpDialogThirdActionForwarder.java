/*
 * Routes every action event from the component it is registered on to DataStorePumpDialog.onHelp,
 * passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpDialogThirdActionForwarder
    implements ActionListener
{
  DataStorePumpDialogThirdActionForwarder(DataStorePumpDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onHelp(e);
  }

  DataStorePumpDialog adaptee;
}
