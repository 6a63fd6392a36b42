/*
 * Forwards each action event to the owning EditDatabaseDialog's onOk handler; the dialog reference
 * is fixed when the listener is constructed.
 */
package com.borland.dbtools.jdbcx.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EditDatabaseDialogCommitListener implements ActionListener {

   final EditDatabaseDialog m_dialog;

   EditDatabaseDialogCommitListener(EditDatabaseDialog dialog) {
      m_dialog = dialog;
   }

   public void actionPerformed(ActionEvent e) {
      m_dialog.onOk(e);
   }
}
