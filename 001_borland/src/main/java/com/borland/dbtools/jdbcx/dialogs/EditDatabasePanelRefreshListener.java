package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Ignores the event itself and asks the panel to rebuild its URL from the selected driver on every
 * action.
 */
class EditDatabasePanelRefreshListener implements ActionListener {

   final EditDatabasePanel panel;

   /**
    * Constructs a listener that forwards events to an EditDatabasePanel.
    *
    * @param p The EditDatabasePanel that handles the events.
    */
   EditDatabasePanelRefreshListener(EditDatabasePanel p) {
      panel = p;
   }

   public void actionPerformed(ActionEvent e) {
      panel.updateUrlFromDriver();
   }
}
