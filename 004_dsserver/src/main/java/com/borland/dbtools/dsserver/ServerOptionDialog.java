/*
 * Asks for a single text value in a modal dialog and leaves the result in value for the caller to
 * read after show returns. The constructor stores the initial value, title, prompt and sizing text
 * before calling buildUi, which reads them, and then packs. OK or Enter in the field copies the
 * text into value and closes. Cancel and the close box close without touching value, so it keeps
 * the initial text.
 */
package com.borland.dbtools.dsserver;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ServerOptionDialog extends Dialog implements ActionListener {
  String headingText;
  String labelText;
  String title;
  /**
   * Input on construction and output after OK or Enter; it may be the empty string if the field
   * was cleared.
   */
  String value;
  GridBagLayout fieldLayout;
  BorderLayout outerLayout;
  JPanel innerPanel;
  JTextField valueField;
  /**
   * Never added to any panel; it exists only to measure headingText.
   */
  JLabel headingLabel;
  JLabel fieldLabel;
  FlowLayout buttonFlowLayout;
  BorderLayout dialogLayout;
  JButton cancelButton;
  JButton okButton;
  JPanel buttonPanel;
  JPanel fieldPanel;
  JPanel contentPanel = new JPanel();

  public void actionPerformed(ActionEvent ae) {
    Object src = ae.getSource();

    // Enter in the text field fires an action with the field as its source, so Enter acts like OK.
    if (src == okButton || src == valueField) {
        this.value = valueField.getText();
        this.close();
    }
    if (src == cancelButton) {
      this.close();
    }
  }

  void close() {
    this.dispose();
  }

  /**
   * The close box behaves like Cancel, leaving value unchanged.
   */
  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      this.close();
    }
    super.processWindowEvent(e);
  }

  private void buildUi() throws Exception {
    buttonPanel.setBackground(SystemColor.control);
    this.setTitle(this.title);
    this.setResizable(false);
    contentPanel.setBorder(BorderFactory.createEtchedBorder());
    contentPanel.setLayout(dialogLayout);
    fieldPanel.setLayout(fieldLayout);
    okButton.setBackground(SystemColor.control);
    okButton.setText(Res.bundle.getString(16));
    cancelButton.setText(Res.bundle.getString(17));
    fieldLabel.setText(this.labelText);
    headingLabel.setText(this.headingText);
    // the heading text only sizes the input field
    valueField.setPreferredSize(headingLabel.getPreferredSize());
    valueField.setText(this.value);
    valueField.addActionListener(this);
    innerPanel.setLayout(outerLayout);
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    contentPanel.add(innerPanel, BorderLayout.CENTER);
    innerPanel.add(fieldPanel, BorderLayout.CENTER);
    // The label keeps its natural size in column 0, while the field in column 1 takes all extra
    // width.
    fieldPanel.add(fieldLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
    fieldPanel.add(valueField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 0, 0));
    this.add(contentPanel, null);
    buttonPanel.add(okButton, null);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(cancelButton, null);
  }

  public ServerOptionDialog(Frame f, String value, String title, String label, String heading) {
    // true makes the dialog modal, so the caller's show blocks until close runs.
    super(f, true);
    fieldPanel = new JPanel();
    buttonPanel = new JPanel();
    okButton = new JButton();
    cancelButton = new JButton();
    dialogLayout = new BorderLayout();
    buttonFlowLayout = new FlowLayout();
    fieldLabel = new JLabel();
    headingLabel = new JLabel();
    valueField = new JTextField();
    innerPanel = new JPanel();
    outerLayout = new BorderLayout();
    fieldLayout = new GridBagLayout();
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // These must be set before buildUi, which copies them into the title, the label and the field.
    this.value = value;
    this.labelText = label;
    this.title = title;
    this.headingText = heading;
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

}
