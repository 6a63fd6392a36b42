/*
 * Button whose label is set once at construction and ignores later setText calls.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import javax.swing.JButton;

class FixedLabelButton extends JButton
{
  FixedLabelButton(String s)
  {
    super(s);
    super.setText(s);
  }

  public void setText(String s)
  {
  }
}
