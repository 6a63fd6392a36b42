/*
 * Modal dialog that builds a JDBC URL for a local or a remote DataStore database. Each constructor
 * stores its parent and calls initUrl, which saves the starting URL and then runs initComponents.
 * initComponents lays out the controls and uses that URL to pick the initial radio button and fill
 * the matching text field. The radio handlers switch which URL field is editable, Browse fills the
 * local field from a chosen file, and OK sets confirmed before disposing. Callers check isOk and
 * then read getUrl, which returns the text of the field whose radio is selected.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.common.Help;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

class DataStoreUrlDialog2
    extends JDialog
{

  /**
   * Each constructor sets only the field that matches its parent type, and onBrowse uses the one
   * that is set as the file chooser's parent.
   */
  Frame parentFrame;
  Dialog parentDialog;

  /**
   * Becomes true only in onOk, so cancelling or closing the window leaves it false for isOk.
   */
  boolean confirmed;
  /**
   * Holds the starting URL until getUrl replaces it with the text of the selected field.
   */
  String url;

  /***************************************************************************
   *                                Components                               *
   ***************************************************************************/

  JPanel contentPanel = new JPanel();
  GridBagLayout mainLayout = new GridBagLayout();
  JPanel buttonPanel = new JPanel();
  JButton cancelButton = new JButton();
  JButton okButton = new JButton();
  GridBagLayout buttonLayout = new GridBagLayout();
  JButton helpButton = new JButton();
  JPanel serverPanel = new JPanel();
  JRadioButton remoteRadio = new JRadioButton();
  GridBagLayout serverLayout = new GridBagLayout();
  JRadioButton localRadio = new JRadioButton();
  JTextField localUrlField = new JTextField();
  JButton browseButton = new JButton();
  JTextField remoteUrlField = new JTextField();
  TitledBorder serverBorder;

  /***************************************************************************
   *                           Event Handlers                                *
   ***************************************************************************/

  void setUrlFieldsEnabled(boolean enable)
  {
    // true makes the local field and Browse editable and the remote field read-only, and false
    // does the reverse, so only one URL can be edited at a time.
    localUrlField.setEnabled(enable);
    browseButton.setEnabled(enable);
    remoteUrlField.setEnabled(!enable);
  }

  void onRemoteSelected(ActionEvent e)
  {
    setUrlFieldsEnabled(false);
  }

  void onLocalSelected(ActionEvent e)
  {
    setUrlFieldsEnabled(true);
  }

  void onBrowse(ActionEvent e)
  {
    JFileChooser fc = new JFileChooser();
    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    com.borland.dbtools.datastoreexplorer.JdsAndDirectoriesFileFilter filter =
        new com.borland.dbtools.datastoreexplorer.JdsAndDirectoriesFileFilter();
    fc.addChoosableFileFilter(filter);
    fc.setFileFilter(filter);

    // The chooser is parented to the owning dialog when there is one, otherwise to the frame,
    // matching whichever constructor ran.
    int returnVal = parentDialog != null? fc.showOpenDialog(parentDialog): fc.showOpenDialog(parentFrame);

    // Only an approved choice changes the field; cancelling the chooser leaves the current text as
    // it was.
    if (returnVal == JFileChooser.APPROVE_OPTION)
    {
      String filename = fc.getSelectedFile().toString();
      if (filename != null && filename.length() > 0)
      {
        // Prefixes the chosen path with the local DataStore scheme, e.g. choosing /data/sales.jds
        // gives jdbc:borland:dslocal:/data/sales.jds.
        localUrlField.setText("jdbc:borland:dslocal:"+filename);
      }
    }
  }

  void onHelp(ActionEvent e)
  {
    // Opens help for this dialog through the shared Help helper.
    Help.invoke(this, 8);
  }

  void onCancel(ActionEvent e)
  {
    // Closes without setting confirmed, so isOk stays false.
    dispose();
  }

  void onOk(ActionEvent e)
  {
    // confirmed is set before dispose so that isOk is already true when the modal show call
    // returns.
    confirmed = true;
    dispose();
  }

  /***************************************************************************
   *                           Initialization                                *
   ***************************************************************************/

  void initComponents () throws Exception {

    // The group keeps only one of the two radios selected at a time.
    ButtonGroup localOrRemoteGroup = new ButtonGroup();
    localOrRemoteGroup.add(localRadio);
    localOrRemoteGroup.add(remoteRadio);

    // Texts come from ResTable by index, e.g. 1 is this panel's title; entries 4 and 7 are
    // one-letter strings whose first character becomes a mnemonic.
    serverBorder = new TitledBorder(Res.bundle.getString(1));
    serverPanel.setBorder(serverBorder);

    contentPanel.setLayout(mainLayout);
    buttonPanel.setLayout(buttonLayout);
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new DataStoreUrlDialogCancelListener(this));
    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    serverPanel.setLayout(serverLayout);
    remoteRadio.setText(Res.bundle.getString(5));
    remoteRadio.addActionListener(new DataStoreUrlDialogRemoteListener(this));
    browseButton.setText(Res.bundle.getString(6));
    browseButton.setMnemonic(Res.bundle.getString(7).charAt(0));
    browseButton.addActionListener(new DataStoreUrlDialogBrowseListener(this));
    localRadio.setText(Res.bundle.getString(8));
    localRadio.addActionListener(new DataStoreUrlDialogLocalListener(this));
    helpButton.addActionListener(new DataStoreUrlDialogHelpListener(this));
    okButton.setText(Res.bundle.getString(9));
    okButton.addActionListener(new DataStoreUrlDialogOkListener(this));

    // contentPanel puts the server panel across both columns of row 0 and the button row at the
    // east of row 1.
    getContentPane().add(contentPanel);
    contentPanel.add(
        buttonPanel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5,0,5,0), 0, 0));
    buttonPanel.add(
        okButton,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    buttonPanel.add(
        cancelButton,
        new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    buttonPanel.add(
        helpButton,
        new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    contentPanel.add(
        serverPanel,
        new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    // serverPanel stacks, from row 0 to row 3, the local radio, the local field with Browse beside
    // it, the remote radio, then the remote field.
    serverPanel.add(
        remoteRadio,
        new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0
                               ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
    serverPanel.add(
        localRadio,
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5,5,0,5), 0, 0));
    serverPanel.add(
        localUrlField,
        new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                               ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));
    serverPanel.add(
        browseButton,
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0
                               ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    serverPanel.add(
        remoteUrlField,
        new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                               ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,0), 0, 0));

    // A URL containing dslocal anywhere counts as local, e.g. jdbc:borland:dslocal:a.jds; anything
    // else goes to the remote field, and the other field gets a template to edit. url must be
    // non-null here because indexOf is called on it.
    boolean local = false;
    if (url.indexOf("dslocal") != -1)
    {
      local = true;
      localUrlField.setText(url);
      remoteUrlField.setText("jdbc:borland:dsremote://serverUrl/directoryAndFilename.jds");
    }
    else {
      localUrlField.setText("jdbc:borland:dslocal:directoryAndFilename.jds");
      remoteUrlField.setText(url);
    }

    // setSelected fires no action events, so the field enabling is applied directly to match the
    // chosen radio.
    localRadio.setSelected(local);
    remoteRadio.setSelected(!local);
    setUrlFieldsEnabled(local);
  }

  public String getUrl() {
    // Reads the field of the selected radio and caches it in url; it returns a value whether or
    // not OK was pressed, so callers check isOk first.
    if (remoteRadio.isSelected())
      url = remoteUrlField.getText();
    else
      url = localUrlField.getText();
    return url;
  }

  public boolean isOk() {
    return confirmed;
  }

  void initUrl(String initUrl) {
    // url has to be set before initComponents, which reads it to choose the initial mode.
    url = initUrl;

    try {
      initComponents();
      this.pack();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public DataStoreUrlDialog2(Frame parent, String initUrl) {

    // Modal, titled from ResTable entry 0; confirmed is reset before initUrl builds the contents.
    super(parent, Res.bundle.getString(0), true);
    parentFrame = parent;
    confirmed = false;
    initUrl(initUrl);
  }

  public DataStoreUrlDialog2(Dialog parent, String initUrl) {

    super(parent, Res.bundle.getString(0), true);
    parentDialog = parent;
    confirmed = false;
    initUrl(initUrl);
  }
}
