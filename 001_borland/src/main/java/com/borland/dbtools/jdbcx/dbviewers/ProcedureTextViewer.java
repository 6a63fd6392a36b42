/*
 * Shows the text of a ProcedureInfo in a text area inside this scroll pane. A bundle message takes
 * its place when the procedure has no text.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.dbtools.jdbcx.metadata.ProcedureInfo;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Viewer for a <code>ProcedureInfo</code> object: shows the
 * text of the procedure in a JTextArea.
 */
public class ProcedureTextViewer extends JScrollPane implements ViewerHints 
{
  JTextArea textArea = new JTextArea();

  private void buildLayout() throws Exception 
  {
    getViewport().add(textArea, null);
  }

  @Override
  public String getTabText() {
    return Res.bundle.getString(45);
  }

  public void setProcedure(ProcedureInfo procedure) {
    // When getText returns an empty string, the area shows bundle index 44 instead, so a procedure
    // with no text still displays a message.
    textArea.setText(procedure.getText().length() > 0 ? procedure.getText() : Res.bundle.getString(44));
  }

  public ProcedureTextViewer() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
