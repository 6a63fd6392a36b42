/*
 * Text document that accepts only decimal digits, so a text field backed by it can only hold digit
 * strings.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NumericDocument
    extends PlainDocument
{
  public static final String NUMBERS = "0123456789";

  public NumericDocument() {
  }

  public void insertString(int offset, String str, AttributeSet a) throws
      BadLocationException {
    // A null string skips the check and goes straight to the superclass; pasting "12a" beeps and
    // inserts nothing, not even the "12".
    if (str != null) {
      for (int i = 0; i < str.length(); i++) {
        // Rejects the whole insertion if any character is not a digit.
        if (NUMBERS.indexOf( (String.valueOf(str.charAt(i)))) == -1) {
          Toolkit.getDefaultToolkit().beep();
          return;
        }
      }
    }
    super.insertString(offset, str, a);
  }
}
