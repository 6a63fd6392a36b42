/*
 * Collects a source file path and a target store name. Browse, OK, Cancel and Help all go through
 * actionPerformed. OK requires both fields to be filled and the absolute file to exist and be
 * readable. When requireSchemaFile is set, it also requires a readable ".schema" file with the
 * same base name. On success validResult is set and the dialog disposed; on failure a warning is
 * shown and the dialog stays open. Cancel and closing the window clear validResult, and the caller
 * reads isValidResult, getFileName and getStoreName once the dialog is gone.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**  collect file-based data import information
if requireSchemaFile is true, a readable .schema file next to the chosen file is required.
 */
public class ImportFileChooserDialog extends DefaultDialog implements ActionListener
{
  Frame owner;
  BorderLayout contentLayout = new BorderLayout();
  JLabel fileNameLabel = new JLabel();
  JTextField fileNameField = new JTextField();
  JButton browseButton = new JButton();
  JLabel storeNameLabel = new JLabel();
  JTextField storeNameField = new JTextField();
  String storeName = "";
  String fileName = "";
  JPanel centerPanel = new JPanel();
  JPanel buttonPanel = new ButtonStrip();
  GridLayout buttonLayout = new GridLayout();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JButton helpButton = new JButton();
  BorderLayout centerLayout = new BorderLayout();
  /**
   * True only after validateAndAccept succeeds.
   */
  boolean validResult = false;
  boolean requireSchemaFile = false;
  JPanel fieldPanel = new JPanel();
  GridBagLayout gridBagLayout = new GridBagLayout();
  /**
   * Selects which help topic showHelp opens.
   */
  boolean schemaMode;

  public boolean isRequireSchemaFile()
  {
    return requireSchemaFile;
  }

  public void setRequireSchemaFile(boolean require)
  {
    requireSchemaFile = require;
  }
  
  /**
   * Updates the field and the text box together, so browseForFile and later reads see the same
   * value.
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
    fileNameField.setText(fileName);
  }
  
  public String getFileName() {
    return fileName;
  }
  
  public void setStoreName(String storeName) {
    this.storeName = storeName;
    storeNameField.setText(storeName);
  }
  
  public String getStoreName() {
    return storeName;
  }

  public boolean isValidResult() {
    return validResult;
  }

  void showHelp() {
    if (schemaMode) {
      Help.invoke(this, 15);
    }
    else {
      Help.invoke(this, 16);
    }
  }

  void validateAndAccept() {
    // check the fields
    fileName = fileNameField.getText();
    // The assignment inside the test means storeName is read from its field only when a file name
    // was entered.
    if (fileName != null && fileName.length() > 0
        && (storeName = storeNameField.getText()) != null
        && storeName.length() > 0) {
      // Resolved against the working directory; after a successful OK, getFileName returns this
      // absolute form.
      fileName = new java.io.File(fileName).getAbsolutePath();
      if (new java.io.File(fileName).exists() && new java.io.File(fileName).canRead()) {
        if (requireSchemaFile) {
          // Drops the text after the last dot: "/d/in.txt" looks for "/d/in.schema". A path with
          // no dot, such as "/d/data", looks for "/d/data.schema".
          int idx = fileName.lastIndexOf('.');
          String base = fileName;
          if (idx > 0) {
            base = base.substring(0, idx);
          }
          if (new java.io.File(base + ".schema").exists() && new java.io.File(base + ".schema").canRead()) {
            // we got it. accept.
          }
          else {
            DataStoreExplorerController.displayMessage( Res.bundle.getString(21), Res.bundle.getString(143), JOptionPane.WARNING_MESSAGE);
            // Returning leaves the dialog open so the user can correct the entries.
            return;
          }
        }
        // Set before dispose, so a caller waiting on the dialog sees the result.
        validResult = true;
        dispose();
      } else {
        DataStoreExplorerController.displayMessage( Res.bundle.getString(21), Res.bundle.getString(142), JOptionPane.WARNING_MESSAGE);
        return;
      }
    } else {
      DataStoreExplorerController.displayMessage( Res.bundle.getString(21), Res.bundle.getString(144), JOptionPane.WARNING_MESSAGE);
      return;
    }
  }
  
  void browseForFile() {
    // Disabled while the chooser is showing and enabled again afterwards.
    browseButton.setEnabled(false);
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    java.io.File fileNameFile = new java.io.File(fileName);
    if (fileNameFile.exists() && fileNameFile.getParentFile() != null) {
    }
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
      String name = chooser.getSelectedFile().getPath();
      fileNameField.setText(name);
      // Drops a drive prefix before building the store name: "C:\data\in.txt" becomes
      // "/data/in.txt".
      if (name.charAt(1) == ':') {
        name = name.substring(2);
      }
      storeNameField.setText(name.replace('\\','/'));
    }
    browseButton.setEnabled(true);
  }

  void cancelDialog() {
    validResult = false;
    dispose();
  }

  protected void processWindowEvent(WindowEvent e)
  {
    // Closing the window counts as Cancel. These events arrive because the constructor enables
    // WINDOW_EVENT_MASK.
    if ( e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      cancelDialog();
    }
    super.processWindowEvent(e);
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if ( source == browseButton)
    {
      browseForFile();
    } else if ( source == okButton)
    {
      validateAndAccept();
    } else if ( source == cancelButton)
    {
      cancelDialog();
    } else if ( source == helpButton)
    {
      showHelp();
    }
  }

  void buildLayout() throws Exception
  {
    // Row 0 holds the file label, a field spanning four columns and Browse; row 1 holds the store
    // label and its field. Only the fields take extra width.
    fileNameField.setPreferredSize(new Dimension(198, 21));
    getContentPane().setLayout(contentLayout);
    fieldPanel.setLayout(gridBagLayout);
    fileNameLabel.setText( Res.bundle.getString( 140));
    browseButton.setActionCommand("");
    browseButton.setText( Res.bundle.getString( 17));
    browseButton.addActionListener(this);
    storeNameLabel.setText( Res.bundle.getString( 141));
    centerPanel.setLayout(centerLayout);
    buttonLayout.setHgap(10);
    buttonLayout.setColumns(2);
    okButton.setText( Res.bundle.getString( 1));
    okButton.addActionListener(this);
    cancelButton.setText( Res.bundle.getString( 2));
    helpButton.setText( Res.bundle.getString( 3));
    // The mnemonic is the first character of bundle string 4.
    helpButton.setMnemonic( Res.bundle.getString( 4).charAt( 0));
    helpButton.addActionListener(this);
    cancelButton.addActionListener(this);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(fieldPanel, BorderLayout.CENTER);
    fieldPanel.add(fileNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 5, 5), 0, 0));
    fieldPanel.add(fileNameField, new GridBagConstraints(1, 0, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 5), 0, 0));
    fieldPanel.add(browseButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 5, 10), 0, 0));
    fieldPanel.add(storeNameField, new GridBagConstraints(1, 1, 4, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
    fieldPanel.add(storeNameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 10, 10, 5), 0, 0));
    centerPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);
    setDefaultButton(okButton);
  }

  public ImportFileChooserDialog(Frame owner, String title, boolean schemaMode) {
    super(owner, title, true);
    this.owner = owner;
    this.schemaMode = schemaMode;
    // Required for processWindowEvent to receive window closing events.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try
    {
      buildLayout();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
}
