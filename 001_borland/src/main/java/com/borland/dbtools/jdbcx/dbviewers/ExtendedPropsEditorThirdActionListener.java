/*
 * Forwards each action event unchanged to onHelp of the ExtendedPropsEditor2 given at
 * construction, keeping no other state.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExtendedPropsEditorThirdActionListener implements ActionListener
{
  public void actionPerformed(ActionEvent actionEvent)
  {
    editor.onHelp(actionEvent);
  }

  ExtendedPropsEditorThirdActionListener(ExtendedPropsEditor2 editor)
  {
    this.editor = editor;
  }

  final ExtendedPropsEditor2 editor;
}
