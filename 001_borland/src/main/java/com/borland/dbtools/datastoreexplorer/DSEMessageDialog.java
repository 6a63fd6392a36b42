package com.borland.dbtools.datastoreexplorer;

/**
 * Shows the explorer's messages and questions (see DataStoreExplorerController.displayMessage).
 */
public interface DSEMessageDialog {

  /**
   * Type of a warning with an OK button only (the value of JOptionPane.WARNING_MESSAGE).
   */
  public static final int WARNING = 2;
  /**
   * Type of a question answered yes or no.
   */
  public static final int QUESTION = 5;
  /**
   * Reply for yes or OK.
   */
  public static final int YES = 8;
  /**
   * Reply for no, or for a question closed without an answer.
   */
  public static final int NO = 10;

  /**
   * Shows the message and waits for the reply.
   *
   * @return YES or NO
   */
  public int display(String title, String message, int type);
}
