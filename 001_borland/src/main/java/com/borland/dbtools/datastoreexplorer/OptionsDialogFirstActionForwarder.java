package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the action to OptionsDialog.onOk, passing the event unchanged.
 */
class OptionsDialogFirstActionForwarder
    implements ActionListener
{
  OptionsDialogFirstActionForwarder(OptionsDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onOk(e);
  }

  OptionsDialog adaptee;
}
