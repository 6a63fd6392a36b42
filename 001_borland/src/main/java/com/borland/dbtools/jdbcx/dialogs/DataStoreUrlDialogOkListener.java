package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards each action event unchanged to DataStoreUrlDialog2.onOk. The dialog reference cannot
 * change after construction.
 */
class DataStoreUrlDialogOkListener implements ActionListener {

   final DataStoreUrlDialog2 owner;

   /**
    * Constructs a listener that forwards events to a DataStoreUrlDialog2.
    *
    * @param o The DataStoreUrlDialog2 that handles the events.
    */
   DataStoreUrlDialogOkListener(DataStoreUrlDialog2 o) {
      owner = o;
   }

   /**
    * Forwards the event to the dialog's Ok handler.
    */
   public void actionPerformed(ActionEvent e) {
      owner.onOk(e);
   }
}
