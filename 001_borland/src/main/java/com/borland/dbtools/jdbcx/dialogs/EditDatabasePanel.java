/*
 * Panel that edits a DatabaseInfo's driver and URL through an editable driver combo, a URL field,
 * a browse button and an optional direct check box. updateUrlFromDriver enables browsing when the
 * selected driver has an available UrlBuilder and, when the driver differs from lastDriver, fills
 * in that driver's sample URL. onBrowse asks the builder for a URL, onDirectToggled rewrites the
 * URL prefix through applyUrl, and edits to the field resync the check box. Builders are loaded
 * once into a static map shared by every panel. The DatabaseInfo is written only by saveChanges,
 * setUrl and setDriver.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbswing.JdbTextField;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class EditDatabasePanel
  extends JPanel
  implements DocumentListener {
  JLabel         urlLabel      = new JLabel();
  JdbTextField   urlField      = new JdbTextField();
  JButton        browseButton  = new JButton();
  JLabel         driverLabel   = new JLabel();
  JPanel         fieldsPanel   = new JPanel();
  GridBagLayout  toolLayout    = new GridBagLayout();
  DatabaseInfo   info;
  GridBagLayout  panelLayout   = new GridBagLayout();
  JCheckBox      directCheckBox = new JCheckBox();
  DriverComboBox driverCombo;
  ItemListener   directListener;
  /**
   * Driver whose sample URL was last applied; updateUrlFromDriver rewrites the URL only when the
   * selection differs from it, so selecting the same driver again keeps a hand-edited URL.
   */
  String         lastDriver    = "";
  Dialog         parentDialog = null;
  Frame          parentFrame  = null;
  /**
   * Taken from the constructor's showDirect argument; when it is false the direct check box is
   * never added to the layout, yet it still exists and its state is still consulted.
   */
  boolean showDirectOption;

  static String dataStoreDriver    = "com.borland.datastore.jdbc.DataStoreDriver";

  static String odbcDriver         = "sun.jdbc.odbc.JdbcOdbcDriver";
  static String interbaseDriver    = "interbase.interclient.Driver";
  static String oracleDriver       = "oracle.jdbc.driver.OracleDriver";
  /**
   * applyUrl swaps this prefix with jdbcPrefix, e.g. "jdbc:odbc:x" becomes
   * "jdbc:mivotro:its_direct:odbc:x" and back.
   */
  static String directUrlPrefix    = "jdbc:mivotro:its_direct:";
  static String jdbcPrefix         = "jdbc:";
  static String mivotroDriver      = "com.mivotro.its.jdbcDirect.MivotroDriver";
  /**
   * Static map from driver name to its UrlBuilder instance, filled once by loadDriverTools and
   * shared by all panels; lookups use the combo's selected text as the key.
   */
  static Properties urlBuilders    = new Properties();
  /**
   * Guards loadDriverTools so the registry's tool classes are instantiated only once for the
   * class, not once per panel.
   */
  static boolean toolsLoaded       = false;

  public void insertUpdate(DocumentEvent evt) {
    syncDirectCheckBox();
  }

  public void removeUpdate(DocumentEvent evt) {
    syncDirectCheckBox();
  }

  public void changedUpdate(DocumentEvent evt) {
    syncDirectCheckBox();
  }

  /**
   * Picks the help id from the selected driver: each of the four named drivers has its own id, any
   * other non-empty name gets 9, and a null or empty selection falls back to 2.
   */
  void showHelp() {
    String drv = (String) driverCombo.getSelectedItem();
    int helpId = 2;
    if (odbcDriver.equals(drv)) {
      helpId = 7;
    } else if (interbaseDriver.equals(drv)) {
      helpId = 6;
    } else if (oracleDriver.equals(drv)) {
      helpId = 5;
	} else if (dataStoreDriver.equals(drv)) {
	  helpId = 8;
	} else if (drv != null && drv.length() > 0) {
      helpId = 9;
    }
    Help.invoke(this, helpId);

  }

  /**
   * save the current state if the controls to the DatabaseInfo
   */
  void saveToInfo() {
    //url
    String url = urlField.getText();
    info.setURL(url);

    String driver = (String) driverCombo.getSelectedItem();
    // A direct URL stores the driver as "selected;mivotroDriver", e.g.
    // "x.Driver;com.mivotro.its.jdbcDirect.MivotroDriver".
    if (url.startsWith(directUrlPrefix)) {
      //set driver as direct
      driver = driver + ";" + mivotroDriver;
    }
    info.setDriver(driver);
  }

  /**
   * syncronize the direct check box with the URL
   */
  void syncDirectCheckBox() {
    // directListener is null until buildUi creates it. While it exists, it is detached during
    // setSelected and reattached afterwards, so making the box match the URL is not delivered to
    // it as a toggle.
    if (directListener != null) {
      directCheckBox.removeItemListener(directListener);
    }
    directCheckBox.setSelected(((JTextComponent)urlField).getText().
                               startsWith(directUrlPrefix));
    if (directListener != null) {
      directCheckBox.addItemListener(directListener);
    }
  }

  /**
   * set URL in urlField, setting it as direct if appropriate
   * @param url URL to be set.
   */
  void applyUrl(String url) {
    // A null url leaves the field as it is; onBrowse relies on this when there is no builder or
    // the builder was cancelled.
    if (url != null) {
      if (directCheckBox.isSelected()) {
        if (!url.startsWith(directUrlPrefix)) {
          // This drops as many leading characters as jdbcPrefix has, so the input is assumed to
          // begin with jdbcPrefix.
          url = directUrlPrefix + url.substring(jdbcPrefix.length());
        }
      } else {
        if (url.startsWith(directUrlPrefix)) {
          url = jdbcPrefix + url.substring(directUrlPrefix.length());
        }
      }
      ((JTextComponent)urlField).setText(url);
    }
  }

  /**
   * update URL when toggling direct checkbox
   * @param ie event
   */
  void onDirectToggled(ItemEvent ie) {
    applyUrl(((JTextComponent)urlField).getText());
  }

  void onBrowse(ActionEvent ae) {
    String drv = (String) driverCombo.getSelectedItem();
    String url = null;
    // look up the url builder for the current driver
    UrlBuilder ub = (UrlBuilder)urlBuilders.get(drv);
    if (ub != null) {
      // A parent dialog takes precedence over a parent frame, and the builder receives the current
      // field text as its starting url.
      if (parentDialog != null) {
        ub.setDialog(this.parentDialog);
      } else if (this.parentFrame != null) {
        ub.setFrame(this.parentFrame);
      }
      ub.setUrl(((JTextComponent)urlField).getText());
      ub.show();
      if (ub.isOK()) {
        url = ub.getUrl();
      }
    }
    applyUrl(url);
  }

  /**
   * update url when changing driver
   */
  void updateUrlFromDriver() {
    ((JTextComponent)urlField).getDocument().removeDocumentListener(this);

    //determine driver and enable/disable "..." button
    String drv = (String) driverCombo.getSelectedItem();
    // Browse is enabled only when the driver has a builder and that builder reports itself
    // available; every other case leaves it disabled.
    boolean buttonEnabled = false;
    UrlBuilder ub = (UrlBuilder)urlBuilders.get(drv);
    if (ub != null) {
      buttonEnabled = ub.isAvailable();
    }
    browseButton.setEnabled(buttonEnabled);

    // The panel was removed from the field's document listeners above and is re-added at the end,
    // so text set below does not run syncDirectCheckBox; the prefix already matches the box.
    String url = null;
    //set the default URL based on the current driver.
    if (!lastDriver.equals(drv)) {
      // The prefix, chosen from the check box, is prepended to the sample in the registry's second
      // column: with the box clear, a sample of "odbc:x" becomes "jdbc:odbc:x", and with it set,
      // "jdbc:mivotro:its_direct:odbc:x".
      String prefix = (directCheckBox.isSelected()) ? directUrlPrefix : jdbcPrefix;

      //find the sample url for the selected driver
      String sampleUrls[][] = DatabaseRegistry.getDriverSampleUrls();
      int i;
      for (i = 0; i < sampleUrls.length; i++) {
        if (sampleUrls[i][0].equals(drv)) {
          url = sampleUrls[i][1];
          break;
        }
      }

      // A driver with no sample leaves the field untouched, but lastDriver is still updated below;
      // a null selection is stored as an empty string.
      if (url != null) {//found a matching item
        url = prefix + url;
        ((JTextComponent)urlField).setText(url);
      }
      lastDriver = (drv != null) ? drv : "";
    }
    ((JTextComponent)urlField).getDocument().addDocumentListener(this);
  }

  void buildUi() throws Exception {
    // Builders are loaded before any driver lookup, and the URL text is set before the document
    // listener is added, so the initial text triggers no resync.
    loadDriverTools();
    driverCombo = new DriverComboBox();

    directCheckBox.setText(Res.bundle.getString(10));
    directListener = new EditDatabasePanelItemListener(this);
    directCheckBox.addItemListener(directListener);

    browseButton.setText(Res.bundle.getString(6));
	browseButton.setMnemonic('B');
    browseButton.addActionListener(new EditDatabasePanelActionListener(this));
    browseButton.setEnabled(false);

    ( (JTextComponent) urlField).setText(info.getURL());
    ( (JTextComponent) urlField).getDocument().addDocumentListener(this);
    // The stored driver is selected before the combo's action listener is added, so this first
    // selection is not reported to that listener. lastDriver starts equal to it, so the stored URL
    // is not replaced by a sample.
    driverCombo.setSelectedItem(info.getDriver());
    lastDriver = (driverCombo.getSelectedItem() != null) ? (String) driverCombo.getSelectedItem() : "";
    driverCombo.setLightWeightPopupEnabled(true);
    driverCombo.addActionListener(new EditDatabasePanelRefreshListener(this));
    setLayout(panelLayout);

    urlLabel.setText(Res.bundle.getString(11));
	urlLabel.setDisplayedMnemonic('U');
	urlLabel.setLabelFor(urlField);

    driverLabel.setText(Res.bundle.getString(12));
	driverLabel.setDisplayedMnemonic('D');
	driverLabel.setLabelFor(driverCombo);

    fieldsPanel.setLayout(toolLayout);
    add(fieldsPanel,
        new GridBagConstraints(0, 0, 2, 1, 1, 1, GridBagConstraints.CENTER,
                               GridBagConstraints.BOTH, new Insets(0, 5, 0, 5),
                               0, 0));
    fieldsPanel.add(driverLabel,
        new GridBagConstraints(0, 2, 1, 2, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                               0, 0));
    fieldsPanel.add(driverCombo,
        new GridBagConstraints(0, 4, 1, 1, 1, 0, GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 5), 0, 0));
    fieldsPanel.add(urlLabel,
        new GridBagConstraints(0, 6, 1, 1, 1, 0, GridBagConstraints.WEST,
                               GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                               0, 0));
    fieldsPanel.add(urlField,
        new GridBagConstraints(0, 7, 1, 1, 1, 0, GridBagConstraints.CENTER,
                               GridBagConstraints.HORIZONTAL,
                               new Insets(0, 0, 0, 5), 0, 0));
    fieldsPanel.add(browseButton,
        new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER,
                               GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                               0, 0));
    if (this.showDirectOption) {
      fieldsPanel.add(directCheckBox,
          new GridBagConstraints(0, 8, 1, 1, 0, 0, GridBagConstraints.WEST,
                                 GridBagConstraints.NONE,
                                 new Insets(0, 0, 0, 0), 0, 0));
    }
  }

  /**
   * Instantiates each class named in the second column of the registry's tool table and maps it
   * under the driver name in the first column. A class that fails to load or instantiate is
   * skipped and the loop continues. The flag is set before the loop, so later calls do nothing
   * even after failures.
   */
  void loadDriverTools() {
    if (!toolsLoaded) {
      toolsLoaded = true;
      String tools[][] = DatabaseRegistry.getDriverTools();
      Object ub = null;
      int i;
      int n = tools.length;
      for (i = 0; i < n; i++) {//for each driver
        boolean ok = true;
        ub = null;
        try {
          ub = Class.forName(tools[i][1]).newInstance();
          if (ub instanceof UrlBuilder) {
            ok = true;
          }
        }
        catch (Exception ex) {
          ok = false;
        }
        if (ok) {
          urlBuilders.put(tools[i][0], ub); //add driver to list
        }
      }
    }
  }

  /**
   * Writes the url into the DatabaseInfo first and then shows what the info returns, so the field
   * reflects the stored value.
   */
  public void setUrl(String url) {
    info.setURL(url);
    ( (JTextComponent) urlField).setText(info.getURL());
  }

  public void setDriver(String driver) {
    info.setDriver(driver);
    driverCombo.setSelectedItem(info.getDriver());
  }

  public void saveChanges() {
    saveToInfo();
  }

  public JComboBox getDriverComboBox() {
    return driverCombo;
  }

  public JTextField getUrlTextField() {
    return urlField;
  }

  void initialize(DatabaseInfo info,
                  boolean optionsOnly) {
    this.info = info;
    this.showDirectOption = optionsOnly;
    try {
      buildUi();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  GridBagLayout  spareLayout   = new GridBagLayout();

  /**
   * Each constructor sets only one of parentDialog and parentFrame; onBrowse hands that owner to
   * the builder.
   */
  public EditDatabasePanel(Dialog owner, DatabaseInfo info, boolean showDirect) {
    super();
    parentDialog=owner;
    initialize(info, showDirect);
  }

  public EditDatabasePanel(Frame owner, DatabaseInfo info, boolean showDirect) {
    super();
    parentFrame=owner;
    initialize(info, showDirect);
  }
}
