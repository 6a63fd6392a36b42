/*
 * Routes every action event from the component it is registered on to
 * DataStorePumpDialogPage1.onRemoveAll, passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpPage1FirstActionForwarder
    implements ActionListener
{
  DataStorePumpDialogPage1 adaptee;

  DataStorePumpPage1FirstActionForwarder(DataStorePumpDialogPage1 adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onRemoveAll(e);
  }
}
