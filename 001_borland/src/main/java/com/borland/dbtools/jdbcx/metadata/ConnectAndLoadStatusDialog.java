/*
 * Modal status dialog shown while a ConnectAndLoadThread works on a database or table target, with
 * a progress label and a Cancel button. Both package-level constructors set the title and call
 * init, which stores the targets, registers a DialogOpenedAdapter as window listener and builds
 * the layout; startLoading then creates and starts the loader thread. setStatusMessage, setError
 * and setErrorMessage are public for reporting progress and failure, and exitWithSuccess is the
 * only path that clears the canceled flag, so callers test isCanceled and getError after the modal
 * show returns.
 */
package com.borland.dbtools.jdbcx.metadata;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConnectAndLoadStatusDialog extends JDialog {
   DatabaseInfo m_databaseInfo = null;
   TableInfo m_tableInfo = null;
   ConnectAndLoadThread m_loader = null;
   JPanel m_contentPanel = new JPanel();
   GridBagLayout m_layout = new GridBagLayout();
   JButton m_cancelButton = new JButton();
   JLabel m_statusLabel = new JLabel();
   ImageIcon m_connectingIcon;
   /**
    * Starts true, so every close other than exitWithSuccess, including closing the window itself,
    * reads as canceled.
    */
   boolean m_canceled = true;
   String m_errorMessage = null;
   Exception m_error = null;
   boolean m_finished = false;

   void m_cancelButton_actionPerformed(ActionEvent ae) {
      if (m_loader != null) {
         try {
            // Failures while stopping are ignored so the dialog always closes, whereas shutDown
            // lets them propagate.
            m_loader.stopAllThreads();
         }
         catch (Exception e) {}
      }
      m_canceled = true;
      dispose();
   }

   void buildUi() {
      setStatusMessage(Res.bundle.getString(4));
      m_contentPanel.setLayout(m_layout);
      m_contentPanel.setMinimumSize(new Dimension(225, 150));
      m_cancelButton.setText(Res.bundle.getString(5));
      m_cancelButton.addActionListener(new DialogActionHandler(this));
      getContentPane().add(m_contentPanel);
      m_contentPanel.add(m_cancelButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 100, 5, 100), 0, 0));
      m_contentPanel.add(m_statusLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 25, 5, 5), 0, 0));
      // The icon is loaded relative to this class's package, from image/connecting.gif on the
      // classpath.
      m_connectingIcon = new ImageIcon(getClass().getResource("image/connecting.gif"));
      m_statusLabel.setIcon(m_connectingIcon);
   }

   void startLoading() {
      try {
         // Brief pause before the loader thread starts.
         Thread.sleep(300);
      }
      catch (Exception e) {}
      m_loader = new ConnectAndLoadThread(this);
      m_loader.start();
   }

   public void shutDown() {
      if (m_loader != null) {
         m_loader.stopAllThreads();
      }
   }

   public boolean isCanceled() {
      return m_canceled;
   }

   public Exception getError() {
      return m_error;
   }

   public void setError(Exception ex) {
      m_error = ex;
   }

   public String getErrorMessage() {
      return m_errorMessage;
   }

   public void setErrorMessage(String msg) {
      m_errorMessage = msg;
   }

   public void exitWithSuccess() {
      m_canceled = false;
      dispose();
   }

   public void setStatusMessage(String message) {
      m_statusLabel.setText(message);
   }

   public DatabaseInfo getDatabaseInfo() {
      return m_databaseInfo;
   }

   void init(DatabaseInfo databaseInfo, TableInfo tableInfo) {
      m_databaseInfo = databaseInfo;
      m_tableInfo = tableInfo;
      this.addWindowListener(new DialogOpenedAdapter(this));
      try {
         buildUi();
         pack();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   public void show() {
      // Packing again before showing sizes the dialog to whatever status text was set after
      // construction.
      pack();
      super.show();
   }

   ConnectAndLoadStatusDialog(Frame frame, DatabaseInfo databaseInfo,
   TableInfo tableInfo) {
      super(frame, Res.bundle.getString(3), true);
      init(databaseInfo, tableInfo);
   }

   ConnectAndLoadStatusDialog(Dialog dialog, DatabaseInfo databaseInfo,
   TableInfo tableInfo) {
      super(dialog, Res.bundle.getString(3), true);
      init(databaseInfo, tableInfo);
   }

   /**
    * Each public constructor sets one of the database or table targets and passes null for the
    * other.
    */
   public ConnectAndLoadStatusDialog(Frame frame, TableInfo tableInfo) {
      this(frame, null, tableInfo);
   }

   public ConnectAndLoadStatusDialog(Frame frame, DatabaseInfo databaseInfo) {
      this(frame, databaseInfo, null);
   }

   public ConnectAndLoadStatusDialog(Dialog dialog, DatabaseInfo databaseInfo) {
      this(dialog, databaseInfo, null);
   }
}
