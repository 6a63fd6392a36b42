/*
 * Turns each dataset exception event into a warning: a fixed bundle string and the wrapped
 * exception's message are passed to the controller's displayMessage.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ExceptionListener;

import java.awt.Frame;

import javax.swing.JOptionPane;

class ExceptionMessageListener implements ExceptionListener {
  public void exception(ExceptionEvent e) {
    DataStoreExplorerController.displayMessage(Res.bundle.getString(21), e.getException().getMessage(), JOptionPane.WARNING_MESSAGE);
  }

  public ExceptionMessageListener(Frame frame) {
  }

}
