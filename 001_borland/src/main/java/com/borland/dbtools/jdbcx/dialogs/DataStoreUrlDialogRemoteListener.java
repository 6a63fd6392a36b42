package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to DataStoreUrlDialog2.onRemoteSelected, whichever
 * component fired it. The dialog reference is final.
 */
class DataStoreUrlDialogRemoteListener implements ActionListener {

   final DataStoreUrlDialog2 owner;

   /**
    * Constructs a listener that forwards events to a DataStoreUrlDialog2.
    *
    * @param o The DataStoreUrlDialog2 that handles the events.
    */
   DataStoreUrlDialogRemoteListener(DataStoreUrlDialog2 o) {
      owner = o;
   }

   /**
    * Forwards the event to the dialog's remote selection handler.
    */
   public void actionPerformed(ActionEvent e) {
      owner.onRemoteSelected(e);
   }
}
