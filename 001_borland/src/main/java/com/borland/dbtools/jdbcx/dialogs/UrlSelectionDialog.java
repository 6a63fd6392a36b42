/*
 * Modal dialog that lets the user pick one connection URL from the list that MetaData.getURLs()
 * supplies. Each constructor creates the child components and layouts and then calls initialize,
 * which runs buildUi and pack; buildUi fills the list and wires the buttons. Ok copies the
 * selected entry into m_selectedUrl and sets m_accepted before disposing, while Cancel only
 * disposes, so callers read isOK and getURL after the modal dialog closes to learn the outcome.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.common.Help;
import com.borland.dx.sql.metadata.MetaData;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class UrlSelectionDialog extends JDialog {

   JPanel m_contentPanel = new JPanel();
   GridBagLayout m_contentLayout;
   JScrollPane m_urlScrollPane;
   JList m_urlList;
   JPanel m_buttonPanel;
   JButton m_okButton;
   JButton m_cancelButton;
   JButton m_helpButton;
   GridBagLayout m_buttonLayout;
   GridLayout m_gridLayout;
   /**
    * Set only by onOk when a list entry is selected; it stays false on Cancel or when the window
    * is closed any other way.
    */
   boolean m_accepted = false;
   String m_selectedUrl = "";

   void showHelp(ActionEvent ae) {
      Help.invoke(this, 7);
   }

   /**
    * Invoked when the cancel button is selected.
    */
   void onCancel(ActionEvent ae) {
      dispose();
   }

   void onOk(ActionEvent ae) {
      // With no selection the index is -1, so both result fields keep their initial values and the
      // dialog still closes.
      if (m_urlList.getSelectedIndex() != -1) {
         m_selectedUrl = (String) m_urlList.getSelectedValue();
         m_accepted = true;
      }
      dispose();
   }

   /**
    * Builds the UI components and wires all necessary listeners.
    */
   void buildUi() throws Exception {
      // The enumeration is copied into a Vector so the JList can be built from it; selecting entry
      // 0 lets Ok succeed without a click, and an empty list leaves nothing selected.
      Enumeration urlList = MetaData.getURLs();
      Vector urls = new Vector();
      while (urlList.hasMoreElements()) {
         urls.addElement(urlList.nextElement());
      }
      m_urlList = new JList(urls);
      if (urls.size() > 0) {
         m_urlList.setSelectedIndex(0);
      }
      m_contentPanel.setLayout(m_contentLayout);
      m_buttonPanel.setLayout(m_buttonLayout);
      m_okButton.setText(Res.bundle.getString(9));
      m_cancelButton.setText(Res.bundle.getString(2));
      m_cancelButton.addActionListener(new ModeBListener(this));
      // Runs after the Cancel text is set, so Ok takes the Cancel button's preferred size and both
      // buttons match.
      m_okButton.setPreferredSize(m_cancelButton.getPreferredSize());
      m_okButton.addActionListener(new ModeCListener(this));
      m_helpButton.setText(Res.bundle.getString(3));
      m_helpButton.setMnemonic(Res.bundle.getString(4).charAt(0));
      m_helpButton.addActionListener(new ModeAListener(this));
      getContentPane().add(m_contentPanel);
      // The URL list sits at grid cell (0,0), spans two columns and has weight 1.0 both ways, so
      // it takes all spare space; the button panel is anchored east below it.
      m_contentPanel.add(m_urlScrollPane, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
      m_contentPanel.add(m_buttonPanel, new GridBagConstraints(1, 4, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));
      m_buttonPanel.add(m_okButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      m_buttonPanel.add(m_cancelButton, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      m_buttonPanel.add(m_helpButton, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
      m_urlScrollPane.getViewport().add(m_urlList);
      m_urlScrollPane.setMinimumSize(new Dimension(1, 1));
   }

   /**
    * Returns true if the user clicks Ok.
    */
   public boolean isOK() {
      return m_accepted;
   }

   /**
    * @return the url the user selected as a string
    */
   public String getURL() {
      return m_selectedUrl;
   }

   /**
    * A failure in buildUi is printed and swallowed, so the dialog can still be shown with only
    * part of its layout built.
    */
   void initialize() {
      try {
         buildUi();
         pack();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Components must exist before initialize runs, since buildUi uses them without checking for
    * null.
    */
   public UrlSelectionDialog(Frame frame, String title) {
      super(frame, title, true);
      m_urlScrollPane = new JScrollPane();
      m_buttonPanel = new JPanel();
      m_okButton = new JButton();
      m_cancelButton = new JButton();
      m_helpButton = new JButton();
      m_contentLayout = new GridBagLayout();
      m_buttonLayout = new GridBagLayout();
      m_gridLayout = new GridLayout();
      m_accepted = false;
      m_selectedUrl = "";
      initialize();
   }

   public UrlSelectionDialog(Dialog dialog, String title) {
      super(dialog, title, true);
      m_urlScrollPane = new JScrollPane();
      m_buttonPanel = new JPanel();
      m_okButton = new JButton();
      m_cancelButton = new JButton();
      m_helpButton = new JButton();
      m_contentLayout = new GridBagLayout();
      m_buttonLayout = new GridBagLayout();
      m_gridLayout = new GridLayout();
      m_accepted = false;
      m_selectedUrl = "";
      initialize();
   }
}
