package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Routes the action to OptionsDialog.onHelp, passing the event unchanged.
 */
class OptionsDialogThirdActionForwarder
    implements ActionListener
{
  OptionsDialogThirdActionForwarder(OptionsDialog adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.onHelp(e);
  }

  OptionsDialog adaptee;
}
