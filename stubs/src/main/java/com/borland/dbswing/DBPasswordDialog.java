/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A modal dialog that asks for a user name and a password under a message. OK (or Enter) accepts
 * unless a required field is empty; Cancel, Escape or closing the window leaves isOKPressed false.
 * By default the user name is required and the password is not.
 */
public class DBPasswordDialog extends JDialog {
    private final JTextField userName = new JTextField(20);
    private final JPasswordField password = new JPasswordField(20);
    private boolean userNameRequired = true;
    private boolean passwordRequired;
    private boolean okPressed;

    public DBPasswordDialog(Dialog owner, String message) {
        super(owner, "Log in", true);
        build(message);
    }

    public DBPasswordDialog(Frame owner, String message) {
        super(owner, "Log in", true);
        build(message);
    }

    private void build(String message) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = 2;
        panel.add(new JLabel(message), c);
        c.gridwidth = 1;
        c.gridy = 1;
        panel.add(new JLabel("User name:"), c);
        panel.add(userName, c);
        c.gridy = 2;
        panel.add(new JLabel("Password:"), c);
        panel.add(password, c);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> accept());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        c.gridy = 3;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.EAST;
        panel.add(buttons, c);
        setContentPane(panel);
        getRootPane().setDefaultButton(ok);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    private void accept() {
        JTextField missing = userNameRequired && userName.getText().length() == 0 ? userName
            : passwordRequired && password.getPassword().length == 0 ? password : null;
        if (missing != null) {
            getToolkit().beep();
            missing.requestFocusInWindow();
            return;
        }
        okPressed = true;
        dispose();
    }

    public void setUserNameRequired(boolean required) {
        userNameRequired = required;
    }

    public void setPasswordRequired(boolean required) {
        passwordRequired = required;
    }

    public void setUserName(String name) {
        userName.setText(name);
    }

    public String getUserName() {
        return userName.getText();
    }

    public String getPassword() {
        return new String(password.getPassword());
    }

    public boolean isOKPressed() {
        return okPressed;
    }
}
