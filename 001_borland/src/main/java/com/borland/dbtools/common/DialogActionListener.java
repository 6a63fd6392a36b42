/*
 * Routes the info dialog's button clicks to its methods: one listener compares the event source
 * with each button fetched through the owner's static accessors.
 */
package com.borland.dbtools.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener
{
  final InfoDialog owner;

  DialogActionListener(InfoDialog owner)
  {
    this.owner = owner;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // Each test runs on its own; a source matching none of the five buttons does nothing.
    if (ae.getSource() == InfoDialog.getAddButton(owner))
      owner.addLicense();
    if (ae.getSource() == InfoDialog.getRemoveButton(owner))
      owner.removeLicense();
    if (ae.getSource() == InfoDialog.getOkButton(owner))
      owner.saveChangesAndClose();
    if (ae.getSource() == InfoDialog.getCancelButton(owner))
      owner.revertChangesAndClose();
    if (ae.getSource() == InfoDialog.getChangeFileButton(owner))
      owner.changeLicenseFile();
  }
}
