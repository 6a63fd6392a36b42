/*
 * Starts the explorer application from the command line. parseArguments reads options into static
 * fields for the look-and-feel, help base and an optional data store path, and main either prints
 * usage and exits or applies them, builds a DataStoreExplorer, opens the given store and shows the
 * centered window. Each instance creates its frame and a controller attached to it, and the
 * setters forward their flags to that controller.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.dbswing.DBExceptionHandler;
import com.borland.dbswing.IntlSwingSupport;
import com.borland.dbtools.common.Help;
import com.borland.primetime.help.viewer.HelpSystem;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.UIManager;

/**
 * <code>DataStoreExplorer</code> creates the <code>DataStoreExplorerFrame</code> window
 * and the <code>DataStoreExplorerController</code> attached to it.
 *
 * @see DataStoreExplorerFrame
 *
 * @see DataStoreExplorerController
 */
public class DataStoreExplorer {
  /**
   * Filled by parseArguments and read by main; stays null when no path argument is given.
   */
  private static String dataStorePath = null;

  private static String helpBase = null;
  private static String lookAndFeelClassName =
      javax.swing.UIManager.getSystemLookAndFeelClassName();

  private static void printUsage() {
    System.out.println(Res.bundle.getString(23));
  }

  /**
   * Returns false, making main print usage, for "?" or "-?", a lone "-" or "/", an unknown ui
   * name, an empty h= value, a second path, or any exception such as charAt(0) failing on an empty
   * argument. Other prefixed options are passed over without effect.
   */
  private static boolean parseArguments(String[] args) {
    try {
      for (int i = 0; i < args.length; ++i) {
        String argument = args[i];
        char prefix = argument.charAt(0);
        if ((prefix == '-') || (prefix == '/')) {
          if (argument.length() > 1) {
            String suffix = argument.substring(1);
            if (suffix.startsWith("ui=")) {
              if (suffix.length() > 2) {
                // The name starts after "ui=": for "-ui=motif" the suffix is "ui=motif" and uiName
                // is "motif"; "-ui=" yields an empty name, which matches nothing and returns
                // false.
                String uiName = suffix.substring(3);
                if (uiName.equals("windows")) {
                  lookAndFeelClassName =
                      "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
                }
                else if (uiName.equals("motif"))
                  lookAndFeelClassName =
                      "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
                else if (uiName.equals("metal"))
                  lookAndFeelClassName =
                      "javax.swing.plaf.metal.MetalLookAndFeel";
                else
                  return false;
              }
              else
                return false;
            }
            else if (suffix.startsWith("h=")) {
              if (suffix.length() > 2)
                helpBase = suffix.substring(2);
              else
                return false;
            }
            else if (suffix.startsWith("?"))
              return false;
          }
          else
            return false;
        }
        else if (argument.equals("?"))
          return false;
        else if (dataStorePath != null)
          return false;
        else {
          dataStorePath = argument;
        }

      }
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }

  /**
   * Standard main method that creates a <code>DataStoreExplorer</code> and shows it.
   *
   * @param args the string arguments passed to the application at startup.  This
   *        args array may be empty (length zero) if none were given.
   */
  public static void main(String[] args) {

    if (!parseArguments(args)) {
      printUsage();
      System.exit(0);

    }
    else {
      try {
        new IntlSwingSupport();
        javax.swing.UIManager.setLookAndFeel(lookAndFeelClassName);
        try {
          // A NoClassDefFoundError here clears helpBase, which keeps help disabled below.
          HelpSystem.setDefaultHelpBase(helpBase);
        }
        catch (NoClassDefFoundError e) {
          helpBase = null;
        }
        DataStoreExplorer m = new DataStoreExplorer();
        boolean enableHelp = false;
        if (helpBase != null && helpBase.length() > 0) {
          File f = new File(helpBase);
          // Help is enabled only when a non-empty help base names an existing directory.
          enableHelp = f.isDirectory() && f.exists();
        }
        m.setEnableHelp(enableHelp);
        m.setDataStore(dataStorePath);
        m.setShutDownOnExit(true);
        m.show();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The main frame associated with this explorer.
   */
  DataStoreExplorerFrame mainWindow;

  DataStoreExplorerController controller;

  /**
   * A constructor for registering the controller and creating the window.
   */
  public DataStoreExplorer() {
    DBExceptionHandler.getInstance().setAllowExit(false);
    mainWindow = new DataStoreExplorerFrame();
    // The controller is created here because setDataStore, setEnableHelp and setShutDownOnExit all
    // call it.
    controller = new DataStoreExplorerController();
    controller.attachWindow(mainWindow);
  }

  /**
   * Validates and shows the contained <code>DataStoreExplorerFrame</code>.
   */
  public void show() {
    if (mainWindow != null) {
      mainWindow.validate();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension windowSize = mainWindow.getSize();
      // The size is clamped only to compute the position, so an oversized window is placed at the
      // screen edge: on a 1024 by 768 screen a 1200 by 600 window gets x = 0 and y = 84.
      if (windowSize.height > screenSize.height)
        windowSize.height = screenSize.height;
      if (windowSize.width > screenSize.width)
        windowSize.width = screenSize.width;
      mainWindow.setLocation( (screenSize.width - windowSize.width) / 2,
                             (screenSize.height - windowSize.height) / 2);
      mainWindow.setVisible(true);
    }
  }

  /**
   * Sets the data store to show.
   *
   * @param dataStorePath the path of the data store to produce in the
   *        tree view.  This method does nothing if the path identifies a
   *        file that does not exist.
   */
  public void setDataStore(String dataStorePath) {
    if (dataStorePath != null) {
      try {
        File f = new File(dataStorePath);
        if (f.exists()) {
          DataStore ds = new DataStore();
          ((DataStoreConnection) ds).setUserName(DataStoreExplorerController.lastUser);
          ((DataStoreConnection) ds).setFileName(f.getAbsolutePath());
          controller.openStore(ds);
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }

    }
  }

  public void setEnableHelp(boolean flag) {
    Help.setEnableHelp(flag);
    controller.setEnableHelp(flag);
  }

  public void setShutDownOnExit(boolean flag) {
    controller.setShutDownOnExit(flag);
  }

}
