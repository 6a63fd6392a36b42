/*
 * A text area that focus traversal always skips, so Tab passes over it.
 */
package com.borland.dbtools.common;

import javax.swing.JTextArea;

class NonFocusTextArea extends JTextArea
{
  NonFocusTextArea(String text)
  {
    super(text);
  }

  public boolean isFocusTraversable()
  {
    return false;
  }
}
