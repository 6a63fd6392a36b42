/*
 * A non-modal dialog that shows a read-only text area inside a scroll pane and serves as a log
 * window. Closing it only hides it, so the same text stays for the next show.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class LogDialog
    extends JDialog {
  Frame owner;
  BorderLayout layout = new BorderLayout();
  JTextArea textArea;
  JScrollPane scrollPane = new JScrollPane();

  void initComponents() throws Exception {
    this.getContentPane().setLayout(layout);
    textArea.setEditable(false);
    this.getContentPane().add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(textArea);

  }

  /**
   * The size is fixed whatever the text area holds.
   */
  public Dimension getPreferredSize() {
    return new Dimension(400, 160);
  }

  /**
   * Hiding on WINDOW_CLOSING keeps the dialog and its text for reuse; the enableEvents call in the
   * constructor is what routes window events here.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      setVisible(false);
    }
    super.processWindowEvent(e);
  }

  public LogDialog(Frame owner, String title) {
    super(owner, title, false);
    // The text area is created before initComponents, which makes it read-only and places it in
    // the scroll pane.
    textArea = new JTextArea();
    this.owner = owner;

    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
