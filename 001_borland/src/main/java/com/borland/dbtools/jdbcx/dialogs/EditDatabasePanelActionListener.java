package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes every action event from its source to EditDatabasePanel.onBrowse. The panel is fixed at
 * construction.
 */
class EditDatabasePanelActionListener implements ActionListener {

   final EditDatabasePanel panel;

   /**
    * Constructs a listener that forwards events to an EditDatabasePanel.
    *
    * @param p The EditDatabasePanel that handles the events.
    */
   EditDatabasePanelActionListener(EditDatabasePanel p) {
      panel = p;
   }

   /**
    * Forwards the event to the panel's browse handler.
    *
    * @param e The ActionEvent to forward.
    */
   public void actionPerformed(ActionEvent e) {
      panel.onBrowse(e);
   }
}
