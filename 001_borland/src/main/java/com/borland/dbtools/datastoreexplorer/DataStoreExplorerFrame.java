/*
 * Builds the explorer's main window. The constructor creates every menu, item, button and panel.
 * initComponents then labels them from the resource bundle, loads the toolbar icons and assembles
 * the menu bar, the toolbar, the status label and a split pane holding the directory tree and a
 * tabbed area. Many items and two toolbar buttons start disabled, so code elsewhere must enable
 * them. releaseComponents is the teardown: it empties every container and drops the references,
 * after which the frame cannot be shown again.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

/**
 * Components are package-visible fields that other classes in this package read directly, as
 * VerifyThread does with verifierLogCheckBox.
 */
class DataStoreExplorerFrame extends JFrame {
  /**
   * Read only inside initComponents, so it must be set before a frame is constructed. When false,
   * the rename item is still created and labelled but never added to the Edit menu.
   */
  static boolean showAdvancedMenu = true;

  /**
   * Tears the window down in a fixed order. First every menu, the split pane, the toolbar and the
   * panels are emptied and lose their layouts, and the tree control gets its own release call
   * while it is still referenced. Only then are the fields nulled, the tabbed pane cleared and the
   * menu bar and content pane detached. Afterwards the component fields are null, so adding the
   * frame to the screen again fails in addNotify, which dereferences contentPanel.
   */
  void releaseComponents() {
    menuBar.removeAll();
    fileMenu.removeAll();
    editMenu.removeAll();
    viewMenu.removeAll();
    txManagerMenu.removeAll();
    toolsMenu.removeAll();
    importMenu.removeAll();
    helpMenu.removeAll();
    splitPane.removeAll();
    splitPane.setLayout(null);
    // This must run before treeControl is nulled below, or it would throw a NullPointerException.
    treeControl.release();
    toolBar.removeAll();
    centerPanel.removeAll();
    centerPanel.setLayout(null);
    contentPanel.removeAll();
    contentPanel.setLayout(null);
    // From here on references are only cleared; the emptying above must come first because it goes
    // through these same fields.
    menuBar = null;
    fileMenu = null;
    newItem = null;
    openItem = null;
    closeItem = null;
    closeAllItem = null;
    exitItem = null;
    editMenu = null;
    deleteItem = null;
    undeleteItem = null;
    renameItem = null;
    viewMenu = null;
    verifierLogCheckBox = null;
    debugCheckBox = null;
    expandAllItem = null;
    collapseAllItem = null;
    optionsItem = null;
    txManagerMenu = null;
    installTxManagerItem = null;
    modifyTxManagerItem = null;
    txManagerEnabledItem = null;
    toolsMenu = null;
    importMenu = null;
    importTablesItem = null;
    importTextItem = null;
    importFileItem = null;
    sqlItem = null;
    refreshItem = null;
    saveChangesItem = null;
    verifyItem = null;
    deleteStoreItem = null;
    upgradeItem = null;
    packItem = null;
    copyItem = null;
    helpMenu = null;
    contentsItem = null;
    aboutItem = null;
    splitPane = null;
    treeControl = null; 
    // Switch to a blank tab before clearing the tabbed pane
    JPanel blankPanel = new JPanel();
    tabbedPane.addTab("", blankPanel);
    tabbedPane.setSelectedComponent(blankPanel);
    tabbedPane.updateUI();
    tabbedPane.removeAll();
    tabbedPane = null;
    toolBar = null;
    datastoreButton = null;
    openButton = null;
    queryButton = null;
    verifyButton = null;
    datastoreIcon = null;
    datastorePressedIcon = null;
    datastoreRolloverIcon = null;
    openIcon = null;
    openPressedIcon = null;
    openRolloverIcon = null;
    queryIcon = null;
    queryPressedIcon = null;
    queryRolloverIcon = null;
    verifyIcon = null;
    verifyPressedIcon = null;
    verifyRolloverIcon = null;
    statusLabel = null;
    centerPanel = null;
    centerLayout = null;
    contentPanel = null;
    topPanelLayout = null;
    // The menu bar and content pane are detached last, after their contents were emptied above.
    setJMenuBar(null);
    getContentPane().removeAll();
    getContentPane().setLayout(null);
    this.removeAll();
  }


  
  /**
   * This is the only component created by a field initializer, so it exists before the constructor
   * body runs; every other component is created in the constructor.
   */
  JMenuBar menuBar = new JMenuBar();
  JMenu fileMenu;
  JMenuItem newItem;
  JMenuItem openItem;
  JMenuItem closeItem;
  JMenuItem closeAllItem;
  JMenuItem licenseManagerItem;
  JMenuItem exitItem;
  /**
   * The array length, 5, equals recentItemCount but is written as its own literal, so changing one
   * does not change the other; recentItemCount is static and shared by every frame.
   */
  JMenuItem[] menuItems = new JMenuItem[5];
  static int recentItemCount = 5;

