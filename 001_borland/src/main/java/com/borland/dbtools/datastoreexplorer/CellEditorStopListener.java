/*
 * Ends an in-progress cell edit: any action event it receives makes the held SqlCellEditor fire
 * its editing-stopped notification.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CellEditorStopListener
    implements ActionListener
{
  SqlCellEditor editor;
  CellEditorStopListener(SqlCellEditor editor) {
    this.editor = editor;
  }
  public void actionPerformed(ActionEvent e) {
    editor.fireEditingStopped();
  }
}
