/*
 * Forwards every action event it receives to helpAbout_actionPerformed on the JdbcFrame given at
 * construction; the frame reference is final once set.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listen for the Help.About action
 */
class HelpAboutActionListener implements ActionListener {
  final JdbcFrame frame;
  HelpAboutActionListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void actionPerformed(ActionEvent e) {
    frame.helpAbout_actionPerformed(e);
  }
}
