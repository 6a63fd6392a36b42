package com.borland.dbtools.common;

import com.borland.primetime.help.viewer.HelpSystem;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows the help page of a topic. Topic ids are fixed by the callers (0-10 the JDBC explorer,
 * 11-22 the DataStore explorer, 23 the server); topic n is the page "topic" + n + ".html" in the
 * folder the programs give HelpSystem.setDefaultHelpBase.
 */
public final class Help
{
  private static boolean enableHelp = false;

  private Help()
  {
  }

  public static void setEnableHelp(boolean enable)
  {
    enableHelp = enable;
  }

  /**
   * With help disabled, no help folder, or the help viewer classes missing at run time, says that
   * help is not available.
   */
  public static void invoke(Component c, int topic)
  {
    try {
      if (enableHelp && HelpSystem.showPage(c, "topic" + topic + ".html"))
        return;
    }
    catch (NoClassDefFoundError e) {
    }
    JOptionPane.showMessageDialog(c, Res.bundle.getString(Res.NOT_AVAILABLE),
                                  Res.bundle.getString(Res.ALERT), JOptionPane.INFORMATION_MESSAGE);
  }
}
