/*
 * Calls uncheckOptions on the JdbcFrame given at construction when the window is closing; other
 * window events hit WindowAdapter's empty methods.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * <code>WindowAdapter</code> for the JdbcFrame
 */
class FrameWindowCloseListener extends WindowAdapter {
  final JdbcFrame frame;
  FrameWindowCloseListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void windowClosing(WindowEvent e) {
    frame.uncheckOptions();
  }
}
