package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Routes item changes to DataStorePumpDialogPage1.onConnectionChanged, passing the event
 * unchanged.
 */
class DataStorePumpPage1ItemForwarder
    implements ItemListener
{
  DataStorePumpDialogPage1 adaptee;

  DataStorePumpPage1ItemForwarder(DataStorePumpDialogPage1 adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    adaptee.onConnectionChanged(e);
  }
}
