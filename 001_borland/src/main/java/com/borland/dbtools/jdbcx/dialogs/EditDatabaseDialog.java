/*
 * Dialog that hosts an EditDatabasePanel for one DatabaseInfo, with OK, Cancel and Help buttons
 * beneath it. Both constructors run initialize, which builds the panel and buttons and then packs.
 * OK makes the panel write its controls into the DatabaseInfo and sets ok; Cancel only disposes;
 * Help defers to the panel's driver-specific help. Callers read isOK after show to learn whether
 * the info was changed.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

public class EditDatabaseDialog
  extends DefaultDialog {
  JPanel         buttonPanel = new JPanel();
  boolean        isNew;
  DatabaseInfo   info;
  EditDatabasePanel editPanel;

  void onHelp(ActionEvent ae) {
    editPanel.showHelp();
  }

  void onCancel(ActionEvent ae) {
    dispose();
  }

  void onOk(ActionEvent ae) {
    editPanel.saveChanges();
    ok = true;
    dispose();
  }

  /**
   * The panel is created with this dialog as its owner, so the url builders it opens appear over
   * this dialog. isNew, which initialize sets to false, becomes the panel's showDirect flag, so
   * the direct check box is left out of the layout here.
   */
  void buildUi() throws Exception {
    editPanel = new EditDatabasePanel(this, info, isNew);
    buttonPanel.setLayout(layout);
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new EditDatabaseDialogCancelListener(this));
    okButton.setText(Res.bundle.getString(9));
    okButton.addActionListener(new EditDatabaseDialogCommitListener(this));
    helpButton.setText(Res.bundle.getString(3));
	helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    helpButton.addActionListener(new EditDatabaseDialogActionListener(this));
    getContentPane().add(editPanel);
    // The button row sits in the panel's grid at column 1, row 4, spans two columns and is
    // anchored to the bottom right.
    editPanel.add(buttonPanel,new GridBagConstraints(1,4,2,1,0,0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE,new Insets(0,5,5,5),0,0));
    buttonPanel.add(okButton,new GridBagConstraints(0,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,5,0,5),0,0));
    buttonPanel.add(cancelButton,new GridBagConstraints(1,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,5,0,5),0,0));
    buttonPanel.add(helpButton,new GridBagConstraints(2,0,1,1,1,0,GridBagConstraints.EAST,GridBagConstraints.HORIZONTAL,new Insets(0,5,0,5),0,0));
    this.setDefaultButton(okButton);
  }

  public boolean isOK() {
    return ok;
  }

  public void show() {
    // Fixes the size at 350 by 200 on every show, replacing the size pack chose in initialize.
    setSize(350, 200);
    super.show();
  }

  void initialize(DatabaseInfo info) {
    this.info = info;
    this.isNew = false;
    try {
      buildUi();
      pack();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * These field initializers run before either constructor body, so the buttons, ok and layout
   * already exist when initialize calls buildUi.
   */
  JButton  cancelButton = new JButton();
  JButton  okButton     = new JButton();
  JButton  helpButton   = new JButton();
  boolean  ok           = false;
  GridBagLayout layout = new GridBagLayout();

  public EditDatabaseDialog(Dialog owner, String title, DatabaseInfo info) {
    super(owner, title, true);
    initialize(info);
  }

  public EditDatabaseDialog(Frame owner, String title, DatabaseInfo info) {
    super(owner, title, true);
    initialize(info);
  }
}
