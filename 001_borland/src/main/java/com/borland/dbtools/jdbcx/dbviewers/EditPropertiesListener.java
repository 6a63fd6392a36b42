/*
 * Button action that opens the extended-properties dialog next to the clicked button for the
 * viewer's current database.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class EditPropertiesListener implements ActionListener
{
  final DatabaseViewer2 viewer;
  private final ExtendedPropsEditor2 editor;
  private final JButton button;

  EditPropertiesListener(DatabaseViewer2 viewer, ExtendedPropsEditor2 extPropEditor, JButton button)
  {
    this.viewer = viewer;
    editor = extPropEditor;
    this.button = button;
  }

  public void actionPerformed(ActionEvent actionEvent)
  {
    // Both the dialog and the table cell editor are given the same database before showing, so
    // they both work against the database currently being viewed.
    editor.setDatabase(viewer.databaseInfo);
    viewer.cellEditor.setDatabase(viewer.databaseInfo);
    editor.setLocationRelativeTo(button);
    editor.show();
    // The model is refreshed only when isOK reports true once show returns; a cancelled dialog
    // leaves the table untouched.
    if (editor.isOK())
    {
      viewer.model.fireTableDataChanged();
    }
  }
}
