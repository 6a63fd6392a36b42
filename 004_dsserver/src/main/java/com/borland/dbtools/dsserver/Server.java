/*
 * Launches the DataStore Server either behind a Swing window or with no window, depending on
 * command-line options. main parses the arguments into port, temp directory, look and feel and
 * help state. start then either builds a ServerFrame, which starts the server itself, or starts a
 * DataStoreServer directly with this object as its status listener. Error events from either path
 * reach serverStatusMessage and go to handleError, which reports them against the current frame.
 * onFrameClosed and invoke let the window be closed and reopened, and the frame field tracks
 * whether one is open.
 */
package com.borland.dbtools.dsserver;

import com.borland.datastore.jdbc.DataStoreServer;
import com.borland.datastore.jdbc.ServerStatusEvent;
import com.borland.datastore.jdbc.ServerStatusListener;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbtools.common.Help;
import com.borland.primetime.help.viewer.HelpSystem;

import java.awt.Frame;
import java.io.File;

import javax.swing.UIManager;

public class Server implements ServerStatusListener {
  /**
   * Starts true, but main clears it; parseArguments sets it again only when a -doc directory was
   * given and is an existing directory.
   */
  private boolean helpEnabled = true;
  private boolean exitOnClose;
  /**
   * Null while no window is open; onFrameClosed clears it so that invoke knows to build a new one.
   */
  private ServerFrame frame;
  private String tempDir;
  private String lookAndFeel;
  private int port = DataStoreServer.DEFAULT_PORT;

  /**
   * Prints the unrecognized-option message (entry 48) with the option filled in. It returns false
   * so that parse code can return it directly, which makes main exit with status 1.
   */
  private final static boolean reportUnrecognized(String option) {
    System.out.println(Res.bundle.format(48, option));
    return false;
  }

  /**
   * Prints the fourteen usage lines, entries 32 through 45, and returns false, so a help request
   * also ends the program with status 1.
   */
  private final static boolean printUsage() {
    System.out.println(Res.bundle.getString(32));
    System.out.println(Res.bundle.getString(33));
    System.out.println(Res.bundle.getString(34));
    System.out.println(Res.bundle.getString(35));
    System.out.println(Res.bundle.getString(36));
    System.out.println(Res.bundle.getString(37));
    System.out.println(Res.bundle.getString(38));
    System.out.println(Res.bundle.getString(39));
    System.out.println(Res.bundle.getString(40));
    System.out.println(Res.bundle.getString(41));
    System.out.println(Res.bundle.getString(42));
    System.out.println(Res.bundle.getString(43));
    System.out.println(Res.bundle.getString(44));
    System.out.println(Res.bundle.getString(45));
    return false;
  }

