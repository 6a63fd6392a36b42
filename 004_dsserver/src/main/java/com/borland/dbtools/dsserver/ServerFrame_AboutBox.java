package com.borland.dbtools.dsserver;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class ServerFrame_AboutBox extends Dialog implements ActionListener {
  /**
   * Four rows in a single column, one per text label.
   */
  GridLayout detailsLayout;
  FlowLayout spareLayout;
  FlowLayout flowLayout;
  BorderLayout contentLayout;
  BorderLayout mainLayout;
  JLabel extraLabel;
  JLabel rightsLabel;
  JLabel copyrightLabel;
  JLabel versionLabel;
  JLabel iconLabel;
  JButton okButton;
  JPanel detailsPanel;
  JPanel iconPanel;
  JPanel buttonPanel;
  JPanel contentPanel;
  JPanel mainPanel = new JPanel();

  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();

    if (src == okButton)
      this.close();
  }

  /**
   * Disposes the dialog; a modal show in the caller returns once this runs.
   */
  void close() {
    this.dispose();
  }

  /**
   * Closing is handled before the event is passed on, so the close box disposes the dialog just as
   * OK does.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      this.close();
    }
    super.processWindowEvent(e);
  }

  private void buildUi() throws Exception {
    buttonPanel.setBackground(SystemColor.control);
    iconLabel.setIcon(new ImageIcon(this.getClass().getResource("image/about.gif"))
        );
    this.setTitle(Res.bundle.getString(11));
    this.setResizable(false);
    mainPanel.setBorder(BorderFactory.createEtchedBorder());
    mainPanel.setLayout(mainLayout);
    contentPanel.setLayout(contentLayout);
    buttonPanel.setLayout(flowLayout);
    iconPanel.setLayout(flowLayout);
    iconPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    detailsLayout.setRows(4);
    detailsLayout.setColumns(1);
    versionLabel.setText(
        Res.bundle.getString(12));
    copyrightLabel.setText(
        Res.bundle.getString(13));
    rightsLabel.setText(
        Res.bundle.getString(14));
    extraLabel.setText(Res.bundle.getString(15));
    detailsPanel.setLayout(detailsLayout);
    // The large left inset separates the text from the icon panel on the west side.
    detailsPanel.setBorder(new EmptyBorder(10, 60, 10, 10));
    okButton.setBackground(SystemColor.control);
    okButton.setText(Res.bundle.getString(16));
    okButton.addActionListener(this);
    iconPanel.add(iconLabel, null);
    contentPanel.add(iconPanel, BorderLayout.WEST);
    // A null constraint puts mainPanel in the centre of the dialog's default BorderLayout.
    this.add(mainPanel, null);
    detailsPanel.add(versionLabel, null);
    detailsPanel.add(copyrightLabel, null);
    detailsPanel.add(rightsLabel, null);
    detailsPanel.add(extraLabel, null);
    contentPanel.add(detailsPanel, BorderLayout.CENTER);
    buttonPanel.add(okButton, null);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    // Icon and text go north, and the OK button goes south.
    mainPanel.add(contentPanel, BorderLayout.NORTH);
  }

  public ServerFrame_AboutBox(Frame f) {
    super(f);
    contentPanel = new JPanel();
    buttonPanel = new JPanel();
    iconPanel = new JPanel();
    detailsPanel = new JPanel();
    okButton = new JButton();
    iconLabel = new JLabel();
    versionLabel = new JLabel();
    copyrightLabel = new JLabel();
    rightsLabel = new JLabel();
    extraLabel = new JLabel();
    mainLayout = new BorderLayout();
    contentLayout = new BorderLayout();
    flowLayout = new FlowLayout();
    spareLayout = new FlowLayout();
    detailsLayout = new GridLayout();
    // Lets processWindowEvent see close events.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Packing here gives the caller a real preferred size to centre with.
    pack();
  }

}
