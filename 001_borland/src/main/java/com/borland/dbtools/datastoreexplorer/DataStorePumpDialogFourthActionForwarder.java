/*
 * Routes every action event from the component it is registered on to DataStorePumpDialog.onNext,
 * passing the event unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpDialogFourthActionForwarder
    implements ActionListener
{
  DataStorePumpDialogFourthActionForwarder(DataStorePumpDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onNext(e);
  }

  DataStorePumpDialog adaptee;
}
