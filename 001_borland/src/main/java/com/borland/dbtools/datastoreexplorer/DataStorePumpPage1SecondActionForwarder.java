/*
 * Routes every action event from the component it is registered on to
 * DataStorePumpDialogPage1.onRemoveSelected, handing the event over without change.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DataStorePumpPage1SecondActionForwarder
    implements ActionListener
{
  DataStorePumpDialogPage1 adaptee;

  DataStorePumpPage1SecondActionForwarder(DataStorePumpDialogPage1 adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.onRemoveSelected(e);
  }
}
