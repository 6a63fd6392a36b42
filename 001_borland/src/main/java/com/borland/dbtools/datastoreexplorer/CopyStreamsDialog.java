/*
 * Presents a modal dialog that copies streams from the open DataStore into another data store
 * file. The user enters the target file, or picks it with Browse, plus a destination directory, a
 * source directory and a source pattern, and ticks option boxes. onOk checks that a target file
 * was given, folds the check boxes into an option mask, opens a separate connection to the target
 * and calls copyStreams on the source store. The dialog closes only when the copy returns without
 * a DataSetException; a missing file name or such an exception leaves it open for another try.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.dbswing.JdbTextField;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;
import com.borland.dx.dataset.DataSetException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class CopyStreamsDialog extends DefaultDialog {
  /**
   * Parent used when a copy exception is shown; set in the constructor.
   */
  Frame ownerFrame;
  /**
   * Source of the copy; onBrowse also uses its file name to pick the chooser's starting directory.
   */
  DataStore dataStore;
  JCheckBox ignoreErrorsCheckBox;
  JCheckBox caseSensitiveCheckBox;
  TitledBorder panelBorder;
  GridBagLayout optionsLayout;
  JCheckBox overwriteCheckBox;
  JPanel optionsPanel;
  JButton browseButton;
  JdbTextField destDirField;
  JLabel destDirLabel;
  JdbTextField fileNameField;
  JLabel fileNameLabel;
  JdbTextField sourcePatternField;
  JLabel sourcePatternLabel;
  JdbTextField sourceDirField;
  JLabel sourceDirLabel;
  GridBagLayout fieldsLayout;
  JPanel fieldsPanel;
  JButton helpButton;
  JButton cancelButton;
  JButton okButton;
  JPanel buttonPanel;
  BorderLayout borderLayout;
  /**
   * Holds fieldsPanel in the center and the button strip in the south.
   */
  JPanel rootPanel = new JPanel();

  /**
   * Opens the chooser in the directory holding the current data store's file, restricted to files,
   * with the JdsAndDirectoriesFileFilter both added and made active. Only an approved choice
   * overwrites fileNameField; cancelling leaves the typed name unchanged.
   */
  void onBrowse(ActionEvent ae) {
    File file =
        new File(dataStore.getFileName());
    JFileChooser fileChooser = new JFileChooser(file.getParent());
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    JdsAndDirectoriesFileFilter fileFilter = new JdsAndDirectoriesFileFilter();
    fileChooser.addChoosableFileFilter(fileFilter);
    fileChooser.setFileFilter(fileFilter);

    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
      fileNameField.setText(fileChooser.getSelectedFile().toString());
  }

  void onHelp(ActionEvent ae) {
    Help.invoke(this, 14);
  }

  void onCancel(ActionEvent ae) {
    dispose();
  }

  /**
   * Reads all four text fields as typed, with no trimming; only the file name is checked, and an
   * empty or null name shows a warning instead of copying.
   */
  void onOk(ActionEvent ae) {
    String fileName = fileNameField.getText();
    // Becomes true once a file name is present, is cleared again when copyStreams throws a
    // DataSetException, and decides at the end whether the dialog is disposed.
    boolean success = false;
    if ((fileName != null) && (fileName.length() > 0)) {
      success = true;
      String sourceDir = sourceDirField.getText();
      if (sourceDir.length() == 0) {
      }
      String sourcePattern = sourcePatternField.getText();
      if (sourcePattern.length() == 0) {
      }
      String destDir = destDirField.getText();
      if (destDir.length() == 0) {
      }
      // Option bits: overwrite = 1, case sensitive = 2, ignore errors = 4. All three checked gives
      // 7; none checked gives 0.
      int options = 0;
      if (overwriteCheckBox.isSelected())
        options |= DataStoreConnection.COPY_OVERWRITE ;
      if (caseSensitiveCheckBox.isSelected())
        options |= DataStoreConnection.COPY_CASE_SENSITIVE;
      if (ignoreErrorsCheckBox.isSelected())
        options |= DataStoreConnection.COPY_IGNORE_ERRORS;
      try {
        // The target file is opened as a separate connection using the explorer's last user name,
        // and closed after the copy, also when it fails.
        DataStoreConnection c = new DataStore();
        c.setFileName(fileName);
        c.setUserName(DataStoreExplorerController.lastUser);
        try {
          // Runs synchronously inside onOk, so the dialog waits until the copy finishes; only
          // DataSetException is caught below, and any other exception leaves onOk after c is
          // closed.
          dataStore.copyStreams(sourceDir, sourcePattern, c, destDir, options, System.out);
        }
        finally {
          c.close();
        }
      }
      catch (DataSetException ex) {
        // The error is shown against ownerFrame and success is reset, so the dialog stays open
        // with the user's input intact.
        DataStoreExplorerController.displayException(ownerFrame, ex);
        success = false;
      }

    }
    else
      DataStoreExplorerController.displayMessage(Res.bundle.getString(21), Res.bundle.getString(22), JOptionPane.WARNING_MESSAGE);
    if (success)
      dispose();
  }

  void buildUi() throws Exception {
    sourceDirField.setEnablePopupMenu(false);
    sourcePatternField.setEnablePopupMenu(false);
    fileNameField.setEnablePopupMenu(false);
    destDirField.setEnablePopupMenu(false);
    // The titled border groups the three option check boxes in optionsPanel.
    panelBorder = new TitledBorder(Res.bundle.getString(12));
    rootPanel.setLayout(borderLayout);
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(new CopyStreamsDialogThirdActionForwarder(this));
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new CopyStreamsDialogSecondActionForwarder(this));
    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    helpButton.addActionListener(new CopyStreamsDialogActionForwarder(this));
    fieldsPanel.setLayout(fieldsLayout);
    sourceDirLabel.setText(Res.bundle.getString(13));
    sourcePatternLabel.setText(Res.bundle.getString(14));
    fileNameLabel.setText(Res.bundle.getString(15));
    destDirLabel.setText(Res.bundle.getString(16));
    browseButton.setText(Res.bundle.getString(17));
    browseButton.addActionListener(
        new CopyStreamsActionListener(this));
    overwriteCheckBox.setText(Res.bundle.getString(18));
    optionsPanel.setLayout(optionsLayout);
    optionsPanel.setBorder(panelBorder);
    caseSensitiveCheckBox.setText(Res.bundle.getString(19));
    ignoreErrorsCheckBox.setText(Res.bundle.getString(20));
    getContentPane().add(rootPanel);
    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);
    rootPanel.add(fieldsPanel, BorderLayout.CENTER);
    rootPanel.add(buttonPanel, BorderLayout.SOUTH);

    // Rows 0 to 7 alternate labels and fields: file, destDir, sourceDir, sourcePattern. The file
    // and destDir labels span both columns.
    fieldsPanel.add(fileNameLabel, new GridBagConstraints(0, 0, 2, 1,
                                                        0.0, 0.0, GridBagConstraints.
                                                        CENTER,
                                                        GridBagConstraints.
                                                        BOTH,
                                                        new Insets(0, 5, 0, 0),
                                                        0, 0));
    // fileNameField and destDirField have weightx 0, but column 0 also holds the source fields
    // with weightx 1.0, and GridBagLayout gives a column the largest weight of its cells, so all
    // fields in column 0 widen together when the dialog grows.
    fieldsPanel.add(fileNameField, new GridBagConstraints(0, 1, 1, 1,
                                                        0.0, 0.0, GridBagConstraints.
                                                        CENTER,
                                                        GridBagConstraints.
                                                        HORIZONTAL,
                                                        new Insets(0, 5, 0, 0),
                                                        0, 0));
    // Like the file label, this label spans both columns; destDirField below uses fill BOTH where
    // the other fields use HORIZONTAL, but with weighty 0 in every cell its row gets no extra
    // height to fill.
    fieldsPanel.add(destDirLabel, new GridBagConstraints(0, 2, 2, 1,
                                                         0.0, 0.0, GridBagConstraints.
                                                         CENTER,
                                                         GridBagConstraints.
                                                         BOTH,
                                                         new Insets(0, 5, 0, 0),
                                                         0, 0));
    fieldsPanel.add(destDirField, new GridBagConstraints(0, 3, 1, 1,
                                                         0.0, 0.0, GridBagConstraints.
                                                         CENTER,
                                                         GridBagConstraints.
                                                         BOTH,
                                                         new Insets(0, 5, 0, 0),
                                                         0, 0));
    // This label and the source pattern label span one column; column 1 is empty on their rows, so
    // they line up the same as the spanning labels.
    fieldsPanel.add(sourceDirLabel, new GridBagConstraints(0, 4, 1, 1,
                                                          0.0, 0.0, GridBagConstraints.
                                                          CENTER,
                                                          GridBagConstraints.
                                                          HORIZONTAL,
                                                          new Insets(0, 5, 0, 0),
                                                          0, 0));
    fieldsPanel.add(sourceDirField, new GridBagConstraints(0, 5, 1, 1,
                                                          1.0, 0.0, GridBagConstraints.
                                                          CENTER,
                                                          GridBagConstraints.
                                                          HORIZONTAL,
                                                          new Insets(0, 5, 0, 0),
                                                          0, 0));
    fieldsPanel.add(sourcePatternLabel, new GridBagConstraints(0, 6, 1, 1,
                                                          0.0, 0.0, GridBagConstraints.
                                                          CENTER,
                                                          GridBagConstraints.
                                                          HORIZONTAL,
                                                          new Insets(0, 5, 0, 0),
                                                          0, 0));
    fieldsPanel.add(sourcePatternField, new GridBagConstraints(0, 7, 1, 1,
                                                          1.0, 0.0, GridBagConstraints.
                                                          CENTER,
                                                          GridBagConstraints.
                                                          HORIZONTAL,
                                                          new Insets(0, 5, 0, 0),
                                                          0, 0));
    // The Browse button sits in column 1 of row 1, beside the file name field, and is the only
    // component placed in that column alone.
    fieldsPanel.add(browseButton, new GridBagConstraints(1, 1, 1, 1,
                                                       0.0, 0.0, GridBagConstraints.
                                                       WEST,
                                                       GridBagConstraints.NONE,
                                                       new Insets(0, 5, 0, 0), 0,
                                                       0));
    // optionsPanel takes row 8 under the fields and holds the three check boxes one per row.
    fieldsPanel.add(optionsPanel, new GridBagConstraints(0, 8, 1, 1,
                                                       0.0, 0.0, GridBagConstraints.
                                                       CENTER,
                                                       GridBagConstraints.
                                                       BOTH,
                                                       new Insets(0, 0, 0, 0), 0,
                                                       0));
    // The check boxes get weight 1.0 and horizontal fill, so they stretch across optionsPanel,
    // with 5-pixel left and right insets keeping them off the titled border.
    optionsPanel.add(overwriteCheckBox, new GridBagConstraints(0, 0, 1, 1,
         1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
         5, 0, 5), 0, 0));
    optionsPanel.add(caseSensitiveCheckBox, new GridBagConstraints(0, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
         5, 0, 5), 0, 0));
    optionsPanel.add(ignoreErrorsCheckBox, new GridBagConstraints(0, 2, 1, 1,
         1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
         new Insets(0, 5, 0, 5), 0, 0));
    this.setDefaultButton(okButton);
  }

  /**
   * Builds every component before buildUi, which only configures and places them; buildUi does not
   * use the store or owner, but onBrowse and onOk need both once the dialog is shown.
   */
  public CopyStreamsDialog(Frame owner, DataStore store) {
    // The true argument makes the dialog modal to the owner frame.
    super(owner, Res.bundle.getString(11), true);
    this.borderLayout = new BorderLayout();
    this.buttonPanel = new ButtonStrip();
    this.okButton = new JButton();
    this.cancelButton = new JButton();
    this.helpButton = new JButton();
    this.fieldsPanel = new JPanel();
    this.fieldsLayout = new GridBagLayout();
    this.sourceDirLabel = new JLabel();
    this.sourceDirField = new JdbTextField();
    this.sourcePatternLabel = new JLabel();
    this.sourcePatternField = new JdbTextField();
    this.fileNameLabel = new JLabel();
    this.fileNameField = new JdbTextField();
    this.destDirLabel = new JLabel();
    this.destDirField = new JdbTextField();
    this.browseButton = new JButton();
    this.optionsPanel = new JPanel();
    this.overwriteCheckBox = new JCheckBox();
    this.optionsLayout = new GridBagLayout();
    this.caseSensitiveCheckBox = new JCheckBox();
    this.ignoreErrorsCheckBox = new JCheckBox();

    this.dataStore = null;
    this.ownerFrame = null;

    this.dataStore = store;
    this.ownerFrame = owner;
    // An exception from buildUi or pack is printed and skips packing, leaving a partly built
    // dialog.
    try {
      buildUi();
      pack();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }

  }
}
