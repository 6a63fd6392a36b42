/*
 * Closes a dialog when a watched control fires and records whether the confirming button was the
 * source; a validator can veto only that path.
 */
package com.borland.dbtools.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class DialogButtonListener implements ActionListener
{
  private final JButton button;
  private final DialogValidator validator;
  private final boolean[] result;
  private final DefaultDialog dialog;

  DialogButtonListener(JButton button, DialogValidator validator,
    boolean[] result, DefaultDialog dialog)
  {
    this.button = button;
    this.validator = validator;
    this.result = result;
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent ae)
  {
    // result is a one-element array, so the outcome outlives this call; any other source, such as
    // a cancel control, stores false without validation.
    boolean ok = (ae.getSource() == button);
    if (ok && validator != null && !validator.validateDialog())
      return;

    result[0] = ok;
    dialog.dispose();
  }
}
