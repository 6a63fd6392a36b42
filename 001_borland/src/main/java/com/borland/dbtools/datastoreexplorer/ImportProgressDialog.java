/*
 * Non-modal dialog with a progress bar, a status label and a cancel button stacked in one GridBag
 * column. Calling show starts a TableImportThread given this dialog before making the window
 * visible, so each call to show launches an import. The cancel button only sets the cancelled
 * flag; nothing in this class stops the thread itself.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ImportProgressDialog extends JDialog
{
  DataStoreExplorerFrame owner;

  DataStorePump dataPump;

  JPanel panel = new JPanel();

  void onCancel(ActionEvent ae)
  {
    // Only records the request; stopping depends on code that reads this flag.
    cancelled = true;
  }

  void initComponents() throws Exception
  {
    panel.setLayout(layout);
    panel.setPreferredSize(new Dimension(250, 100));

    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new ImportProgressActionListener(this));

    getContentPane().add(panel);

    // Only the progress bar gets horizontal weight; the label fills its row and the button keeps
    // its preferred size, centred in row 2.
    panel.add(progressBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                                                  , GridBagConstraints.CENTER
                                                  , GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
    panel.add(statusLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
                                                  , GridBagConstraints.WEST
                                                  , GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    panel.add(cancelButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                                                   , GridBagConstraints.CENTER
                                                   , GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));
  }

  public String getFirstStoreName()
  {
    return firstStoreName;
  }

  public void show()
  {
    // start up the importer thread
    new TableImportThread(this).start();

    // Because the dialog is non-modal, this returns at once and the import thread runs alongside
    // the event thread.
    super.show();
  }

  public ImportProgressDialog(DataStoreExplorerFrame owner, DataStorePump dataPump)
  {
    // The false argument makes the dialog non-modal.
    super(owner, Res.bundle.getString(145), false);

    this.dataPump = dataPump;
    this.owner = owner;

    try
    {
      initComponents();
      pack();
    }
    catch(Exception ex)
    {
      // If layout fails, pack is skipped and the dialog is still constructed.
      ex.printStackTrace();
    }
  }

  GridBagLayout layout = new GridBagLayout();
  JProgressBar progressBar = new JProgressBar();
  JLabel statusLabel = new JLabel();

  JButton cancelButton = new JButton();

  /**
   * Never reset within this class, so a cancelled dialog stays cancelled.
   */
  boolean cancelled = false;
  // the name of the first imported store, returned by getFirstStoreName
  public String firstStoreName = null;
}
