/*
 * Builds a modal about box showing an icon, a title and subtitle, the license state read from
 * JDataStoreInfo and a table of implementation versions from DbVersion. The constructor creates
 * every component, then buildUi sets texts, fills the license text and version table and lays
 * everything out, after which the icon is loaded and the dialog packed. The dialog listens to its
 * own OK button and disposes itself when it is pressed.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

public class AboutDialog extends JDialog implements ActionListener {
  JScrollPane tableScrollPane;
  JTable table;
  JLabel versionsLabel;
  JPanel licensePanel;
  JLabel subtitleLabel;
  JLabel iconLabel;
  JTextArea licenseTextArea;
  JScrollPane licenseScrollPane;
  JLabel licenseHeaderLabel;
  JLabel titleLabel;
  GridBagLayout licensePanelLayout;
  GridBagLayout contentLayout;
  JButton okButton;
  JPanel contentPanel;
  JPanel buttonPanel;
  BorderLayout borderLayout;
  JPanel rootPanel = new JPanel();

  /**
   * buildUi only configures and places components, so it relies on the constructor having created
   * every field first.
   */
  void buildUi() throws Exception {
    rootPanel.setLayout(borderLayout);
    licensePanel.setLayout(licensePanelLayout);
    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(this);
    contentPanel.setLayout(contentLayout);
    titleLabel.setText(Res.bundle.getString(218));
    licenseTextArea.setEditable(false);
    licenseHeaderLabel.setText(Res.bundle.getString(219));
    updateLicenseText();
    // Must run before the table is put into tableScrollPane below, because it replaces the table
    // field with a new JTable; otherwise the empty table made in the constructor would be shown.
    createVersionTable();
    subtitleLabel.setText(Res.bundle.getString(223));
    versionsLabel.setText(Res.bundle.getString(227));
    getContentPane().add(rootPanel);
    rootPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(okButton);
    rootPanel.add(contentPanel, BorderLayout.CENTER);
    // contentPanel is one column: row 0 icon, row 1 licensePanel, row 2 license header, rows 3 to
    // 6 license text, row 7 versions label, rows 8 to 11 version table. Only the icon, license
    // text and table have weight 1.0, so they share extra space when the dialog grows.
    contentPanel.add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
    contentPanel.add(licensePanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(licenseHeaderLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(licenseScrollPane, new GridBagConstraints(0, 3, 1, 4, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    licenseScrollPane.getViewport().add(licenseTextArea, null);
    contentPanel.add(versionsLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    contentPanel.add(tableScrollPane, new GridBagConstraints(0, 8, 1, 4, 1.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
    tableScrollPane.getViewport().add(table);
    // A small preferred size stops the table's rows from setting the packed dialog size; the
    // viewport scrolls instead.
    tableScrollPane.setPreferredSize(new Dimension(100, 100 ));
    licensePanel.add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
    licensePanel.add(subtitleLabel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
  }

  void createVersionTable() {
    // Each inner array of the returned matrix becomes one table row under the two column headers
    // read from the bundle.
    String[][] implementationVersions =
        com.borland.dbtools.common.DbVersion.getImplementationVersions();
    String[] columnNames = new String[] {Res.bundle.getString(225),
      Res.bundle.getString(226)};
    table = new JTable(implementationVersions, columnNames);
   }

  void updateLicenseText() {
    String text = "";
    // When licensed, the text is an optional serial-number part followed by the formatted
    // description, licensed name and company; the serial part is skipped when the serial number is
    // empty. Otherwise only the description is formatted into a different message.
    if (com.borland.datastore.JDataStoreInfo.isLicensed(false)) {
      if (com.borland.datastore.JDataStoreInfo.getSerialNumber().length() > 0)
        text += Res.bundle.format(220, new Object[] {
            com.borland.datastore.JDataStoreInfo.getSerialNumber()});
      String licenseText =
          Res.bundle.format(221, new Object[] {
              com.borland.datastore.JDataStoreInfo.getLicenseDescription(),
              com.borland.datastore.JDataStoreInfo.getLicensedName(),
              com.borland.datastore.JDataStoreInfo.getLicensedCompany()});
      text += licenseText;
    } else
      text =
          Res.bundle.format(222, new Object[] {
          com.borland.datastore.JDataStoreInfo.getLicenseDescription()});
    licenseTextArea.setText(text);

  }

  public void actionPerformed(ActionEvent ae) {
    // The dialog registers itself on okButton in buildUi, so only that button's events close it.
    if (ae.getSource() == okButton)
      dispose();
  }

  public AboutDialog(Frame frame) {
    super(frame, Res.bundle.getString(217), true);
    borderLayout = new BorderLayout();
    buttonPanel = new ButtonStrip();
    contentPanel = new JPanel();
    okButton = new JButton();
    contentLayout = new GridBagLayout();
    licensePanelLayout = new GridBagLayout();
    titleLabel = new JLabel();
    licenseHeaderLabel = new JLabel();
    licenseScrollPane = new JScrollPane();
    licenseTextArea = new JTextArea();
    iconLabel = new JLabel();
    subtitleLabel = new JLabel();
    licensePanel = new JPanel();
    versionsLabel = new JLabel();
    table = new JTable();
    tableScrollPane = new JScrollPane();
    // An exception from building the UI, loading the icon or packing is printed and skips the
    // remaining steps.
    try {
      buildUi();
      // The image path is resolved relative to this class's package on the class path.
      ImageIcon image = new ImageIcon(getClass().getResource("image/about.gif"));
      iconLabel.setIcon(image);
      pack();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
