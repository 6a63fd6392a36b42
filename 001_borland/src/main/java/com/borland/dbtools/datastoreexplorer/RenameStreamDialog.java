/*
 * Modal dialog that renames the data store stream selected in the explorer tree. Construction
 * reads the selected leaf node's name and puts it in both fields: read-only as the old name and
 * editable as the new name. OK checks the new name locally, then passes the rename to the
 * controller and closes only if the controller returns true. Cancel just disposes the dialog.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.ButtonStrip;
import com.borland.dbtools.common.DefaultDialog;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RenameStreamDialog extends DefaultDialog {
  JPanel mainPanel              = new JPanel();
  BorderLayout borderLayout     = new BorderLayout();
  JPanel fieldsPanel            = new JPanel();
  GridBagLayout fieldsLayout    = new GridBagLayout();
  JPanel buttonStrip            = new ButtonStrip();

  GridBagLayout formLayout      = new GridBagLayout();
  JButton okButton              = new JButton();
  JButton cancelButton          = new JButton();
  JLabel oldNameLabel           = new JLabel();
  JTextField oldNameField       = new JTextField();
  JLabel newNameLabel           = new JLabel();
  JTextField newNameField       = new JTextField();

  DataStoreExplorerController controller;

  void onCancel(ActionEvent e) {
    dispose();
  }

  /**
   * Two checks keep the dialog open with a warning: an empty new name, and a name equal to the old
   * one. For example, old "a" and new "a" warns instead of calling the controller.
   */
  void onOk(ActionEvent e) {
    String oldName = oldNameField.getText();
    String newName = newNameField.getText();

    if (newName.length() == 0) {
      DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
            Res.bundle.getString(185),
            JOptionPane.WARNING_MESSAGE
            );
      return;
    }

    if (newName.equals(oldName)) {
      DataStoreExplorerController.displayMessage(Res.bundle.getString(21),
            Res.bundle.getString(186),
            JOptionPane.WARNING_MESSAGE
            );
      return;
    }

    // When renameStore returns false the dialog stays open, so the user can edit the name and
    // retry.
    if (controller.renameStore(oldName, newName))
      dispose();
  }

  void initComponents() throws Exception {
    mainPanel.setLayout(borderLayout);
    fieldsPanel.setLayout(fieldsLayout);

    okButton.setText(Res.bundle.getString(1));
    okButton.addActionListener(new RenameStreamDialogSecondActionForwarder(this));
    cancelButton.setText(Res.bundle.getString(2));
    cancelButton.addActionListener(new RenameStreamDialogFirstActionForwarder(this));

    // The tree's selected node must be a LeafTreeNode when the dialog is built. Any other node
    // type throws ClassCastException, and no selection throws NullPointerException; the
    // constructor catches both and prints them.
    LeafTreeNode node = (LeafTreeNode) controller.window.treeControl.getSelectedNode();
    // The old name cannot be edited, so onOk always compares against the name read when the dialog
    // opened.
    oldNameField.setEnabled(false);
    oldNameField.setText(node.getDataStoreName());
    newNameField.setText(node.getDataStoreName());

    oldNameLabel.setText(Res.bundle.getString(183));
    newNameLabel.setText(Res.bundle.getString(184));

    getContentPane().add(mainPanel);

    mainPanel.add(fieldsPanel, BorderLayout.CENTER);
    // The four components stack in one column at gridy 0 to 3, alternating label and field. Each
    // stretches horizontally with 5-pixel insets on the left and right.
    fieldsPanel.add(oldNameLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    fieldsPanel.add(oldNameField, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    fieldsPanel.add(newNameLabel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
    fieldsPanel.add(newNameField, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));

    mainPanel.add(buttonStrip, BorderLayout.SOUTH);
    buttonStrip.add(okButton);
    buttonStrip.add(cancelButton);

    setDefaultButton(okButton);
  }

  public RenameStreamDialog(DataStoreExplorerController controller) {
    // The dialog is modal and owned by the controller's window. If building the form throws, the
    // trace is printed and pack is skipped, but the constructor still returns the dialog.
    super(controller.window, Res.bundle.getString(182), true);
    this.controller = controller;

    try {
      initComponents();
      pack();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }


}
