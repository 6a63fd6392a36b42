/*
 * Forwards each action event unchanged to onReload of the ExtendedPropsPanel given at
 * construction, keeping no other state.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtendedPropsFirstActionListener implements ActionListener
{
  public void actionPerformed(ActionEvent actionEvent )
  {
    panel.onReload(actionEvent);
  }

  ExtendedPropsFirstActionListener(ExtendedPropsPanel panel)
  {
    this.panel = panel;
  }

  final ExtendedPropsPanel panel;
}
