/*
 * Modal dialog for editing a piece of SQL text. A caller seeds the text with setSql, shows the
 * dialog, then reads isOK and getSql after it closes. OK copies the text area into sql and sets
 * the confirmed flag. Cancel clears the flag and leaves sql as last set, so callers must check
 * isOK before trusting getSql.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class SqlDialog extends DefaultDialog {
  String sql;
  /**
   * False from construction until OK is pressed; Cancel sets it back to false.
   */
  boolean confirmed;

  JPanel mainPanel          = new JPanel();
  BorderLayout mainLayout = new BorderLayout();
  JPanel buttonStrip = new ButtonStrip();
  JButton helpButton = new JButton();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  JPanel editorPanel = new JPanel();
  GridBagLayout editorLayout = new GridBagLayout();
  JScrollPane scrollPane = new JScrollPane();
  JTextArea sqlArea = new JTextArea();

  void onHelp(ActionEvent e) {
    Help.invoke(this, 22);
  }

  void onCancel(ActionEvent e) {
    confirmed = false;
    dispose();
  }

  void onOk(ActionEvent e) {
    confirmed = true;
    // This is the only place sql takes the user's edits, so edits discarded by Cancel never reach
    // getSql.
    sql = sqlArea.getText();
    dispose();
  }

  void initComponents() throws Exception {
    mainPanel.setLayout(mainLayout);

    helpButton.setText(Res.bundle.getString(3));
    // The mnemonic is the first character of a separate resource string, not derived from the
    // button text.
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    helpButton.addActionListener(new SqlDialogActionForwarder2(this));

    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new SqlDialogSecondActionForwarder(this));
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(new SqlDialogActionForwarder(this));
    editorPanel.setLayout(editorLayout);
    getContentPane().add(mainPanel);
    // This fixed 200x200 preferred size drives how large pack makes the dialog. The text area
    // fills the pane through the BOTH constraint below.
    scrollPane.setPreferredSize(new Dimension(200, 200));
    scrollPane.getViewport().add(sqlArea);
    mainPanel.add(buttonStrip, BorderLayout.SOUTH);
    buttonStrip.add(okButton);
    buttonStrip.add(cancelButton);
    buttonStrip.add(helpButton);
    mainPanel.add(editorPanel, BorderLayout.CENTER);
    editorPanel.add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    setDefaultButton(okButton);
  }

/* Properties */

  public String getSql() {
    return sql;
  }

  public void setSql(String sql) {
    this.sql = sql;
    // Sets the field and the text area together, so getSql returns this value even after the
    // dialog is cancelled.
    sqlArea.setText(sql);
  }

  public boolean isOK() {
    return confirmed;
  }

  public SqlDialog(Dialog dialog,
                   String title) {
    super(dialog, title, true);
    this.confirmed = false;

    try {
      initComponents();
      pack();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
