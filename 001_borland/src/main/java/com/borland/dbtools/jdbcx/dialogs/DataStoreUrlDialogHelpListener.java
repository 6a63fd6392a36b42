package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to DataStoreUrlDialog2.onHelp. The dialog reference cannot
 * change after construction.
 */
class DataStoreUrlDialogHelpListener implements ActionListener {

   final DataStoreUrlDialog2 owner;

   /**
    * Constructs a listener that forwards events to a DataStoreUrlDialog2.
    *
    * @param o The DataStoreUrlDialog2 that handles the events.
    */
   DataStoreUrlDialogHelpListener(DataStoreUrlDialog2 o) {
      owner = o;
   }

   /**
    * Forwards the event to the dialog's Help handler.
    */
   public void actionPerformed(ActionEvent e) {
      owner.onHelp(e);
   }
}
