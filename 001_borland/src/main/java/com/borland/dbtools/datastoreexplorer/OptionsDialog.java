package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Takes the user name in as a String and stores it, together with
 * the read only setting, in the DataStoreExplorerController.
 *
 * @see DataStoreExplorerController
 **/

public class OptionsDialog extends DefaultDialog implements DocumentListener
{
  /************************
   Event handling code
   *************************/

  void onHelp(ActionEvent ae)
  {
    // open help
    Help.invoke(this, 19);
  }

  /**
   * Closes without writing, so the controller keeps its previous user name and read-only setting.
   */
  void onCancel(ActionEvent ae)
  {
    // exit w/o storing and dispose
    dispose();
  }

  /**
   * Both values go into static controller fields shared by the whole explorer. For example,
   * NewDataStoreDialog reads lastUser for its temporary connection.
   */
  void onOk(ActionEvent ae)
  {
    // store the user name and read only setting
    // then dispose the dialog
    DataStoreExplorerController.lastUser = userNameField.getText();
    DataStoreExplorerController.openReadOnly = optionCheckBox.isSelected();

    dispose();
  }

  /**
   * Any non-empty text enables OK, including whitespace only.
   */
  void updateOkEnabled()
  {
    // the ok button only becomes enabled when the user has entered something
    okButton.setEnabled(userNameField.getText().length() > 0);
  }

  /**
   * All three document callbacks recheck the field, so typing, deleting and attribute changes keep
   * OK in sync.
   */
  public void changedUpdate(DocumentEvent e)
  {
    updateOkEnabled();
  }

  public void removeUpdate(DocumentEvent e)
  {
    updateOkEnabled();
  }

  public void insertUpdate(DocumentEvent e)
  {
    updateOkEnabled();
  }

  /**
   * Create and initialize all components for display;
   * this method is called by the constructor
   */
  void initComponents() throws Exception
  {
    contentPanel.setLayout(contentLayout);
    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    helpButton.addActionListener(new OptionsDialogThirdActionForwarder(this));
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new OptionsDialogSecondActionForwarder(this));
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(new OptionsDialogFirstActionForwarder(this));
    fieldPanel.setLayout(fieldLayout);
    userNameLabel.setText(Res.bundle.getString(5));
    // The text is set before the listener is added at 759, so no update fires for it. Line 787
    // sets the initial OK state instead.
    userNameField.setText(DataStoreExplorerController.lastUser);

    userNameField.getDocument().addDocumentListener(this);

    optionCheckBox.setText(Res.bundle.getString(158));
    optionCheckBox.setSelected(DataStoreExplorerController.openReadOnly);

    getContentPane().add(contentPanel);
    buttonStrip.add(okButton, null);
    buttonStrip.add(cancelButton, null);
    buttonStrip.add(helpButton, null);
    contentPanel.add(fieldPanel, java.awt.BorderLayout.CENTER);
    fieldPanel.add(userNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                         , GridBagConstraints.WEST
                                                         , GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    fieldPanel.add(userNameField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                                                         , GridBagConstraints.CENTER
                                                         , GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

    fieldPanel.add(optionCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.CENTER
                                                          , GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

    contentPanel.add(buttonStrip, java.awt.BorderLayout.SOUTH);


    // make ok the default button for this dialog
    // the ok button is pounded whenever <enter> is pressed
    setDefaultButton(okButton);

    // Needed once here because the prefilled user name produced no document event.
    updateOkEnabled();
  }

  // Variable Declarations
  BorderLayout contentLayout = new BorderLayout();
  JPanel contentPanel = new JPanel();
  JPanel buttonStrip = new ButtonStrip();
  JPanel fieldPanel = new JPanel();
  JButton helpButton = new JButton();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  GridBagLayout fieldLayout = new GridBagLayout();
  JLabel userNameLabel = new JLabel();
  JTextField userNameField = new JTextField();
  JCheckBox optionCheckBox = new JCheckBox();

  /**
   * Initialize the OptionsDialog
   */
  public OptionsDialog(Frame frame, String title)
  {
    super(frame, title, true);

    try
    {
      initComponents();
      // If initComponents threw, the error is only printed and the dialog is still packed and
      // usable in part.
      pack();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
