/*
 * Forwards every action event it receives, unchanged, to cancelEditAction on the JdbcFrame given
 * at construction.
 */
package com.borland.dbtools.jdbcx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class BlobExplorerActionListener implements ActionListener {
  final JdbcFrame frame;
  BlobExplorerActionListener(JdbcFrame frame) {
    this.frame = frame;
  }
  public void actionPerformed(ActionEvent e) {
    frame.cancelEditAction(e);
  }
}
