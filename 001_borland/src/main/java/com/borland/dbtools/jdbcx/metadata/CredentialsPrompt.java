/*
 * Shows a password dialog, parented to the dialog holding the component or else to its frame,
 * prefilled with the connection's current user name and placed relative to another component.
 * Neither field is required. Only when OK is pressed are the entered user name and password
 * written back to the database connection, and the method returns whether that happened.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbswing.DBPasswordDialog;
import com.borland.dbswing.DBUtilities;
import com.borland.dx.sql.dataset.Database;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.JDialog;

class CredentialsPrompt {
   static public boolean invoke(Component c, String message, Database db, Component center) {
      boolean success = false;
      Dialog d = DBUtilities.getDialog(c);

      DBPasswordDialog dbPasswordDialog;
      if (d != null)
         dbPasswordDialog = new DBPasswordDialog(d, message);
      else
         dbPasswordDialog = new DBPasswordDialog(DBUtilities.getFrame(c), message);

      dbPasswordDialog.setUserNameRequired(false);
      dbPasswordDialog.setPasswordRequired(false);
      dbPasswordDialog.setUserName(db.getConnection().getUserName());
      ((JDialog) dbPasswordDialog).setLocationRelativeTo(center);
      ((Dialog) dbPasswordDialog).show();
      if (dbPasswordDialog.isOKPressed()) {
         success = true;
         db.getConnection().setUserName(dbPasswordDialog.getUserName());
         db.getConnection().setPassword(dbPasswordDialog.getPassword());
      }
      return success;
   }
}
