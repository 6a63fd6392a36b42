/*
 * Forwards every action event it receives to fileExit_actionPerformed on the JdbcFrame given at
 * construction; the frame reference is final once set.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <code>ActionListener</code> for handling File.Exit action
 */
class FileExitActionListener implements ActionListener {
  final JdbcFrame frame;
  FileExitActionListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void actionPerformed(ActionEvent e) {
    frame.fileExit_actionPerformed(e);
  }
}
