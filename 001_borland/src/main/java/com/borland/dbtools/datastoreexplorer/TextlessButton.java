package com.borland.dbtools.datastoreexplorer;

import javax.swing.JButton;

/**
 * A button whose label stays as given to the constructor.
 */
class TextlessButton extends JButton{
  TextlessButton(String text) {
    super(text);
    super.setText(text);
  }

  // Ignores later text changes; the label given at construction stays.
  public void setText(String text) {
  }
}
