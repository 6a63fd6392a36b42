/*
 * Modal dialog that builds an Oracle JDBC URL, either for the thin driver from host, port and SID
 * fields or for an OCI driver from a list of service names passed in. Each constructor calls
 * initDrivers, which stores the names and runs initComponents. initComponents fills the list, lays
 * out the panels and registers the dialog as a DocumentListener on the host, port and SID fields,
 * so every edit rebuilds the read-only URL field. The thin and OCI radios swap which controls are
 * enabled, onOk turns the current choice into url and sets ok, and callers read isOK and getURL
 * after the modal dialog closes.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.common.DefaultDialog;
import com.borland.dbtools.common.Help;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class OracleUrlDialog
    extends DefaultDialog 
    implements DocumentListener
{
  /**
   * All three document callbacks rebuild the URL, so any insertion, deletion or attribute change
   * in the host, port or SID field keeps the URL field in step.
   */
  public void insertUpdate(DocumentEvent e)
  {
    updateUrl();
  }

  public void removeUpdate(DocumentEvent e)
  {
    updateUrl();
  }

  public void changedUpdate(DocumentEvent e) {
    updateUrl();
  }

  void updateUrl()
  {
    // Joins the parts with colons after the thin prefix, e.g. host dbhost, port 1521 and SID ORCL
    // give jdbc:oracle:thin:@dbhost:1521:ORCL; an empty field gives an empty segment, not an
    // error.
    String newUrl = urlPrefix + hostField.getText() + ":" + portField.getText() + ":" + sidField.getText();
    urlField.setText(newUrl);
  }

  void setConnectionFieldsEnabled(boolean enable)
  {
    // true enables the thin inputs and disables the OCI type radios and the service list, and
    // false does the reverse; serviceList must already exist, so this may only be called after
    // initComponents creates it.
    hostField.setEnabled(enable);
    portField.setEnabled(enable);
    sidField.setEnabled(enable);
    oci7Radio.setEnabled(!enable);
    oci8Radio.setEnabled(!enable);
    serviceList.setEnabled(!enable);
  }

  void onOciSelected(ActionEvent e)
  {
    setConnectionFieldsEnabled(false);
  }

  void onThinSelected(ActionEvent e)
  {
    setConnectionFieldsEnabled(true);
  }


  void onHelp(ActionEvent e)
  {
    Help.invoke(this, 5);
  }

  void onCancel(ActionEvent e)
  {
    dispose();
  }

  void onOk(ActionEvent e)
  {
    // OCI needs a selected service, and the URL is built from the inside out, e.g. service SALES
    // with OCI8 chosen gives jdbc:oracle:oci8:@SALES.
    if (ociRadio.isSelected() && serviceList.getSelectedIndex() != -1)
    {
      url = ":@" + (String)serviceList.getSelectedValue();
      if (oci7Radio.isSelected()) url = "oci7" + url; else url = "oci8" + url;
      url = "jdbc:oracle:" + url;
      ok = true;
    }
    else if (thinRadio.isSelected())
    {
      // Thin uses the text that updateUrl has already assembled.
      url = urlField.getText();
      ok = true;
    }
    // Disposes in every case; if OCI is chosen with no service selected, ok stays false and url
    // keeps its null.
    dispose();
  }

  /**
   * Names shown in the OCI service list; must be non-null when initComponents runs, since its
   * length is read there.
   */
  String[] drivers;
  /**
   * Null until onOk accepts a choice.
   */
  String url;
  /**
   * Set only by onOk when a URL was produced, and reported by isOK.
   */
  boolean ok;


  /**
   * Created in initComponents from drivers rather than here, so it is null before that.
   */
  JList serviceList;

  /*****************************************************************************************
   *                                   Components                                   *
   ******************************************************************************************/

  JScrollPane listScroll = new JScrollPane();
  JPanel contentPanel = new JPanel();
  JPanel buttonPanel = new JPanel();
  JButton okButton = new JButton();
  JButton cancelButton = new JButton();
  JButton helpButton = new JButton();
  GridBagLayout mainLayout = new GridBagLayout();
  GridBagLayout buttonLayout = new GridBagLayout();
  GridLayout gridLayout = new GridLayout();

  JPanel driverPanel = new JPanel();
  JPanel ociTypePanel = new JPanel();
  JPanel connectionPanel = new JPanel();
  JRadioButton oci7Radio = new JRadioButton();
  JRadioButton oci8Radio = new JRadioButton();
  GridBagLayout driverLayout = new GridBagLayout();
  JRadioButton thinRadio = new JRadioButton();
  JTextField urlField = new JTextField();
  JRadioButton ociRadio = new JRadioButton();
  GridBagLayout ociLayout = new GridBagLayout();
  GridBagLayout connectionLayout = new GridBagLayout();
  JLabel urlLabel = new JLabel();
  JLabel hostLabel = new JLabel();
  JTextField hostField = new JTextField();
  JLabel portLabel = new JLabel();
  JTextField portField = new JTextField();
  JLabel sidLabel = new JLabel();
  JTextField sidField = new JTextField();
  TitledBorder ociBorder;
  TitledBorder connectionBorder;

  /**
   * Prefix for thin URLs, to which updateUrl appends host:port:sid.
   */
  static String urlPrefix = "jdbc:oracle:thin:@";

  /*****************************************************************************************
   *                                 Initialization                                 *
   ******************************************************************************************/

  void initComponents () throws Exception {

    //  Initialize the driver panel.
    Vector list = new Vector();
    // Copies each name into a Vector for the JList; an empty array disables the OCI radio,
    // otherwise the first entry starts out selected.
    for (int i = 0; i < drivers.length; ++ i)
      list.addElement(drivers[i]);
    serviceList = new JList(list);
    if (list.size() > 0)
      serviceList.setSelectedIndex(0);
    else
      ociRadio.setEnabled(false);

    ociBorder = new TitledBorder(Res.bundle.getString(26));
    connectionBorder = new TitledBorder(Res.bundle.getString(27));

    contentPanel.setLayout(mainLayout);
    buttonPanel.setLayout(buttonLayout);
    okButton.setText(Res.bundle.getString(9));
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new CancelListener(this));
    // Cancel's text is set first, so OK copies the preferred size that text gives and the two
    // buttons match.
    okButton.setPreferredSize(cancelButton.getPreferredSize());
    okButton.addActionListener(new OkListener(this));
    helpButton.setText(Res.bundle.getString(3));
    helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
    oci7Radio.setText("OCI7");
    oci8Radio.setText("OCI8");
    driverPanel.setLayout(driverLayout);
    helpButton.addActionListener(new HelpListener(this));

    getContentPane().add(contentPanel);
    contentPanel.add(
        driverPanel,
        new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5,5,5,5), 0, 0));
    contentPanel.add(buttonPanel,
                     new GridBagConstraints(0, 5, 3, 1, 0.0, 0.0
                                            ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0,5,5,5), 0, 0));
    buttonPanel.add(
        okButton,
        new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    buttonPanel.add(
        cancelButton,
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    buttonPanel.add(
        helpButton,
        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));

    ButtonGroup ociTypeGroup = new ButtonGroup();
    ociTypeGroup.add(oci7Radio);
    ociTypeGroup.add(oci8Radio);

    ButtonGroup radioGroup = new ButtonGroup();

    // The SID label and the OCI, Thin, OCI7 and OCI8 texts are fixed strings; the other labels
    // come from ResTable.
    sidLabel.setText("SID:");
    portLabel.setText(Res.bundle.getString(28));
    hostLabel.setText(Res.bundle.getString(29));
    urlLabel.setText(Res.bundle.getString(11));
    connectionPanel.setBorder(connectionBorder);
    connectionPanel.setLayout(connectionLayout);
    ociRadio.addActionListener(new DisableServerListener(this));
    thinRadio.addActionListener(new EnableServerListener(this));
    ociTypePanel.setBorder(ociBorder);
    ociTypePanel.setLayout(ociLayout);
    radioGroup.add(thinRadio);
    radioGroup.add(ociRadio);
    ociRadio.setText("OCI");
    thinRadio.setText("Thin");
    // The URL field is display only: updateUrl fills it, and setConnectionFieldsEnabled never
    // enables it.
    urlField.setEnabled(false);
    hostField.setText("acomputer.mycompany.com");
    portField.setText("1521");
    sidField.setText("ORCL");
    // Called directly because the document listeners are added only later, so these setText calls
    // do not trigger it.
    updateUrl();

    // driverPanel stacks the thin radio, the connection panel, the OCI radio and, indented in
    // column 1, the OCI type panel holding the scrolling service list.
    driverPanel.add(thinRadio, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
    driverPanel.add(connectionPanel, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,10,0,5), 0, 0));
    connectionPanel.add(urlField, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(urlLabel, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(hostLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(hostField, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(portLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(portField, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(sidLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,5), 0, 0));
    connectionPanel.add(sidField, new GridBagConstraints(1, 5, 1, 1, 1.0, 0.0
    ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,5,0,5), 0, 0));
    driverPanel.add(ociRadio, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0
    ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,5,0,0), 0, 0));
    driverPanel.add(ociTypePanel, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0
    ,GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0,10,0,0), 0, 0));
    ociTypePanel.add(oci7Radio, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
    ociTypePanel.add(oci8Radio, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
    ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5,0,0,0), 0, 0));
    ociTypePanel.add(listScroll, new GridBagConstraints(0, 2, 3, 1, 1.0, 1.0
    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));

    // OCI8 is the default OCI type and thin the default driver; setSelected fires no action event,
    // so the enabling for thin is applied directly below.
    oci8Radio.setSelected(true);
    thinRadio.setSelected(true);
    // Registered after the defaults are set, so only later edits call updateUrl.
    hostField.getDocument().addDocumentListener(this);
    sidField.getDocument().addDocumentListener(this);
    portField.getDocument().addDocumentListener(this);
    setConnectionFieldsEnabled(true);

    // The list goes into the scroll pane here because serviceList did not exist when listScroll
    // was created.
    listScroll.getViewport().add(serviceList);
    listScroll.setMinimumSize(new Dimension(1,1));
    driverPanel.setBorder(BorderFactory.createTitledBorder(Res.bundle.getString(31)));
    setDefaultButton(okButton);
  }

  public boolean isOK()
  {
    return ok;
  }

  /**
   * Null unless OK accepted a thin choice or an OCI choice with a selected service.
   */
  public String getURL()
  {
    return url;
  }

  void initDrivers(String[] drivers) {
    this.drivers = drivers;

    try {
      initComponents();
      pack();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public OracleUrlDialog(Frame parent, String title, String[] drivers) {
    // Modal; ok and url are reset before initDrivers builds the contents.
    super(parent, title, true);
    ok = false;
    url = null;
    initDrivers(drivers);
  }

  public OracleUrlDialog(Dialog parent, String title, String[] drivers) {
    super(parent, title, true);
    ok = false;
    url = null;
    initDrivers(drivers);
  }
}
