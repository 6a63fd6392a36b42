/*
 * Forwards every action event it receives to cancelAction on the JdbcFrame given at construction.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseActionListener implements ActionListener {
  final JdbcFrame frame;
  CloseActionListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void actionPerformed(ActionEvent e) {
    frame.cancelAction(e);
  }
}