  private final boolean parseArguments(String[] args) {
    String arg, opt;
    int i;
    String docDir = null;

    // Defaults to the platform look and feel, so a window is shown unless -ui=none is given.
    lookAndFeel = UIManager.getSystemLookAndFeelClassName();

    for (i = 0; i < args.length; i++) {
      arg = args[i];
      // A bare ? is accepted without any prefix.
      if (arg.equals("?") == true) {
        return printUsage();
      }
      // An empty argument yields prefix 0, which is reported as unrecognized instead of failing in
      // charAt.
      char prefix = (arg.length() == 0) ? 0 : arg.charAt(0);
      if (prefix != '-' && prefix != '/') {
        return reportUnrecognized(arg);
      }

      opt = arg.substring(1);
      if (opt.equals("?") || opt.equals("help") || opt.equals("h"))
        return printUsage();
      // Both the short and long forms are accepted. The number is everything after the first '=',
      // so -p=2510 gives 2510, while -p=abc is reported as unrecognized.
      if (opt.startsWith("p=") || opt.startsWith("port=")) {
        try {
          port = Integer.parseInt(opt.substring(opt.indexOf('=') + 1));
        } catch (Exception e) {
          return reportUnrecognized(arg);
        }
      } else if (opt.startsWith("ui=")) {
        String ui = opt.substring(3);
        if (ui.equals("none"))
          lookAndFeel = null;
        else if (ui.equals("windows"))
          lookAndFeel = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
        else if (ui.equals("motif"))
          lookAndFeel = "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
        else if (ui.equals("metal"))
          lookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
        else if (ui.equals("none"))
          lookAndFeel = null;
        else
          lookAndFeel = ui;

        // The chosen look and feel is installed immediately, before any window exists. If it
        // cannot be set, its name and stack trace are printed and parsing stops.
        if (lookAndFeel != null) {
          // set look+feel
          try {
            UIManager.setLookAndFeel(lookAndFeel);
          } catch (Exception e) {
            // requested lookAndFeel was invalid for some reason
            System.out.println(lookAndFeel);
            e.printStackTrace();
            opt = "-ui=" + lookAndFeel;
            return reportUnrecognized(opt);
          }
        }
      } else if (opt.startsWith("t=") || opt.startsWith("temp=")) {
        tempDir = opt.substring(opt.indexOf('=') + 1);
      } else if (opt.startsWith("d=") || opt.startsWith("doc=")) {
        // An empty value such as -doc= leaves docDir null, so the option is ignored.
        int n = opt.indexOf("=") + 1;
        if (n < opt.length()) {
          docDir = opt.substring(n);
          try {
            HelpSystem.setDefaultHelpBase(docDir);
          } catch (NoClassDefFoundError e) {
            // help viewer classes are not available
            docDir = null;
          }
        }
      }
      // Unknown option
      else
        return reportUnrecognized(arg);
    }// end-for

    // If the doc dir was given, make sure it exists and is a directory
    if (docDir != null && docDir.length() > 0) {
      // When the help viewer classes are missing, docDir was reset to null, so this check is
      // skipped and help stays disabled.
      File f = new File(docDir);
      helpEnabled = f.isDirectory() && f.exists();
    }

    return true;
  }

  /**
   * Called by ServerFrame when its window shuts down. When the program was launched through main,
   * this exits the VM.
   */
  void onFrameClosed() {
    frame = null;
    if (this.exitOnClose)
      System.exit(0);
  }

  /**
   * minimized is true only when invoke opens the window, so the frame then appears iconified.
   */
  private final void showFrame(boolean minimized) throws Exception {
    frame = new ServerFrame(port, tempDir, this);
    Help.setEnableHelp(helpEnabled);
    frame.pack();
    if (minimized)
      frame.setState(Frame.ICONIFIED);
    frame.setVisible(true);
  }

  /**
   * A null look and feel means -ui=none. The server then runs with no window, messages 46 and 47
   * go to the console, and the process must be stopped from outside.
   */
  private final void start() throws Exception {
    if (lookAndFeel != null) {
      showFrame(false);
    } else {
      DataStoreServer server = new DataStoreServer();
      server.setPort(port);
      server.setTempDir(tempDir);
      server.addServerStatusListener(this);
      server.start();
      System.out.println(Res.bundle.getString(46));
      System.out.println(Res.bundle.getString(47));
    }
  }

  /********** ServerStatusListener methods **********/
  public void serverStatusMessage(ServerStatusEvent sse) {
    // Only events that carry an error are acted on; ordinary status messages are ignored.
    if (sse.getError() != null) {
      handleError(sse.getError());
    }
  }

  public void handleError(Throwable ex) {
    // frame is null when running without a window or after the window has closed.
    DBExceptionHandler.handleException(null, frame, ex, true);
  }

  /**
   * Opens a minimized window if none exists; otherwise restores and focuses the existing one.
   * Failures go to handleError.
   */
  public void invoke() {
    try {
      if (frame == null)
        showFrame(true);
      else {
        if (frame.getState() == Frame.ICONIFIED)
          frame.setState(Frame.NORMAL);
        frame.requestFocus();
      }
    } catch (Exception ex) {
      handleError(ex);
    }
  }

  public static void main(String[] args) throws Exception {
    Server server = new Server();
    // Help stays off unless a valid -doc directory turns it back on, and closing the window ends
    // the process.
    server.helpEnabled = false;
    server.exitOnClose = true;
    // A false return from parsing, including for a help request, exits with status 1 before
    // anything starts.
    if (args != null && server.parseArguments(args) == false)
      System.exit(1);
    server.start();
  }
}
