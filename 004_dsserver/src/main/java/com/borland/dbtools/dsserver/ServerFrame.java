/*
 * Provides the server window, whose menu changes the port and temp directory, starts and stops a
 * DataStoreServer, opens the DataStore Explorer and exits; a status line sits at the bottom. The
 * constructor records the port, temp directory and owning Server, then buildUi lays out the window
 * and starts the server at once. Port and temp directory edits stay in fields and reach a server
 * only on the next startServer call. menuSelected enables those edits only while no server is
 * alive. Closing the window or choosing Exit shuts the server down and notifies the Server, which
 * may end the process.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.dbtools.common.Help;
import com.borland.dbtools.datastoreexplorer.DataStoreExplorer;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ServerFrame extends JFrame implements MenuListener, ActionListener {

  // program state
  boolean pending;
  /**
   * tempDir and port are read by startServer, so dialog edits apply to the next server started,
   * not to the running one.
   */
  String tempDir;
  int port;
  /**
   * Receives the server's status events and is told when this window closes.
   */
  Server server;

  // DataStore Server
  DataStoreServer dataStoreServer;

  // gui components
  JLabel iconLabel, statusLabel;
  BorderLayout panelLayout;
  TitledBorder titledBorder;
  BorderLayout contentLayout;
  JPanel centerPanel;
  JPanel contentPanel;

  // Menu
  JMenuBar menuBar = new JMenuBar();
  JMenu fileMenu, helpMenu;
  JMenuItem tempDirItem, portItem, startItem, stopItem, explorerItem, exitItem;
  JMenuItem helpItem, aboutItem;

  /**
   * Adds a leading space for padding and shows a single space for null or empty text, so the
   * status label keeps its line height.
   */
  private void setStatus(String msg) {
    if (msg == null || msg.length() == 0)
      statusLabel.setText(" ");
    else
      statusLabel.setText(" " + msg);
  }

  public void closeConnections() {
    dataStoreServer.closeConnections();
  }

  /**
   * The close box runs the same shutdown as the Exit menu. Window events arrive here because the
   * constructor enables them.
   */
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
      shutdownAndExit((ActionEvent) null);
  }

  // ACTION METHODS

  private void showHelp(ActionEvent ae) {
    Help.invoke(this, 23);
  }

  private void showAbout(ActionEvent ae) {
    int x, y;
    Dimension d, pd;
    Point p;

    // Centres the dialog over this frame. For a 400x300 frame at (100,50) and a 200x100 dialog, x
    // = 100 + 100 = 200 and y = 100 + 50 = 150.
    ServerFrame_AboutBox dlg = new ServerFrame_AboutBox(this);
    pd = dlg.getPreferredSize();
    d = this.getSize();
    p = this.getLocation();
    x = (d.width - pd.width) / 2 + p.x;
    y = (d.height - pd.height) / 2 + p.y;
    // Clamping keeps a dialog larger than the frame, near the screen edge, from getting negative
    // coordinates.
    if (x < 0)
      x = 0;
    if (y < 0)
      y = 0;
    dlg.setLocation(x, y);
    // The dialog is modal, so show blocks until OK or the close box disposes it.
    dlg.setModal(true);
    dlg.show();
  }

  private void shutdownAndExit(ActionEvent ae) {
    // Order matters: the window goes first, then the server, then the Server is told. When
    // launched from main, onFrameClosed exits the VM, so closeConnections runs only when
    // exitOnClose is false.
    this.dispose();
    dataStoreServer.shutdown();
    server.onFrameClosed();
    closeConnections();
  }

  private void openExplorer(ActionEvent ae) {
    DataStoreExplorer explorer = new DataStoreExplorer();
    // The explorer runs in this process, so it is asked not to shut down when its own window
    // closes.
    explorer.setShutDownOnExit(false);
    explorer.show();
  }

  private void editTempDir(ActionEvent ae) {
    setStatus(null);
    int x, y;
    Dimension d, pd;
    Point p;

    // The title is the menu text and the label is the prompt. The long sample path only sets the
    // field's width.
    ServerOptionDialog dlg =
        new ServerOptionDialog(this,
        tempDir,
        Res.bundle.getString(22),
        Res.bundle.getString(19),
        "c:/longdirectory/subdirectoryname");

    pd = dlg.getPreferredSize();
    d = this.getSize();
    p = this.getLocation();
    // Centred the same way as the about box, but without clamping.
    x = (d.width - pd.width) / 2 + p.x;
    y = (d.height - pd.height) / 2 + p.y;
    dlg.setLocation(x, y);
    dlg.setModal(true);
    dlg.show();
    // show blocks until the modal dialog closes. On Cancel or close, value is still the directory
    // passed in, so tempDir is unchanged.
    tempDir = dlg.value;
  }

  private void editPort(ActionEvent ae) {
    setStatus(null);
    int x, y;
    Dimension d, pd;
    Point p;

    ServerOptionDialog dlg =
        new ServerOptionDialog(this,
        Integer.toString(port),
        Res.bundle.getString(20),
        Res.bundle.getString(18),
        "888888");
    pd = dlg.getPreferredSize();
    d = this.getSize();
    p = this.getLocation();
    x = (d.width - pd.width) / 2 + p.x;
    y = (d.height - pd.height) / 2 + p.y;
    dlg.setLocation(x, y);
    dlg.setModal(true);
    dlg.show();
    // After Cancel, dlg.value still holds the current port text, so the same port is parsed and
    // reported again.
    int n = this.port;
    try {
      // Non-numeric text becomes -1, and negative input lands in the same branch. For input 2510
      // the status reads " Port number is now: 2510".
      n = Integer.parseInt(dlg.value);
    } catch (Exception e) {
      n = -1;
    }

    if (n < 0) {
      setStatus(Res.bundle.getString(30));
    } else {
      this.port = n;
      setStatus(Res.bundle.format(31, Integer.toString(port)));
    }
  }

  private void stopServer(ActionEvent ae) {
    // Does nothing when no server exists or it has already stopped.
    if (dataStoreServer != null && dataStoreServer.isAlive())
      dataStoreServer.shutdown();
  }

  private void startServerAction(ActionEvent ae) {
    startServer();
  }

  private void startServer() {
    // A server that is still alive is left running. Otherwise a fresh instance is built from the
    // current port and tempDir, replacing the constructor's instance if that one is not alive.
    if (dataStoreServer == null || !dataStoreServer.isAlive()) {
      dataStoreServer = new DataStoreServer();
      dataStoreServer.setPort(port);
      dataStoreServer.setTempDir(tempDir);
      dataStoreServer.addServerStatusListener(server);
      dataStoreServer.start();
    }
  }

  public void actionPerformed(java.awt.event.ActionEvent ae) {
    // Dispatches on the source item; buildUi registers this frame as the listener of every menu
    // item.
    Object src = ae.getSource();
    if (src == tempDirItem)
      editTempDir(ae);
    else if (src == portItem)
      editPort(ae);
    else if (src == startItem)
      startServerAction(ae);
    else if (src == stopItem)
      stopServer(ae);
    else if (src == explorerItem)
      openExplorer(ae);
    else if (src == exitItem)
      shutdownAndExit(ae);
    else if (src == aboutItem)
      showAbout(ae);
    else if (src == helpItem) {
      showHelp(ae);
    }
  }

  public void menuCanceled(MenuEvent e) {
  }

  public void menuDeselected(MenuEvent e) {
  }

  /**
   * Runs each time the File menu opens. It enables Start and the two option editors only while no
   * server is alive, and Shutdown only while one is.
   */
  public void menuSelected(MenuEvent e) {
    boolean started = false;
    if (dataStoreServer != null)
      started = dataStoreServer.isAlive();

    startItem.setEnabled(!started);
    stopItem.setEnabled(started);
    tempDirItem.setEnabled(!started);
    portItem.setEnabled(!started);
  }

  private void buildUi() throws Exception {
    titledBorder = new TitledBorder("");
    centerPanel.setLayout(panelLayout);
    statusLabel.setBorder(BorderFactory.createEtchedBorder());
    centerPanel.setBorder(BorderFactory.createEtchedBorder());
    setSize(new Dimension(400, 300));
    setTitle(Res.bundle.getString(0));
    statusLabel.setText(" ");
    // Images are loaded relative to this class's package.
    iconLabel.setIcon(new ImageIcon(this.getClass().getResource(
        "image/server.gif")));
    contentPanel.setLayout(contentLayout);

    // Menu
    fileMenu.setText(Res.bundle.getString(1));
    // Each mnemonic is the first character of the table entry that follows its label.
    fileMenu.setMnemonic(Res.bundle.getString(2).charAt(0));

    tempDirItem.setText(Res.bundle.getString(22));
    tempDirItem.setMnemonic(Res.bundle.getString(23).charAt(0));
    tempDirItem.addActionListener(this);
    portItem.setText(Res.bundle.getString(20));
    portItem.setMnemonic(Res.bundle.getString(21).charAt(0));
    portItem.addActionListener(this);
    startItem.setText(Res.bundle.getString(24));
    startItem.setMnemonic(Res.bundle.getString(25).charAt(0));
    startItem.addActionListener(this);
    stopItem.setText(Res.bundle.getString(26));
    stopItem.setMnemonic(Res.bundle.getString(27).charAt(0));
    stopItem.addActionListener(this);
    explorerItem.setText(Res.bundle.getString(28));
    explorerItem.setMnemonic(Res.bundle.getString(29).charAt(0));
    explorerItem.addActionListener(this);
    exitItem.setText(Res.bundle.getString(3));
    exitItem.setMnemonic(Res.bundle.getString(4).charAt(0));
    exitItem.addActionListener(this);

    helpMenu.setText(Res.bundle.getString(5));
    helpMenu.setMnemonic(Res.bundle.getString(6).charAt(0));

    helpItem.setText(Res.bundle.getString(7));
    helpItem.setMnemonic(Res.bundle.getString(8).charAt(0));
    helpItem.addActionListener(this);

    aboutItem.setText(Res.bundle.getString(9));
    aboutItem.setMnemonic(Res.bundle.getString(10).charAt(0));
    aboutItem.addActionListener(this);

    fileMenu.add(portItem);
    fileMenu.add(tempDirItem);
    fileMenu.add(startItem);
    fileMenu.add(stopItem);
    fileMenu.addSeparator();
    fileMenu.add(explorerItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);
    helpMenu.add(helpItem);
    helpMenu.addSeparator();
    helpMenu.add(aboutItem);

    menuBar.add(fileMenu);
    menuBar.add(helpMenu);

    // Only the File menu needs this listener, since only its items change with server state.
    fileMenu.addMenuListener(this);
    setJMenuBar(menuBar);

    // End of Menu

    this.getContentPane().add(contentPanel, BorderLayout.CENTER);
    this.setIconImage(new ImageIcon(this.getClass().getResource("image/icon.gif")).
                      getImage());
    contentPanel.add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(iconLabel, BorderLayout.CENTER);
    contentPanel.add(statusLabel, BorderLayout.SOUTH);

    // The window therefore opens with the server already started.
    startServer();
  }

  /**
   * Creates every component before buildUi, which uses them. Any exception from buildUi is printed
   * and the frame is still returned.
   */
  public ServerFrame(int port, String tempDir, Server server) {
    // Menu
    fileMenu = new JMenu();
    tempDirItem = new JMenuItem();
    portItem = new JMenuItem();
    startItem = new JMenuItem();
    stopItem = new JMenuItem();
    explorerItem = new JMenuItem();
    exitItem = new JMenuItem();
    helpMenu = new JMenu();
    helpItem = new JMenuItem();
    aboutItem = new JMenuItem();

    statusLabel = new JLabel();
    centerPanel = new JPanel();
    contentPanel = new JPanel();
    contentLayout = new BorderLayout();
    panelLayout = new BorderLayout();
    iconLabel = new JLabel();
    // Needed so that processWindowEvent receives the close event.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);

    this.port = port;
    this.tempDir = tempDir;
    this.server = server;

    // This instance is only configured here; startServer, called from buildUi, decides whether to
    // keep it or build a new one.
    dataStoreServer = new DataStoreServer();
    dataStoreServer.setPort(port);
    dataStoreServer.setTempDir(tempDir);

    try {
      dataStoreServer.addServerStatusListener(server);
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

}
