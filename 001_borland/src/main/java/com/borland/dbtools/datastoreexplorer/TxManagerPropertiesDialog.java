/*
 * Modal-style dialog that edits the settings of one TxManager in place. The constructor stores the
 * manager and builds the UI, and the last step of that build copies the manager's current values
 * into the fields. OK runs validateAndSave, which checks the fields in a fixed order and stops at
 * the first bad one, showing a warning and focusing that field. Only when every check passes are
 * all values written to the manager; accepted is then set and the dialog closes. After the dialog
 * returns, callers read isOK to learn whether anything was applied.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.TxManager;
import com.borland.dbswing.JdbTextField;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;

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
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class TxManagerPropertiesDialog extends DefaultDialog {
  /**
   * Stays false unless OK passed validation and saving. Cancel or any other close leaves it false.
   */
  boolean accepted = false;
  Frame parent = null;
  /**
   * Must be set before buildUi, because loadValues reads it there.
   */
  TxManager txManager = null;
  JCheckBox softCommitBox = new JCheckBox();
  GridBagLayout gridBagLayout = new GridBagLayout();
  TitledBorder border;
  JCheckBox recordStatusBox = new JCheckBox();
  /**
   * The three numeric fields are read back through parseField and checked in validateAndSave.
   */
  JdbTextField checkFrequencyField = new
      JdbTextField(new NumericDocument(), "", 0);
  JLabel checkFrequencyLabel = new JLabel();
  JdbTextField maxLogSizeField = new JdbTextField(new NumericDocument(),
      "", 0);
  JLabel maxLogSizeLabel = new JLabel();
  JdbTextField maxOpenLogsField = new JdbTextField(new
      NumericDocument(), "", 0);
  JLabel maxOpenLogsLabel = new JLabel();
  JButton browseBLogButton = new JButton();
  JButton browseALogButton = new JButton();
  JdbTextField bLogDirField = new JdbTextField();
  JLabel bLogDirLabel = new JLabel();
  JdbTextField aLogDirField = new JdbTextField();
  JLabel aLogDirLabel = new JLabel();
  GridBagLayout panelLayout = new GridBagLayout();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JButton helpButton = new JButton();
  JPanel centerPanel = new JPanel();
  JPanel buttonPanel = new ButtonStrip();
  BorderLayout borderLayout = new BorderLayout();

  JPanel mainPanel = new JPanel();

  /**
   * Opens a chooser limited to directories. It starts in the field's current directory only if the
   * text names an existing directory. The field changes only when the user approves a choice.
   */
  void browseDirectory(JTextField tfield) {
    JFileChooser chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    File f = new File(tfield.getText());
    if (f.isDirectory() && f.exists())
      chooser.setCurrentDirectory(f);
    int result = chooser.showOpenDialog(this);
    if (result == JFileChooser.APPROVE_OPTION)
      tfield.setText(chooser.getSelectedFile().getPath());
  }

  void browseBLogDir(ActionEvent e) {
    browseDirectory(bLogDirField);
  }

  void browseALogDir(ActionEvent e) {
    browseDirectory(aLogDirField);
  }

  void showHelp(ActionEvent e) {
    Help.invoke(this, 13);
  }

  void cancel(ActionEvent e) {
    dispose();
  }

  void okPressed(ActionEvent e) {
    if (validateAndSave()) {
      accepted = true;
      dispose();
    }
  }

  /**
   * Empty text counts as valid and means no directory; validateAndSave stores it as null.
   * Non-empty text that is not an existing directory shows a warning and returns false.
   */
  boolean validateDirectory(JTextField tfield) {
    String directory = tfield.getText();
    boolean valid = true;
    if (directory != null && directory.length() > 0) {
      File f = new File(directory);
      if (!f.isDirectory() || !f.exists()) {
        DataStoreExplorerController.displayMessage(
            Res.bundle.getString(21),
            Res.bundle.getString(198),
            JOptionPane.WARNING_MESSAGE);
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Warns with a message that includes min and returns false when value is below it.
   */
  boolean checkMinimum(int value, int min, int errMsgId) {
    boolean valid = true;
    if (value < min) {
      DataStoreExplorerController.displayMessage(
          Res.bundle.getString(21),
          Res.bundle.format(errMsgId, new Integer(min)),
          JOptionPane.WARNING_MESSAGE);
      valid = false;
    }
    return valid;
  }

  /**
   * Both bounds are inclusive. For example, with 2..16, a value of 16 passes and 17 fails.
   */
  boolean checkRange(int value, int min, int max, int errMsgId) {
    boolean valid = true;
    if (value > max || value < min) {
      DataStoreExplorerController.displayMessage(
          Res.bundle.getString(21),
          Res.bundle.format(errMsgId, new Integer(min), new Integer(max)),
          JOptionPane.WARNING_MESSAGE);
      valid = false;
    }
    return valid;
  }

  /**
   * Text that is empty or does not fit in an int gives a value below every minimum, so the range
   * check rejects it.
   */
  private static int parseField(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return Integer.MIN_VALUE;
    }
  }

  /**
   * Checks run in this order: log size, check frequency, open logs, A directory, then B directory.
   * Nothing after the first failure is checked. Example: a log size of "500000" is below 1048576,
   * so message 195 appears, that field gets focus, false is returned and the manager is left
   * untouched.
   */
  boolean validateAndSave() {
    boolean valid = false;
    String value;
    int maxLogSize = 0, checkFrequency = 0, maxOpenLogs = 0;

    value = maxLogSizeField.getText();
    maxLogSize = parseField(value);
    // The minimum log size is 1024*1024 = 1048576, with no upper limit beyond int.
    if (checkMinimum(maxLogSize, 1024 * 1024, 195)) {
      value = checkFrequencyField.getText();
      checkFrequency = parseField(value);
      // An upper bound of Integer.MAX_VALUE makes this in effect a minimum of 8192.
      if (checkRange(checkFrequency, 8192, Integer.MAX_VALUE,
                     196)) {
        value = maxOpenLogsField.getText();
        maxOpenLogs = parseField(value);
        // The number of open logs must be from 2 to 16.
        if (checkRange(maxOpenLogs, 2, 16, 197)) {
          // Each else belongs to the nearest if, so focus goes to whichever directory field
          // failed; the A directory is checked first.
          if (validateDirectory(aLogDirField))
            if (validateDirectory(bLogDirField))
              valid = true;
            else
              bLogDirField.requestFocus();
          else
            aLogDirField.requestFocus();
        } else
          maxOpenLogsField.requestFocus();
      } else
        checkFrequencyField.requestFocus();
    } else
      maxLogSizeField.requestFocus();

    //If values are valid, set the txManager properties
    if (valid) {
      // Setters run one after another. If one throws, the ones before it keep their new values, a
      // warning is shown, and false keeps the dialog open.
      try {
        value = aLogDirField.getText();
        // Empty text is passed as null, so the manager gets no directory instead of an empty path.
        if (value.length() == 0)
          value = null;
        txManager.setALogDir(value);
        value = bLogDirField.getText();
        if (value.length() == 0)
          value = null;
        txManager.setBLogDir(value);
        txManager.setCheckFrequency(checkFrequency);
        txManager.setMaxOpenLogs(maxOpenLogs);
        txManager.setMaxLogSize(maxLogSize);
        txManager.setRecordStatus(recordStatusBox.isSelected());
        txManager.setSoftCommit(softCommitBox.isSelected());
      } catch (Exception e) {
        DataStoreExplorerController.displayMessage(
            Res.bundle.getString(21),
            e.toString(),
            JOptionPane.WARNING_MESSAGE);
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Reverse of the save step. A null directory from the manager shows as an empty field, since
   * Swing treats setText(null) as clearing the text.
   */
  void loadValues() {
    aLogDirField.setText(txManager.getALogDir());
    bLogDirField.setText(txManager.getBLogDir());
    maxLogSizeField.setText(String.valueOf(txManager.getMaxLogSize()));
    checkFrequencyField.setText(String.valueOf(txManager.getCheckFrequency()));
    maxOpenLogsField.setText(String.valueOf(txManager.getMaxOpenLogs()));
    recordStatusBox.setSelected(txManager.isRecordStatus());
    softCommitBox.setSelected(txManager.isSoftCommit());
  }

  /**
   * Sets texts and listeners, then places the components on a grid. Column 0 holds the numeric
   * fields under their labels, and columns 3 to 5 hold the directory fields, their browse buttons
   * and the check boxes.
   */
  void buildUi() throws Exception {

    // Turns off the popup menu on all five text fields.
    aLogDirField.setEnablePopupMenu(false);
    bLogDirField.setEnablePopupMenu(false);
    maxOpenLogsField.setEnablePopupMenu(false);
    maxLogSizeField.setEnablePopupMenu(false);
    checkFrequencyField.setEnablePopupMenu(false);

    mainPanel.setLayout(borderLayout);
    centerPanel.setLayout(panelLayout);

    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    // Each button's action is wired through a separate listener object that holds a reference to
    // this dialog.
    helpButton.addActionListener(new
        TxManagerPropertiesThirdActionForwarder(this));

    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new
        TxManagerPropertiesSecondActionForwarder(this));

    okButton.setText(Res.bundle.getString(1));

    aLogDirLabel.setText(Res.bundle.getString(188));
    bLogDirLabel.setText(Res.bundle.getString(189));
    browseALogButton.setText(Res.bundle.getString(17));
    browseALogButton.addActionListener(new
        TxManagerPropertiesActionForwarder(this));
    browseBLogButton.setText(Res.bundle.getString(17));
    maxOpenLogsLabel.setText(Res.bundle.getString(190));
    maxLogSizeLabel.setText(Res.bundle.getString(191));
    checkFrequencyLabel.setText(Res.bundle.getString(192));
    softCommitBox.setText(Res.bundle.getString(193));
    recordStatusBox.setText(Res.bundle.getString(194));

    browseBLogButton.addActionListener(new
                                       TxManagerPropertiesSecondListener(this));
    okButton.addActionListener(new
                               TxManagerPropertiesFirstListener(this));
    //End Resource Initialization For Localization

    getContentPane().add(mainPanel);

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(helpButton);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    mainPanel.add(centerPanel, BorderLayout.CENTER);

    centerPanel.add(aLogDirLabel, new GridBagConstraints(3, 0, 3, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));
    centerPanel.add(aLogDirField, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 0), 0, 0));
    centerPanel.add(browseALogButton, new GridBagConstraints(4, 1, 2, 1, 0.0,
        0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(bLogDirLabel, new GridBagConstraints(3, 2, 3, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));
    centerPanel.add(bLogDirField, new GridBagConstraints(3, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 0), 0, 0));
    centerPanel.add(browseBLogButton, new GridBagConstraints(4, 3, 1, 1, 0.0,
        0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(softCommitBox, new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 0), 0, 0));
    centerPanel.add(recordStatusBox, new GridBagConstraints(3, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.BOTH,
        new Insets(0, 5, 0, 0), 0, 0));

    // Validation fields

    centerPanel.add(maxOpenLogsLabel, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(maxOpenLogsField, new GridBagConstraints(0, 1, 1, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(maxLogSizeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0,
        0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(maxLogSizeField, new GridBagConstraints(0, 3, 1, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(checkFrequencyLabel, new GridBagConstraints(0, 4, 1, 1, 0.0,
        0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE,
        new Insets(0, 5, 0, 5), 0, 0));
    centerPanel.add(checkFrequencyField, new GridBagConstraints(0, 5, 1, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL,
        new Insets(0, 5, 0, 5), 0, 0));

    setDefaultButton(okButton);
    // Runs last, so every field already exists when values are loaded into it.
    loadValues();
  }

  /**
   * True only after OK led to a full validation and save.
   */
  public boolean isOK() {
    return accepted;
  }

  /**
   * Any exception from building the UI is printed and swallowed, so the dialog is still
   * constructed.
   */
  public TxManagerPropertiesDialog(Frame parent, TxManager txMg) {
    super(parent, Res.bundle.getString(187), true);
    try {

      txManager = txMg;
      this.parent = parent;
      buildUi();
      pack();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
