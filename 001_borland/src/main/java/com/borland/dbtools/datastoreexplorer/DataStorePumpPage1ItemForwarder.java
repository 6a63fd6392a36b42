package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Routes the selection of an entry to DataStorePumpDialogPage1.onConnectionChanged, passing the
 * event unchanged; the entry left (DESELECTED) would open its connection once more.
 */
class DataStorePumpPage1ItemForwarder
    implements ItemListener
{
  DataStorePumpDialogPage1 adaptee;

  DataStorePumpPage1ItemForwarder(DataStorePumpDialogPage1 adaptee) {
    this.adaptee = adaptee;
  }

  public void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED)
      adaptee.onConnectionChanged(e);
  }
}
