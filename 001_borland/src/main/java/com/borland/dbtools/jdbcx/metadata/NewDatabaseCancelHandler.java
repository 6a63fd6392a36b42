package com.borland.dbtools.jdbcx.metadata;

import com.borland.dbtools.jdbcx.JdbcFrame;

import java.awt.Frame;

/**
 * Queued after the "New URL" dialog is cancelled: gives the focus back to the explorer's tree.
 */
public class NewDatabaseCancelHandler implements Runnable {
  Frame frame;

  public void run() {
    if (frame instanceof JdbcFrame)
      ((JdbcFrame) frame).setFocusToTree();
  }

  public NewDatabaseCancelHandler(Frame frame) {
    this.frame = frame;
  }
}
