/*
 * Action listener that ends the current cell edit by calling fireEditingStopped on the
 * ExtendedPropsCellEditor given at construction, whatever the action event.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtendedPropsCellEditorStopListener implements ActionListener
{
  ExtendedPropsCellEditorStopListener(ExtendedPropsCellEditor cellEditor)
  {
    this.cellEditor = cellEditor;
  }

  public void actionPerformed(ActionEvent actionevent)
  {
    cellEditor.fireEditingStopped();
  }

  final ExtendedPropsCellEditor cellEditor;
}
