/*
 * Routes action events from the component it is registered on to
 * NewDataStoreDialog.onEditTxManager, handing the event over unchanged.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NewDataStoreDialogActionForwarder
    implements ActionListener
{
  NewDataStoreDialogActionForwarder(NewDataStoreDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onEditTxManager(e);
  }

  NewDataStoreDialog adaptee;
}
