/*
 * Presents a modal dialog for connecting to a database described by a DatabaseInfo: an
 * EditDatabasePanel for the connection settings, a user name and password, and a read-only
 * extended properties field changed through a separate editor. Panel edits are written into the
 * shared DatabaseInfo by saveChanges, both before the properties editor opens and when the dialog
 * is accepted. After the dialog closes, the caller checks isOK and reads the credentials with
 * getUserName and getPassword; cancelling leaves okClicked false and does not save the panel.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.jdbcx.dbviewers.ExtendedPropsEditor2;
import com.borland.dbtools.jdbcx.dialogs.EditDatabasePanel;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class ConnectionDialog extends DefaultDialog {
  JButton editPropsButton;
  /**
   * Set only in onOk, so it stays false when the dialog is closed any other way.
   */
  boolean okClicked;
  JTextField extendedPropsField;
  JLabel extendedPropsLabel;
  JPasswordField passwordField;
  JLabel passwordLabel;
  JTextField userNameField;
  JLabel userNameLabel;
  GridBagLayout credentialsLayout;
  GridBagLayout centerLayout;
  JButton helpButton;
  JButton cancelButton;
  JButton okButton;
  BorderLayout rootLayout;
  Frame ownerFrame;
  EditDatabasePanel databasePanel;
  /**
   * Passed to databasePanel and to the properties editor, which both work on this same object.
   */
  DatabaseInfo databaseInfo;
  JPanel credentialsPanel;
  JPanel centerPanel;
  JPanel buttonPanel;
  JPanel rootPanel = new JPanel();

  /**
   * The editor gets the same databaseInfo, and after its show call returns the read-only field is
   * refreshed from that object's stringified extended properties, the only path that changes the
   * field.
   */
  void onEditProperties(ActionEvent ae) {
    ExtendedPropsEditor2 editor = new ExtendedPropsEditor2(this);
    // Store pending panel edits so the editor works on the current connection settings
    databasePanel.saveChanges();
    editor.setDatabase(databaseInfo);
    editor.setLocationRelativeTo(this);
    editor.show();
    extendedPropsField.setText(databaseInfo.getStringifiedExtendedProperties());
  }

  void onHelp(ActionEvent ae) {
    Help.invoke(this, 21);
  }

  void onCancel(ActionEvent ae) {
    dispose();
  }

  /**
   * okClicked is set and the panel edits are stored before dispose, so a caller reading isOK and
   * databaseInfo afterwards sees the accepted values.
   */
  void onOk(ActionEvent ae) {
    okClicked = true;
    databasePanel.saveChanges();
    dispose();
  }

  void buildUi() throws Exception {
    // Created here rather than in the constructor, so databaseInfo must already be assigned when
    // buildUi runs.
    databasePanel = new EditDatabasePanel(this, databaseInfo, false);
    rootPanel.setLayout(rootLayout);
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(new ConnectionDialogSecondActionForwarder2(this));
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new ConnectionDialogFirstActionForwarder(this));
    helpButton.setText(Res.bundle.getString(3));
    // The mnemonic is the first character of a bundle string, so an empty string there would throw
    // and abort buildUi through the constructor's catch.
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    helpButton.addActionListener(new ConnectionDialogSecondActionForwarder(this));
    centerPanel.setLayout(centerLayout);
    credentialsPanel.setLayout(credentialsLayout);
    userNameLabel.setText(Res.bundle.getString(5));
    userNameLabel.setDisplayedMnemonic(Res.bundle.getString(6).charAt(0));
    userNameLabel.setLabelFor(userNameField);
    passwordLabel.setText(Res.bundle.getString(7));
    passwordLabel.setDisplayedMnemonic(Res.bundle.getString(8).charAt(0));
    passwordLabel.setLabelFor(passwordField);
    extendedPropsLabel.setText(Res.bundle.getString(9));
    // Disabled so the extended properties change only through the editor opened by
    // editPropsButton.
    extendedPropsField.setEnabled(false);
    editPropsButton.setText(Res.bundle.getString(10));
    editPropsButton.setMnemonic('E');
    editPropsButton.addActionListener(new ConnectionDialogActionForwarder(this));
    getContentPane().add(rootPanel);
    rootPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton, null);
    buttonPanel.add(helpButton, null);
    rootPanel.add(centerPanel, BorderLayout.CENTER);

    centerPanel.add(databasePanel, new GridBagConstraints(0, 0, 2, 1,
                                1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));
    centerPanel.add(credentialsPanel, new GridBagConstraints(0, 1, 2, 1,
                                 1.0, 0.0, GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                                 new Insets(0, 5, 0, 5), 0, 0));
    // The credentials grid puts labels on row 1 and fields on row 2, user name in column 0 and
    // password in column 1; row 3 holds the extended properties label and row 4 its field beside
    // the edit button.
    credentialsPanel.add(userNameLabel, new GridBagConstraints(0, 1, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE,
                                new Insets(0, 0, 0, 0), 0, 0));
    credentialsPanel.add(userNameField, new GridBagConstraints(0, 2, 1, 1,
                                1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL,
                                new Insets(0, 0, 0, 0), 0, 0));
    credentialsPanel.add(passwordLabel, new GridBagConstraints(1, 1, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    credentialsPanel.add(passwordField, new GridBagConstraints(1, 2, 1, 1,
                                1.0, 0.0, GridBagConstraints.CENTER,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
    credentialsPanel.add(extendedPropsLabel, new GridBagConstraints(0, 3, 1, 1,
                                 0.0, 0.0, GridBagConstraints.WEST,
                                 GridBagConstraints.NONE,
                                 new Insets(0, 0, 0, 0), 0, 0));
    credentialsPanel.add(extendedPropsField, new GridBagConstraints(0, 4, 1, 1,
                                 0.0, 0.0, GridBagConstraints.CENTER,
                                 GridBagConstraints.HORIZONTAL,
                                  new Insets(0, 0, 0, 0), 0, 0));
    credentialsPanel.add(editPropsButton, new GridBagConstraints(1, 4, 1, 1,
                                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    this.setDefaultButton(okButton);
  }

  public String getPassword() {
    // Builds a new String from the field's characters.
    return new String(passwordField.getPassword());
  }

  public String getUserName() {
    return userNameField.getText();
  }

  public boolean isOK() {
    return okClicked;
  }

  public ConnectionDialog(Frame owner, DatabaseInfo dbInfo) {
    super(owner, Res.bundle.getString(0), true);
    buttonPanel = new ButtonStrip();
    centerPanel = new JPanel();
    credentialsPanel = new JPanel();
    rootLayout = new BorderLayout();
    okButton = new JButton();
    cancelButton = new JButton();
    helpButton = new JButton();
    centerLayout = new GridBagLayout();
    credentialsLayout = new GridBagLayout();
    userNameLabel = new JLabel();
    userNameField = new JTextField();
    passwordLabel = new JLabel();
    passwordField = new JPasswordField();
    extendedPropsLabel = new JLabel();
    extendedPropsField = new JTextField();
    okClicked = false;
    editPropsButton = new JButton();
    // Stored before buildUi, which needs it to build databasePanel.
    this.databaseInfo = dbInfo;
    this.ownerFrame = owner;
    try {
      buildUi();
      pack();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }

  }
}
