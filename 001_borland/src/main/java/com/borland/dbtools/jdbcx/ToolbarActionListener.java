/*
 * Forwards every action event it receives to showHelp on the JdbcFrame given at construction.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ToolbarActionListener implements ActionListener {
  final JdbcFrame frame;
  ToolbarActionListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void actionPerformed(ActionEvent e) {
    frame.showHelp(e);
  }
}
