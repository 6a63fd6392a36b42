/*
 * Passes every item event, both selection and deselection, to
 * NewDataStoreDialog.onTxManagerToggled without filtering on state.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class NewDataStoreDialogItemForwarder
    implements ItemListener
{
  NewDataStoreDialogItemForwarder(NewDataStoreDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void itemStateChanged(ItemEvent e) {
    adaptee.onTxManagerToggled(e);
  }

  NewDataStoreDialog adaptee;
}
