package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Item listeners fire on both selection and deselection. onDirectToggled gets both and can tell
 * them apart by the event's state change.
 */
class EditDatabasePanelItemListener implements ItemListener {

   final EditDatabasePanel panel;

   /**
    * Constructs a listener that forwards events to an EditDatabasePanel.
    *
    * @param p The EditDatabasePanel that handles the events.
    */
   EditDatabasePanelItemListener(EditDatabasePanel p) {
      panel = p;
   }

   /**
    * Forwards the item state change to the panel.
    *
    * @param ie The ItemEvent to forward.
    */
   public void itemStateChanged(ItemEvent ie) {
      panel.onDirectToggled(ie);
   }
}
