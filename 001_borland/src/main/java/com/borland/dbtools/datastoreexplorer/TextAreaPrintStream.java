/*
 * Writes println(String) output into a JTextArea, trims the oldest lines beyond a limit, and
 * scrolls to the end after each line.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

class TextAreaPrintStream extends PrintStream {
  JTextArea textArea;
  int lineLimit;



  /**
   * Only this overload writes to the text area; other print and write calls go to the in-memory
   * buffer passed to super.
   */
  public void println(String x) {
    String s = String.valueOf(x);

    textArea.append(s.concat("\n"));

    // Drop the oldest lines once the stored line limit is passed
    int excess = textArea.getLineCount() - 1 - lineLimit;
    if (lineLimit > 0 && excess > 0) {
      try {
        textArea.replaceRange("", 0, textArea.getLineStartOffset(excess));
      }
      catch (BadLocationException e) {
      }
    }

    // Scroll to the end of the text and repaint at once
    Dimension d = textArea.getPreferredSize();

    Rectangle bounds = textArea.getVisibleRect();
    // The rectangle starts at the preferred height, just below the text, so scrolling to it brings
    // the last line into view.
    bounds.setRect(0,d.getHeight(),d.getWidth(),d.getHeight()+200);

    textArea.scrollRectToVisible(bounds);
    textArea.paintImmediately(textArea.getVisibleRect());
  }

  public TextAreaPrintStream(JTextArea textArea, int lineLimit) {
    super(new ByteArrayOutputStream());
    this.textArea = textArea;
    this.lineLimit = lineLimit;
  }

}