  JMenu editMenu;
  JMenuItem deleteItem;
  JMenuItem undeleteItem;
  JMenuItem renameItem;

  JMenu viewMenu;
  /**
   * The log check box starts unchecked, and VerifyThread ticks it when it opens the log.
   */
  JCheckBoxMenuItem verifierLogCheckBox;
  JCheckBoxMenuItem debugCheckBox;
  JMenuItem expandAllItem;
  JMenuItem collapseAllItem;
  JMenuItem optionsItem;

  JMenu txManagerMenu;
  JMenuItem installTxManagerItem;
  JMenuItem modifyTxManagerItem;
  /**
   * A check box item; it starts disabled along with the other two transaction-manager items.
   */
  JCheckBoxMenuItem txManagerEnabledItem;

  JMenu toolsMenu;
  /**
   * A submenu nested inside toolsMenu; it starts disabled, as do its three items.
   */
  JMenu importMenu;
  JMenuItem importTablesItem;
  JMenuItem importTextItem;
  JMenuItem importFileItem;

  JMenuItem sqlItem;
  JMenuItem refreshItem;
  JMenuItem saveChangesItem;
  JMenuItem verifyItem;
  JMenuItem deleteStoreItem;
  JMenuItem upgradeItem;
  JMenuItem packItem;
  JMenuItem copyItem;

  /**
   * Each of the four toolbar buttons has normal, pressed and rollover icons, all loaded once in
   * initComponents.
   */
  ImageIcon datastoreIcon;
  ImageIcon datastorePressedIcon;
  ImageIcon datastoreRolloverIcon;
  ImageIcon openIcon;
  ImageIcon openPressedIcon;
  ImageIcon openRolloverIcon;
  ImageIcon queryIcon;
  ImageIcon queryPressedIcon;
  ImageIcon queryRolloverIcon;
  ImageIcon verifyIcon;
  ImageIcon verifyPressedIcon;
  ImageIcon verifyRolloverIcon;

  JMenu helpMenu;
  JMenuItem contentsItem;
  JMenuItem aboutItem;

  JSplitPane splitPane;
  /**
   * Fills the left side of the split pane.
   */
  DirectoryTreeControl treeControl;
  /**
   * Fills the right side of the split pane.
   */
  JTabbedPane tabbedPane;

  JToolBar toolBar;
  JButton datastoreButton;
  JButton openButton;
  JButton queryButton;
  JButton verifyButton;

  JLabel statusLabel;
  /**
   * centerLayout is installed on centerPanel and topPanelLayout on contentPanel, and only in
   * initComponents.
   */
  JPanel centerPanel;
  BorderLayout centerLayout;
  JPanel contentPanel;
  BorderLayout topPanelLayout;

