/*
 * Forwards each action event unchanged to onRemove of the ExtendedPropsPanel given at
 * construction, keeping no other state.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtendedPropsSecondActionListener implements ActionListener
{
  public void actionPerformed(ActionEvent actionEvent)
  {
    panel.onRemove(actionEvent);
  }

  ExtendedPropsSecondActionListener(ExtendedPropsPanel panel)
  {
    this.panel = panel;
  }

  final ExtendedPropsPanel panel;
}
