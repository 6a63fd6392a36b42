package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.TxManager;
import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;
import com.borland.dx.dataset.DataSetException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Modal dialog for a new store's file name, block size and transaction manager choice. Callers
 * check isValidResult() after it closes.
 */
public class NewDataStoreDialog extends DefaultDialog implements ActionListener
{
  BorderLayout contentLayout = new BorderLayout();

  JLabel fileNameLabel = new JLabel();
  JTextField fileNameField = new JTextField();
  JButton browseButton = new JButton();
  JLabel blockSizeLabel = new JLabel();
  JComboBox blockSizeCombo = new JComboBox();

  JPanel txManagerPanel;
  GridBagLayout txManagerLayout;

  JPanel centerPanel = new JPanel();
  JPanel buttonStrip = new ButtonStrip();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JButton helpButton = new JButton();
  BorderLayout centerLayout = new BorderLayout();
  JPanel fieldPanel = new JPanel();
  GridBagLayout fieldPanelLayout = new GridBagLayout();
  Frame owner;

  String fileName = "";
  /**
   * Must equal one of the combo entries "1" to "32" so the constructor can preselect it.
   */
  String blockSizeText = "4";
  TxManager txManager = null; // default is null
  int blockSize = 4;
  boolean confirmed = false;
  JCheckBox txManagerCheckBox;
  JButton editTxManagerButton;

  void onEditTxManager(ActionEvent ae)
  {
    // The properties dialog is opened with the current txManager, which may still be null.
    new TxManagerPropertiesDialog(owner, txManager).show();
  }

  void onTxManagerToggled(ItemEvent ie)
  {
    // Editing is allowed only while the box is checked and a txManager has been supplied.
    editTxManagerButton.setEnabled(txManagerCheckBox.isSelected() && txManager != null);
  }

  // the install txManager checkbox
  public boolean installTxManager()
  {
    // Reads the checkbox directly, so the value is the last state even after the dialog was
    // cancelled.
    return txManagerCheckBox.isSelected();
  }

  // access the txManager
  public TxManager getTxManager()
  {
    return txManager;
  }

  public void setTxManager(TxManager txMan)
  {
    txManager = txMan;
  }

  // access the file name
  public void setFileName(String file)
  {
    fileName = file;
    fileNameField.setText(fileName);
  }

  public String getFileName()
  {
    return fileName;
  }

  // access and set the block size
  public void setBlockSize(int size)
  {
    blockSize = size;
    // The combo is set from blockSizeText here and in the constructor, and
    // validateAndClose overwrites blockSize from the combo.
    blockSizeText = Integer.toString(blockSize);
    blockSizeCombo.setSelectedItem(blockSizeText);
  }

  public int getBlockSize()
  {
    return blockSize;
  }

  // access to determine if the dialog returned a valid filename/blocksize
  public boolean isValidResult()
  {
    return confirmed;
  }

