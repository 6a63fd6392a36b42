/*
 * Modal dialog for viewing and editing the license keys held by an InfoStore, along with the
 * store's file location and the licensee's name and company. Adding a key asks the store for a Key
 * built from a typed serial number and key, makes the user accept that product's terms through
 * confirm, and may evict other keys of the same product. Edits stay in the store's memory and set
 * changed until OK writes the file or Cancel re-reads it. All five buttons route through one
 * DialogActionListener, which reaches them through the static accessors.
 */
package com.borland.dbtools.common;

import com.borland.datastore.JDataStoreInfo;
import com.borland.datastore.info.Info;
import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.InfoDescriberRegistry;
import com.borland.datastore.info.InfoStore;
import com.borland.datastore.info.Key;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableColumnModel;

public class InfoDialog extends DefaultDialog implements DocumentListener
{
  /**
   * Set by uiSetup on its first call; later calls return at once, and uiSetup does nothing else.
   */
  private static boolean uiInitialized = false;


  public static void uiSetup()
  {
    if (uiInitialized) return;
    uiInitialized = true;
  }

  // Shows the license terms; returns true if the user accepted them.
  private boolean showLicenseTerms(String terms)
  {
    NonFocusTextArea termsArea = new NonFocusTextArea(terms);
    termsArea.setLineWrap(true);
    JComponent termsScrollPane = new JScrollPane(termsArea);
    final JCheckBox acceptBox = new JCheckBox(Res.bundle.getString(Res.I_AGREE));
    // Handed to the modal dialog; it passes only while acceptBox is ticked.
    DialogValidator validator = new CheckBoxValidator(acceptBox);
    // Width is clamped to 400..600 pixels and height fixed at 100: a preferred width of 900
    // becomes 600, one of 250 becomes 400.
    Dimension termsSize = termsArea.getPreferredSize();
    if (termsSize.width < 400) termsSize.width = 400;
    if (termsSize.width > 600) termsSize.width = 600;
    termsSize.height = 100;
    termsArea.setEditable(false);
    termsScrollPane.setPreferredSize(termsSize);
    final JPanel termsPanel = new JPanel(new GridBagLayout());
    termsPanel.add(termsScrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
    termsPanel.add(acceptBox, new GridBagConstraints(0, 1, 2, 1, 1.0, 0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    InfoDialog.uiSetup();
    if (!DefaultDialog.showModalDialog(this, Res.bundle.getString(Res.LICENSE_TERMS), termsPanel, validator))
    {
      return false;
    }
    return true;
  }

  private JPanel filePanel = new JPanel();
  private JLabel fileCaptionLabel = new JLabel(Res.bundle.getString(Res.LOCATION));
  private JLabel fileLabel = new JLabel();
  private JButton changeFileButton = new JButton(Res.bundle.getString(Res.CHANGE_FILE));

  private KeyTableModel tableModel;
  private JTable keyTable;
  private JButton addButton = new JButton(Res.bundle.getString(Res.ADD));
  private JButton removeButton = new JButton(Res.bundle.getString(Res.REMOVE));
  private JButton okButton = new JButton(Res.bundle.getString(Res.OK));
  private JButton cancelButton = new JButton(Res.bundle.getString(Res.CANCEL));

  private JTextField nameField;
  private JTextField companyField = new JTextField();

  private InfoStore store;

  static JButton getAddButton(InfoDialog dialog)
  {
    return dialog.addButton;
  }

  static JButton getRemoveButton(InfoDialog dialog)
  {
    return dialog.removeButton;
  }

  static JButton getOkButton(InfoDialog dialog)
  {
    return dialog.okButton;
  }

  static JButton getCancelButton(InfoDialog dialog)
  {
    return dialog.cancelButton;
  }

  static JButton getChangeFileButton(InfoDialog dialog)
  {
    return dialog.changeFileButton;
  }


  /**
   * Value name stored on a key's Info once its terms are accepted, so confirm asks only once per
   * key.
   */
  private static final String ACCEPTED_LICENSE_KEY = "AcceptedLicense";

  /**
   * Returns true at once for a key already marked as accepted. Otherwise it needs an InfoDescriber
   * registered for the key's product id, and without one it shows a message and returns false. k
   * must also be an Info, because it is cast to read and write the marker. On acceptance the
   * marker is set to Yes.
   */
  public boolean confirm(Key k)
  {
    if (((Info)k).getValue(ACCEPTED_LICENSE_KEY) != null)
      return true;

    InfoDescriber describer = InfoDescriberRegistry.getInfoDescriber(k.getProductId());
    if (describer == null)
    {
      InfoDialog.uiSetup();
      JOptionPane.showMessageDialog(null, Res.bundle.getString(Res.NOT_PRODUCT_KEY));
      return false;
    }

    if (showLicenseTerms(describer.getTerms(k)))
    {
      ((Info)k).setValue(ACCEPTED_LICENSE_KEY, "Yes");
      return true;
    }
    return false;
  }

  public void addLicense()
  {
    JPanel entryPanel = new JPanel();
    final JLabel snLabel = new JLabel(Res.bundle.getString(Res.SNUM));
    final JLabel keyLabel = new JLabel(Res.bundle.getString(Res.KEY));
    final JTextField snField = new JTextField(16);
    final JTextField keyField = new JTextField(7);
    entryPanel.setLayout(new GridBagLayout());
    entryPanel.add(snLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    entryPanel.add(snField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    entryPanel.add(keyLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    entryPanel.add(keyField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    if (DefaultDialog.showModalDialog(this, Res.bundle.getString(Res.ENTER_LICENSE_INFO), entryPanel))
    {
      // A null Key means the store rejected this serial number and key pair, so nothing is added.
      Key k = store.getKey(snField.getText(), keyField.getText());

      if (k == null)
      {
        JOptionPane.showMessageDialog(this, Res.bundle.getString(Res.NOT_VALID_LICENSE));
        return;
      }

      // Declining the terms removes the entry stored under the typed serial number before
      // returning.
      if (!confirm(k))
      {
        store.removeKey(snField.getText());
        return;
      }

      InfoDescriber describer = InfoDescriberRegistry.getInfoDescriber(k.getProductId());
      // If the product allows only one key, every other stored key with the same product id is
      // removed, and the identity check keeps the new one: with stored A and new B for one
      // product, only B stays. Without a describer, nothing is evicted.
      if (describer != null && !describer.getAllowsMultipleKeys())
      {
        Key[] keys = store.getKeys();
        for (int i = 0; i < keys.length; i++)
          if (keys[i] != k && keys[i].getProductId() == k.getProductId())
            store.removeKey(keys[i].getKey());
      }

      // Marking the dialog dirty makes a later file switch ask whether to save.
      tableModel.setKeys(store.getKeys());
      changed = true;
    }
  }

  public void removeLicense()
  {
    // Serial numbers come from column 0 of the model, which is rebuilt only after the loop, so
    // each selected index still points at its original row. With nothing selected no key is
    // removed, yet changed is still set.
    int[] rowIndexes = keyTable.getSelectedRows();
    for (int i = rowIndexes.length - 1; i >= 0; i--)
    {
      String key = (String)keyTable.getModel().getValueAt(rowIndexes[i], 0);
      store.removeKey(key);
    }
    tableModel.setKeys(store.getKeys());
    changed = true;
  }

  public void changeLicenseFile()
  {
    // The chooser opens in the current file's directory; choosing that same directory changes
    // nothing.
    File old = new File(store.getFile().getParent());
    JFileChooser chooser = new JFileChooser(old);
    chooser.setDialogTitle(Res.bundle.getString(Res.SELECT_LICENSE_FILE));
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      File oldFile = null;
      File newFile = chooser.getSelectedFile();
      if (newFile.equals(old)) return;

      // A directory is refused only when it has no license file and is not writable, since none
      // could be created there; an existing file is accepted even in a read-only directory.
      if (!new File(newFile, JDataStoreInfo.licenseFileName).exists() && !newFile.canWrite())
      {
        JOptionPane.showMessageDialog(this, Res.bundle.getString(Res.CANNOT_CREATE_LICENSE),
          Res.bundle.getString(Res.ALERT), JOptionPane.INFORMATION_MESSAGE);
      }
      else
      {
        boolean commit = true;

        // With pending edits, Cancel aborts the switch, Yes saves first (a failed save keeps the
        // current file), and No discards the edits.
        if (changed)
        {
          int option = JOptionPane.showConfirmDialog(this, Res.bundle.getString(Res.CHANGES_PENDING),
            Res.bundle.getString(Res.ALERT), JOptionPane.YES_NO_CANCEL_OPTION);
          if (option == JOptionPane.CANCEL_OPTION)
            return;

          if (option == JOptionPane.YES_OPTION)
            commit = saveChanges();
        }

        if (commit)
        {
          oldFile = store.getFile();
          store.setFile(new File(newFile, JDataStoreInfo.licenseFileName));

          try
          {
            try
            {
              // Read the new license file or die trying
              store.clear();
              store.read();
            }
            catch (FileNotFoundException ex)
            {
              // It's okay if a new license file is created on save()
            }

            // A missing file leaves the store empty until the next write creates it; any other
            // failure jumps to the catch below.
            refreshFields();

            // Cleared after refreshFields, whose setText calls fire document events; the store now
            // matches the file.
            changed = false;
          }
          catch (Exception ex)
          {
            // The exception text fills the bundle's {0} placeholder; then the old file is restored
            // and re-read, and any failure in that fallback is ignored.
            JOptionPane.showMessageDialog(this, Res.bundle.format(Res.CANNOT_OPEN_LICENSE, ex.toString()),
              Res.bundle.getString(Res.ALERT), JOptionPane.INFORMATION_MESSAGE);

            try
            {
              store.setFile(oldFile);
              store.clear();
              store.read();
              refreshFields();
            }
            catch(Exception ex2)
            {
            }
          }
        }
      }
    }
  }

  /**
   * Reloads the file to discard in-memory edits; a missing file empties the store, and other read
   * errors are shown, but the dialog hides either way.
   */
  public void revertChangesAndClose()
  {
    try
    {
      store.read();
    }
    catch (FileNotFoundException ex)
    {
      store.clear();
    }
    catch (IOException ex)
    {
      JOptionPane.showMessageDialog(this, ex.toString());
    }
    setVisible(false);
  }

  /**
   * Stays open after a name or write error; after a successful save it hides and calls the static
   * init(), ignoring its IOException.
   */
  public void saveChangesAndClose()
  {
    if (saveChanges())
    {
      setVisible(false);
      try
      {
        JDataStoreInfo.init();
      }
      catch (IOException ex) { }
    }
  }

  /**
   * Save the nameField and companyField values and call write() on the store.
   */
  public boolean saveChanges()
  {
    boolean error = false;
    // Name and company are checked and stored only when nameField sits in a container; otherwise
    // only the write happens.
    if (nameField.getParent() != null)
    {
      String name = nameField.getText();
      // Counts characters that can start a Java identifier (letters, _, $ and similar) and needs
      // at least two: Jo passes with 2, J. fails with 1, and digits and spaces never count.
      int len = 0;
      for (int i = 0; i < name.length(); i++)
      {
        if (Character.isJavaIdentifierStart(name.charAt(i)))
          len++;
      }
      if (len < 2)
      {
        JOptionPane.showMessageDialog(this, Res.bundle.getString(Res.ENTER_FULL_NAME));
        nameField.selectAll();
        nameField.grabFocus();
        return false;
      }
      ((Info)store).setValue("Name", name);
      ((Info)store).setValue("Company", companyField.getText());
      ((Info)store).setValue("TimeStamp", new Long(System.currentTimeMillis()).toString());
    }

    // On a write failure it shows the exception and returns false; values already set in the store
    // stay there.
    try
    {
      store.write();
    }
    catch (IOException ex)
    {
      error = true;
      JOptionPane.showMessageDialog(this, ex.toString());
    }
    return !error;
  }

  private void refreshFields()
  {
    // The fields are editable only while name or company is missing from the store; once both are
    // stored, they are shown read-only.
    String name = ((Info)store).getValue("Name");
    String company = ((Info)store).getValue("Company");
    boolean disable = (name == null || company == null);
    nameField.setEnabled(disable);
    companyField.setEnabled(disable);

    nameField.setText(name);
    companyField.setText(company);
    fileLabel.setText(store.getFile().toString());

    tableModel.setKeys(store.getKeys());

    // The first two columns each get the width of 16 '0' characters in the table font; at 7 pixels
    // per digit that is 112 pixels.
    int sn_width = keyTable.getFontMetrics(keyTable.getFont()).charWidth('0') * 16;
    TableColumnModel colModel = keyTable.getColumnModel();
    colModel.getColumn(0).setWidth(sn_width);
    colModel.getColumn(1).setWidth(sn_width);
    keyTable.sizeColumnsToFit(1);
  }

  /**
   * Needs nameField and store set first: a document listener is attached to nameField, and
   * refreshFields reads the store.
   */
  private void buildLayout()
  {
    tableModel = new KeyTableModel();
    keyTable = new JTable(tableModel);
    JComponent keyScrollCompoment = new JScrollPane(keyTable);
    keyScrollCompoment.setPreferredSize(new Dimension(600, 200));

    // Mnemonics take the first character of their resource strings, so those entries must not be
    // empty.
    changeFileButton.setMnemonic(Res.bundle.getString(Res.CHANGE_FILE_ACCELERATOR).charAt(0));
    nameField.getDocument().addDocumentListener(this);
    companyField.getDocument().addDocumentListener(this);

    filePanel.setBorder(new TitledBorder(Res.bundle.getString(Res.LICENSE_FILE)));
    filePanel.setLayout(new GridBagLayout());
    filePanel.add(fileCaptionLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    filePanel.add(fileLabel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    filePanel.add(changeFileButton, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

    JPanel nameCompanyPanel = new JPanel(new GridBagLayout());
    nameCompanyPanel.add(filePanel, new GridBagConstraints(0, 0, 2, 1, 1.0, 0, GridBagConstraints.WEST,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    nameCompanyPanel.add(new JLabel(Res.bundle.getString(Res.NAME)), new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    nameCompanyPanel.add(nameField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));
    nameCompanyPanel.add(new JLabel(Res.bundle.getString(Res.COMPANY)), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    nameCompanyPanel.add(companyField, new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(4, 4, 4, 4), 0, 0));

    getContentPane().setLayout(new GridBagLayout());
    // Only the table row has vertical weight, so it takes any extra height; removeButton's
    // horizontal weight pushes OK and Cancel to the right.
    getContentPane().add(nameCompanyPanel, new GridBagConstraints(0, 0, 4, 1, 1.0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    getContentPane().add(keyScrollCompoment, new GridBagConstraints(0, 1, 4, 1, 1.0, 1.0, GridBagConstraints.CENTER,
      GridBagConstraints.BOTH, new Insets(4, 4, 4, 4), 0, 0));
    getContentPane().add(addButton, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    getContentPane().add(removeButton, new GridBagConstraints(1, 2, 1, 1, 1.0, 0, GridBagConstraints.WEST,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    getContentPane().add(okButton, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    getContentPane().add(cancelButton, new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
      GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

    DialogActionListener dialogActionListener = new DialogActionListener(this);
    addButton.addActionListener(dialogActionListener);
    removeButton.addActionListener(dialogActionListener);
    okButton.addActionListener(dialogActionListener);
    cancelButton.addActionListener(dialogActionListener);
    changeFileButton.addActionListener(dialogActionListener);

    setCancelButton(cancelButton);
    setDefaultButton(okButton);

    addButton.setMnemonic(Res.bundle.getString(Res.ADD_ACCELERATOR).charAt(0));
    removeButton.setMnemonic(Res.bundle.getString(Res.REMOVE_ACCELERATOR).charAt(0));

    refreshFields();
    // Filling the fields is no edit, so nothing is pending yet.
    changed = false;
    pack();
  }

  /**
   * We implement the DocumentListener interface to track changes to the text
   * in nameField and companyField.
   */
  private boolean changed = false;
  /**
   * Any text change, typed or set in code, marks edits as pending, which changeLicenseFile checks
   * before switching files.
   */
  public void insertUpdate(DocumentEvent e) { changed = true; }
  public void removeUpdate(DocumentEvent e) { changed = true; }
  public void changedUpdate(DocumentEvent e) { changed = true; }

  /**
   * parent must be a Frame or null because of the cast. nameField is created before buildLayout,
   * which attaches a listener to it.
   */
  public InfoDialog(Component parent, InfoStore store)
  {
    super((Frame)parent, Res.bundle.getString(Res.TITLE), true);
    nameField = new JTextField();
    this.store = store;
    buildLayout();
  }
}
