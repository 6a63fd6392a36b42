package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the action to OptionsDialog.onCancel, passing the event unchanged.
 */
class OptionsDialogSecondActionForwarder
    implements ActionListener
{
  OptionsDialogSecondActionForwarder(OptionsDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onCancel(e);
  }

  OptionsDialog adaptee;
}
