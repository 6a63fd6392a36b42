/*
 * Forwards each action event unchanged to onAdd of the ExtendedPropsPanel given at construction,
 * keeping no other state.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtendedPropsThirdActionListener implements ActionListener
{
  public void actionPerformed(ActionEvent actionEvent)
  {
    panel.onAdd(actionEvent);
  }

  ExtendedPropsThirdActionListener(ExtendedPropsPanel panel)
  {
    this.panel = panel;
  }

  final ExtendedPropsPanel panel;
}
