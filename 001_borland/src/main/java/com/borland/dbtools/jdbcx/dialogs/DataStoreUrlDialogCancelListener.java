package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to DataStoreUrlDialog2.onCancel. The dialog reference
 * cannot change after construction.
 */
class DataStoreUrlDialogCancelListener implements ActionListener {

   final DataStoreUrlDialog2 owner;
   /**
    * Constructs a listener that forwards events to a DataStoreUrlDialog2.
    *
    * @param o The DataStoreUrlDialog2 that handles the events.
    */
   DataStoreUrlDialogCancelListener(DataStoreUrlDialog2 o) {
      owner = o;
   }


   /**
    * Invoked when the cancel button is selected.
    */
   public void actionPerformed(ActionEvent e) {
      owner.onCancel(e);
   }
}
