package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to DataStoreUrlDialog2.onBrowse, whichever component fired
 * it. The dialog reference cannot change after construction.
 */
class DataStoreUrlDialogBrowseListener implements ActionListener {

   final DataStoreUrlDialog2 owner;

   /**
    * Constructs a listener that forwards events to a DataStoreUrlDialog2.
    *
    * @param o The DataStoreUrlDialog2 that handles the events.
    */
   DataStoreUrlDialogBrowseListener(DataStoreUrlDialog2 o) {
      owner = o;
   }

   /**
    * Forwards the event to the dialog's browse handler.
    *
    * @param e The ActionEvent to forward.
    */
   public void actionPerformed(ActionEvent e) {
      owner.onBrowse(e);
   }
}
