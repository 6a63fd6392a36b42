package com.borland.dbtools.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class DefaultDialog$ButtonLink
  implements ActionListener {

  JButton button;

  public void actionPerformed(ActionEvent e) {
    // doClick fires the button's listeners just as a mouse press would.
    button.doClick();
  }

  /**
   * The dialog argument is ignored; only the button is kept.
   */
  protected DefaultDialog$ButtonLink(DefaultDialog dialog, JButton button) {
    this.button = button;
  }

} // end class ButtonLink
