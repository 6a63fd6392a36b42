/*
 * Lets a dialog's validation pass only while the wrapped check box is ticked.
 */
package com.borland.dbtools.common;

import javax.swing.JCheckBox;

class CheckBoxValidator implements DialogValidator
{
  private final JCheckBox checkBox;

  CheckBoxValidator(JCheckBox checkBox)
  {
    this.checkBox = checkBox;
  }

  public boolean validateDialog()
  {
    return checkBox.isSelected();
  }
}