  /**
   * Sets confirmed and disposes only when every check passes. Each failure shows a message and
   * leaves the dialog open.
   */
  void validateAndClose()
  {
    // look for all the correct fields
    fileName = fileNameField.getText();
    if (fileName != null && fileName.length() > 0)
    {
      try
      {
        // get the blocksize value
        blockSize = Integer.valueOf(blockSizeCombo.getSelectedItem().toString()).intValue();

        // make sure the file can be created and that it's not in use
        fileName = new File(fileName).getAbsolutePath();

        // let a dummy connection normalize the file name
        DataStoreConnection tmpDataStore = new DataStore();
        tmpDataStore.setUserName(DataStoreExplorerController.lastUser);
        tmpDataStore.setFileName(fileName);
        // All later checks use the file name as the temporary connection returns it, not the raw
        // field text.
        fileName = tmpDataStore.getFileName();

        // create a file pointer to the possible .jds file
        // if the parent directory to this file is not a valid directory
        // then we should display a message and fail to continue operation
        int idx = fileName.lastIndexOf(File.separatorChar);
        // idx + 1 keeps the trailing separator, e.g. "C:\data\x.jds" checks "C:\data\". A name
        // with no separator skips this check.
        if (idx != -1 && !(new File(fileName.substring(0, idx + 1)).isDirectory()))
        {
          DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
              Res.bundle.getString(154), DSEMessageDialog.WARNING);
          // Returning keeps the dialog open with confirmed still false.
          return;
        }

        // again, we check for invalid characters which would cover
        //  any platform specific invalid file (because the dummy data store
        //  connection has just accepted the file name)
        if (fileName.indexOf('?') != -1 || fileName.indexOf('*') != -1)
        {
          DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
              Res.bundle.getString(155), DSEMessageDialog.WARNING);
          return;
        }

        // ok, they have selected an existing file to be overwritten
        if ((new File(fileName)).exists())
          if (DataStoreExplorerController.displayMessage(Res.bundle.getString(32)
              , Res.bundle.getString(51)
              , DSEMessageDialog.QUESTION) == DSEMessageDialog.NO)
            return;

        // everything is ok!
        confirmed = true;
        // dispose and close!
        dispose();

        // Returning here skips the generic "where to create" message below.
        return;
      }
      catch (DataSetException dse) // the connection didn't accept the desired fileName
      {
        // A rejected file name falls through to the generic message after the trace is printed.
        dse.printStackTrace();
      }
      catch (NumberFormatException nfe) // this was in the block size number encoding
      {
        DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
            Res.bundle.getString(156), DSEMessageDialog.WARNING);
        // Returning here avoids also showing the generic message below.
        return;
      }
    }
    // prompt on where to create file
    DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
        Res.bundle.getString(157), DSEMessageDialog.WARNING);
  }

  void browseForFile()
  {
    // disable the browse button while this runs
    browseButton.setEnabled(false);

    JFileChooser fileChooser = new JFileChooser();

    // The chooser starts in the folder of the last opened file, when one is known.
    if (DataStoreExplorerController.lastOpened != null && DataStoreExplorerController.lastOpened.length() > 0)
    {
      File dbAsFile = new File(DataStoreExplorerController.lastOpened);
      if (dbAsFile.getParent() != null)
        fileChooser.setCurrentDirectory(new File(dbAsFile.getParent()));
    }

    // Only files can be chosen, even though the filter lists directories for navigation.
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

    JdsAndDirectoriesFileFilter filter = new JdsAndDirectoriesFileFilter();

    fileChooser.addChoosableFileFilter(filter);
    fileChooser.setFileFilter(filter);

    if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      // set the file field to whatever the user selected.
      fileNameField.setText(fileChooser.getSelectedFile().toString());

      // Saved in the shared controller field, even if this dialog is later cancelled, so the next
      // chooser starts in the same folder.
      DataStoreExplorerController.lastOpened = fileChooser.getSelectedFile().toString();
    }

    // reenable the button regardless of cancel/ok once the filechooser dialog is dismissed
    browseButton.setEnabled(true);
  }

  void showHelp()
  {
    Help.invoke(this, 12);
  }

  void cancel()
  {
    // signify cancellation
    confirmed = false;
    // dispose and close
    dispose();
  }

  protected void processWindowEvent(WindowEvent e)
  {
    // Closing the window counts as a cancel, so confirmed ends up false.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      cancel();
    super.processWindowEvent(e);
  }

  /**
   * The txManager checkbox and edit button use their own forwarders and never reach this method.
   */
  public void actionPerformed(ActionEvent ae)
  {
    // get the button that was pushed
    Object ob = ae.getSource();

    if (ob == browseButton)
    {
      // present the user with a dialog for finding a file/dir
      browseForFile();
    }
    else if (ob == okButton)
    {
      // parse out the text in the field
      // ensure that the filename is supplied
      // and make the proper data is valid
      // if all are issues are resolved pass the filename
      // that was entered out to confirmed fileName
      validateAndClose();
    }
    else if (ob == cancelButton)
    {
      // signify cancellation
      // close the dialog
      cancel();
    }
    else if (ob == helpButton)
    {
      // use the help dialog to show help
      showHelp();
    }
  }

  void initComponents() throws Exception
  {
    // The border is created here because txManagerPanel receives it later in this method.
    border = new TitledBorder("");

    getContentPane().setLayout(contentLayout);
    fieldPanel.setLayout(fieldPanelLayout);

    fileNameLabel.setText(Res.bundle.getString(149));
    browseButton.setText(Res.bundle.getString(17));

    browseButton.addActionListener(this);

    blockSizeLabel.setText(Res.bundle.getString(150));

    // Fills the combo with "1" to "32", which must include the default blockSizeText "4".
    for (int blocksizeI = 1; blocksizeI < 33; ++blocksizeI)
      blockSizeCombo.addItem("" + blocksizeI);

    centerPanel.setLayout(centerLayout);
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(this);

    cancelButton.setText(Res.bundle.getString(2));

    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));

    txManagerCheckBox.setText(Res.bundle.getString(151));
    txManagerCheckBox.setActionCommand("txManagerCheckBox");
    txManagerCheckBox.addItemListener(new NewDataStoreDialogItemForwarder(this));

    editTxManagerButton.setText(Res.bundle.getString(152));
    editTxManagerButton.setActionCommand("editTxManagerButton");
    editTxManagerButton.addActionListener(new NewDataStoreDialogActionForwarder(this));

    cancelButton.addActionListener(this);
    helpButton.addActionListener(this);

    txManagerPanel.setLayout(txManagerLayout);
    txManagerPanel.setBorder(border);
    border.setTitle(Res.bundle.getString(153));
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(fieldPanel, BorderLayout.CENTER);
    fieldPanel.add(fileNameLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                         , GridBagConstraints.WEST
                                                         , GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    fieldPanel.add(fileNameField, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
                                                         , GridBagConstraints.WEST
                                                         , GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    fieldPanel.add(browseButton, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0
                                                        , GridBagConstraints.CENTER
                                                        , GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
    fieldPanel.add(blockSizeLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                          , GridBagConstraints.WEST
                                                          , GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
    fieldPanel.add(blockSizeCombo, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                                                          , GridBagConstraints.WEST
                                                          , GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    fieldPanel.add(txManagerPanel, new GridBagConstraints(0, 4, 1, 2, 0.0, 0.0
                                                          , GridBagConstraints.WEST
                                                          , GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));

    txManagerPanel.add(txManagerCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                                                                 , GridBagConstraints.CENTER
                                                                 , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    txManagerPanel.add(editTxManagerButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
                                                                   , GridBagConstraints.CENTER
                                                                   , GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    centerPanel.add(buttonStrip, BorderLayout.SOUTH);
    buttonStrip.add(okButton, null);
    buttonStrip.add(cancelButton, null);
    buttonStrip.add(helpButton, null);

    // make ok the default button for this dialog
    // the ok button is pounded whenever <enter> is pressed
    setDefaultButton(okButton);
  }

  TitledBorder border;

  /**
   * Initialize the NewDataStoreDialog
   */
  public NewDataStoreDialog(Frame owner, String caption)
  {
    super(owner, caption, true);

    // These four must exist before initComponents runs, because it configures and lays them out.
    txManagerCheckBox = new JCheckBox();
    editTxManagerButton = new JButton();
    txManagerPanel = new JPanel();
    txManagerLayout = new GridBagLayout();

    this.owner = owner;

    // Without this, processWindowEvent would not receive WINDOW_CLOSING and closing the window
    // would not cancel.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    try
    {
      initComponents();
      blockSizeCombo.setSelectedItem(blockSizeText);
      // The box starts checked and the edit button enabled, bypassing the txManager null check in
      // onTxManagerToggled.
      txManagerCheckBox.setSelected(true);
      editTxManagerButton.setEnabled(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