  /**
   * This only configures components the constructor already created, so every field must be
   * non-null when it runs. Each text and mnemonic comes from its own numbered bundle entry, and
   * the mnemonic is the first character of that entry. Any exception, such as one caused by a
   * missing resource, propagates to the constructor, which prints it.
   */
  private void initComponents() throws Exception {
    // Relative resource names resolve against this class's package, so the gifs must sit in an
    // image folder beside the class.
    datastoreIcon = new ImageIcon(getClass().getResource("image/datastore.gif"));
    datastorePressedIcon=new ImageIcon(getClass().getResource("image/datastorePressed.gif"));
    datastoreRolloverIcon=new ImageIcon(getClass().getResource("image/datastoreRollover.gif"));
    openIcon=new ImageIcon(getClass().getResource("image/open.gif"));
    openPressedIcon=new ImageIcon(getClass().getResource("image/openPressed.gif"));
    openRolloverIcon=new ImageIcon(getClass().getResource("image/openRollover.gif"));
    queryIcon=new ImageIcon(getClass().getResource("image/query.gif"));
    queryPressedIcon=new ImageIcon(getClass().getResource("image/queryPressed.gif"));
    queryRolloverIcon=new ImageIcon(getClass().getResource("image/queryRollover.gif"));
    verifyIcon=new ImageIcon(getClass().getResource("image/verify.gif"));
    verifyPressedIcon=new ImageIcon(getClass().getResource("image/verifyPressed.gif"));
    verifyRolloverIcon=new ImageIcon(getClass().getResource("image/verifyRollover.gif"));

    fileMenu.setText(Res.bundle.getString(53));
    fileMenu.setMnemonic(Res.bundle.getString(54).charAt(0));

    newItem.setText(Res.bundle.getString(55));
    newItem.setMnemonic(Res.bundle.getString(56).charAt(0));
    openItem.setText(Res.bundle.getString(57));
    openItem.setMnemonic(Res.bundle.getString(58).charAt(0));
    closeItem.setText(Res.bundle.getString(59));
    closeItem.setMnemonic(Res.bundle.getString(60).charAt(0));
    // These items start disabled in this method: close, close all, the three Edit items, the three
    // transaction-manager items, the Import submenu and every item in Tools. New, open, license
    // manager, exit and the View and Help items start enabled.
    closeItem.setEnabled(false);
    closeAllItem.setText(Res.bundle.getString(61));
    closeAllItem.setMnemonic(Res.bundle.getString(62).charAt(0));
    closeAllItem.setEnabled(false);
    licenseManagerItem.setText(Res.bundle.getString(63));
    licenseManagerItem.setMnemonic(Res.bundle.getString(64).charAt(0));
    exitItem.setText(Res.bundle.getString(65));
    exitItem.setMnemonic(Res.bundle.getString(66).charAt(0));

    editMenu.setText(Res.bundle.getString(67));
    editMenu.setMnemonic(Res.bundle.getString(68).charAt(0));
    renameItem.setText(Res.bundle.getString(69));
    renameItem.setMnemonic(Res.bundle.getString(70).charAt(0));
    renameItem.setEnabled(false);

    deleteItem.setText(Res.bundle.getString(28));
    deleteItem.setMnemonic(Res.bundle.getString(29).charAt(0));
    deleteItem.setEnabled(false);
    undeleteItem.setText(Res.bundle.getString(30));
    undeleteItem.setMnemonic(Res.bundle.getString(31).charAt(0));
    undeleteItem.setEnabled(false);

    viewMenu.setText(Res.bundle.getString(71));
    viewMenu.setMnemonic(Res.bundle.getString(72).charAt(0));
    verifierLogCheckBox.setText(Res.bundle.getString(36));
    verifierLogCheckBox.setMnemonic(Res.bundle.getString(37).charAt(0));
    verifierLogCheckBox.setState(false);
    expandAllItem.setText(Res.bundle.getString(24));
    expandAllItem.setMnemonic(Res.bundle.getString(25).charAt(0));
    collapseAllItem.setText(Res.bundle.getString(26));
    collapseAllItem.setMnemonic(Res.bundle.getString(27).charAt(0));
    optionsItem.setText(Res.bundle.getString(111));
    optionsItem.setMnemonic(Res.bundle.getString(112).charAt(0));

    txManagerMenu.setText(Res.bundle.getString(73));
    txManagerMenu.setMnemonic(Res.bundle.getString(74).charAt(0));
    installTxManagerItem.setText(Res.bundle.getString(75));
    installTxManagerItem.setMnemonic(Res.bundle.getString(76).charAt(0));
    installTxManagerItem.setEnabled(false);
    modifyTxManagerItem.setText(Res.bundle.getString(77));
    modifyTxManagerItem.setMnemonic(Res.bundle.getString(78).charAt(0));
    modifyTxManagerItem.setEnabled(false);
    txManagerEnabledItem.setText(Res.bundle.getString(79));
    txManagerEnabledItem.setMnemonic(Res.bundle.getString(80).charAt(0));
    txManagerEnabledItem.setEnabled(false);

    toolsMenu.setText(Res.bundle.getString(81));
    toolsMenu.setMnemonic(Res.bundle.getString(82).charAt(0));
    importMenu.setText(Res.bundle.getString(83));
    importMenu.setMnemonic(Res.bundle.getString(84).charAt(0));
    importMenu.setEnabled(false);
    importTablesItem.setText(Res.bundle.getString(85));
    importTablesItem.setMnemonic(Res.bundle.getString(86).charAt(0));
    importTablesItem.setEnabled(false);
    importTextItem.setText(Res.bundle.getString(87));
    importTextItem.setMnemonic(Res.bundle.getString(88).charAt(0));
    importTextItem.setEnabled(false);
    importFileItem.setText(Res.bundle.getString(89));
    importFileItem.setMnemonic(Res.bundle.getString(90).charAt(0));
    importFileItem.setEnabled(false);
    sqlItem.setText(Res.bundle.getString(91));
    sqlItem.setMnemonic(Res.bundle.getString(92).charAt(0));
    sqlItem.setEnabled(false);
    refreshItem.setText(Res.bundle.getString(93));
    refreshItem.setMnemonic(Res.bundle.getString(94).charAt(0));
    refreshItem.setEnabled(false);
    saveChangesItem.setText(Res.bundle.getString(95));
    saveChangesItem.setMnemonic(Res.bundle.getString(96).charAt(0));
    saveChangesItem.setEnabled(false);
    verifyItem.setText(Res.bundle.getString(97));
    verifyItem.setMnemonic(Res.bundle.getString(98).charAt(0));
    verifyItem.setEnabled(false);
    deleteStoreItem.setText(Res.bundle.getString(99));
    deleteStoreItem.setMnemonic(Res.bundle.getString(100).charAt(0));
    deleteStoreItem.setEnabled(false);
    upgradeItem.setText(Res.bundle.getString(101));
    upgradeItem.setMnemonic(Res.bundle.getString(102).charAt(0));
    upgradeItem.setEnabled(false);
    packItem.setText(Res.bundle.getString(103));
    packItem.setMnemonic(Res.bundle.getString(104).charAt(0));
    packItem.setEnabled(false);
    copyItem.setText(Res.bundle.getString(105));
    copyItem.setMnemonic(Res.bundle.getString(106).charAt(0));
    copyItem.setEnabled(false);

    helpMenu.setText(Res.bundle.getString(3));
    helpMenu.setMnemonic(Res.bundle.getString(4).charAt(0));
    contentsItem.setText(Res.bundle.getString(107));
    contentsItem.setMnemonic(Res.bundle.getString(108).charAt(0));
    aboutItem.setText(Res.bundle.getString(109));
    aboutItem.setMnemonic(Res.bundle.getString(110).charAt(0));

    // The four buttons share one style: no border or focus ring, a tooltip from the bundle, and
    // separate normal, pressed and rollover icons. setRolloverIcon also turns rollover on for the
    // button.
    datastoreButton.setBorderPainted(false);
    datastoreButton.setToolTipText(Res.bundle.getString(113));
    datastoreButton.setFocusPainted(false);
    datastoreButton.setIcon(datastoreIcon);
    datastoreButton.setPressedIcon(datastorePressedIcon);
    datastoreButton.setRolloverIcon(datastoreRolloverIcon);

    openButton.setBorderPainted(false);
    openButton.setToolTipText(Res.bundle.getString(114));
    openButton.setFocusPainted(false);
    openButton.setIcon(openIcon);
    openButton.setPressedIcon(openPressedIcon);
    openButton.setRolloverIcon(openRolloverIcon);

    queryButton.setBorderPainted(false);
    queryButton.setToolTipText(Res.bundle.getString(115));
    queryButton.setFocusPainted(false);
    queryButton.setIcon(queryIcon);
    queryButton.setPressedIcon(queryPressedIcon);
    queryButton.setRolloverIcon(queryRolloverIcon);

    verifyButton.setBorderPainted(false);
    verifyButton.setToolTipText(Res.bundle.getString(116));
    verifyButton.setFocusPainted(false);
    verifyButton.setIcon(verifyIcon);
    verifyButton.setPressedIcon(verifyPressedIcon);
    verifyButton.setRolloverIcon(verifyRolloverIcon);

    // The buttons appear left to right in the order they are added, and the toolbar cannot be
    // dragged out of the window.
    toolBar.add(datastoreButton);
    toolBar.add(openButton);
    toolBar.add(queryButton);
    toolBar.add(verifyButton);
    toolBar.setFloatable(false);

    // This must be set before the NORTH, SOUTH and CENTER adds below, because a JPanel's default
    // FlowLayout would ignore those constraints.
    contentPanel.setLayout(topPanelLayout);
    // Sets the initial window size, 602 by 406 pixels, before anything is shown.
    this.setSize(new Dimension(602, 406));
    // The File menu order is new, open, close, close all, then license manager and exit, each of
    // the last two after a separator.
    fileMenu.add(newItem);
    fileMenu.add(openItem);
    fileMenu.add(closeItem);
    fileMenu.add(closeAllItem);
    fileMenu.addSeparator();
    fileMenu.add(licenseManagerItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);

    menuBar.add(fileMenu);

    // The rename item is added first and only when the flag is set. Delete and undelete are always
    // present.
    if (DataStoreExplorerFrame.showAdvancedMenu) editMenu.add(renameItem);
    editMenu.add(deleteItem);
    editMenu.add(undeleteItem);
    menuBar.add(editMenu);

    viewMenu.add(expandAllItem);
    viewMenu.add(collapseAllItem);
    viewMenu.addSeparator();
    viewMenu.add(verifierLogCheckBox);
    viewMenu.addSeparator();
    viewMenu.add(optionsItem);
    menuBar.add(viewMenu);

    txManagerMenu.add(installTxManagerItem);
    txManagerMenu.add(modifyTxManagerItem);
    txManagerMenu.add(txManagerEnabledItem);
    menuBar.add(txManagerMenu);

    // The Import submenu is added before its items are filled in, which works because a JMenu
    // shows its current items whenever it opens.
    toolsMenu.add(importMenu);
    importMenu.add(importTablesItem);
    importMenu.add(importTextItem);
    importMenu.add(importFileItem);
    toolsMenu.addSeparator();
    toolsMenu.add(sqlItem);
    toolsMenu.add(refreshItem);
    toolsMenu.add(saveChangesItem);
    toolsMenu.addSeparator();
    toolsMenu.add(deleteStoreItem);
    toolsMenu.add(verifyItem);
    toolsMenu.add(upgradeItem);
    toolsMenu.add(packItem);
    toolsMenu.add(copyItem);
    menuBar.add(toolsMenu);

    helpMenu.add(contentsItem);
    helpMenu.addSeparator();
    helpMenu.add(aboutItem);
    menuBar.add(helpMenu);

    // The layout is set before the split pane is added with a BorderLayout constraint, for the
    // same reason as contentPanel above.
    centerPanel.setLayout(centerLayout);
    centerPanel.add(splitPane, BorderLayout.CENTER);
    splitPane.setLeftComponent(treeControl);

    // JSplitPane stops the divider at the right component's minimum size, so a 1 by 1 minimum lets
    // the user drag it almost to the right edge.
    tabbedPane.setMinimumSize(new Dimension(1, 1));
    splitPane.setRightComponent(tabbedPane);
    // The tree keeps its width however wide the viewer's content wants to be.
    splitPane.setDividerLocation(200);

    contentPanel.add(toolBar, BorderLayout.NORTH);
    contentPanel.add(statusLabel, BorderLayout.SOUTH);
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    // A JFrame's content pane uses BorderLayout by default, so CENTER makes contentPanel fill it.
    this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    this.setIconImage(new ImageIcon(getToolkit().getImage(getClass().getResource("image/datastoreIcon.gif"))).getImage());
    this.setTitle(Res.bundle.getString(117));
    // The menu bar is installed last, once every menu has been filled and added to it.
    this.setJMenuBar(this.menuBar);
  }

