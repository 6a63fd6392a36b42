/*
 * Opens the modal license dialog for a store, either from show or later through run. With no
 * parent, showDialog creates an off-screen frame of zero size to own the dialog, makes it visible
 * only when os.name contains Windows, and disposes it afterwards.
 */
package com.borland.dbtools.common;

import com.borland.datastore.info.InfoStore;
import com.borland.datastore.info.LicenseManagerUI;

import java.awt.Component;
import java.awt.Frame;
import java.beans.Beans;

import javax.swing.SwingUtilities;

public class LicenseManager implements Runnable, LicenseManagerUI
{
  InfoStore store;
  Component parent;

  private void showDialog()
  {
    boolean dispose_frame = false;
    if (parent == null)
    {
      dispose_frame = true;
      Frame f = new Frame(Res.bundle.getString(Res.TITLE2));
      parent = f;
      f.setBounds(-4000, -4000, 0, 0);

      if ((System.getProperty("os.name").indexOf("Windows") != -1))
        f.setVisible(true);
    }

    InfoDialog dialog = new InfoDialog(parent, store);
    dialog.show();
    dialog.dispose();

    if (dispose_frame && parent instanceof Frame)
      ((Frame)parent).dispose();
  }

  // Runnable implementation.
  public void run()
  {
    showDialog();
  }

  public void show(Component parent, InfoStore store)
  {
    this.parent = parent;
    this.store = store;

    // The dialog opens here only on the event dispatch thread, and only at design time or when a
    // parent is given; otherwise parent and store are just kept for run.
    if (Beans.isDesignTime() || parent != null)
      if (SwingUtilities.isEventDispatchThread())
        showDialog();
  }

}
