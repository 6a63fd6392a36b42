package com.borland.dbtools.dsx.viewers;

import javax.swing.JButton;

/**
 * JButton whose text is fixed at construction; later setText calls are ignored.
 */
class FixedLabelButton  extends JButton {
  FixedLabelButton(String text) {
    super(text);
    super.setText(text);
  }

  public void setText(String text) { }
}