  /**
   * This runs when the frame gets its native peer, for example on pack or the first show.
   * Validating contentPanel then lays out the toolbar, the center and the status label with real
   * sizes.
   */
  public void addNotify() {
    super.addNotify();

    contentPanel.validate();
  }

  /**
   * Creates every component before initComponents, which would throw a NullPointerException on any
   * one still missing. queryButton and verifyButton are disabled only after initComponents
   * succeeds. If it throws, the stack trace is printed, construction still completes, and the
   * frame is left partly assembled with those two buttons enabled.
   */
  public DataStoreExplorerFrame() {
    fileMenu = new JMenu();
    newItem = new JMenuItem();
    openItem = new JMenuItem();
    closeItem = new JMenuItem();
    closeAllItem = new JMenuItem();
    licenseManagerItem = new JMenuItem();
    exitItem = new JMenuItem();

    editMenu = new JMenu();
    deleteItem = new JMenuItem();
    undeleteItem = new JMenuItem();
    renameItem = new JMenuItem();

    viewMenu = new JMenu();
    verifierLogCheckBox = new JCheckBoxMenuItem();
    debugCheckBox = new JCheckBoxMenuItem();
    expandAllItem = new JMenuItem();
    collapseAllItem = new JMenuItem();
    optionsItem = new JMenuItem();

    txManagerMenu = new JMenu();
    installTxManagerItem = new JMenuItem();
    modifyTxManagerItem = new JMenuItem();
    txManagerEnabledItem = new JCheckBoxMenuItem();

    toolsMenu = new JMenu();
    importMenu = new JMenu();
    importTablesItem = new JMenuItem();
    importTextItem = new JMenuItem();
    importFileItem = new JMenuItem();
    sqlItem = new JMenuItem();
    refreshItem = new JMenuItem();
    saveChangesItem = new JMenuItem();
    verifyItem = new JMenuItem();
    deleteStoreItem = new JMenuItem();
    upgradeItem = new JMenuItem();
    packItem = new JMenuItem();
    copyItem = new JMenuItem();

    helpMenu = new JMenu();
    contentsItem = new JMenuItem();
    aboutItem = new JMenuItem();

    splitPane = new JSplitPane();
    treeControl = new DirectoryTreeControl();
    tabbedPane = new JTabbedPane();

    toolBar = new JToolBar();
    datastoreButton = new JButton();
    openButton = new JButton();
    queryButton = new JButton();
    verifyButton = new JButton();
    statusLabel = new JLabel();
    centerPanel = new JPanel();
    centerLayout = new BorderLayout();
    contentPanel = new JPanel();
    topPanelLayout = new BorderLayout();

    try {
      initComponents();
      queryButton.setEnabled(false);
      verifyButton.setEnabled(false);
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
