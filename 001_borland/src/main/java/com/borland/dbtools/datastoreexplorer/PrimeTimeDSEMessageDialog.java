package com.borland.dbtools.datastoreexplorer;

import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * Modal message boxes owned by the explorer window.
 */
class PrimeTimeDSEMessageDialog implements DSEMessageDialog {
  Frame owner;

  public PrimeTimeDSEMessageDialog(Frame owner) {
    this.owner = owner;
  }

  /**
   * A question offers Yes and No. Any other type is passed to JOptionPane as its message type
   * and shows an OK button, which replies YES.
   */
  public int display(String title, String message, int type) {
    if (type == QUESTION) {
      return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION,
                                           JOptionPane.QUESTION_MESSAGE) ==
          JOptionPane.YES_OPTION ? YES : NO;
    }
    JOptionPane.showMessageDialog(owner, message, title, type);
    return YES;
  }
}
