/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.ui), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** A modal dialog with OK and Cancel around a content panel. */
public class DefaultDialog extends JDialog implements ActionListener {
    private JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
    private DialogValidator validator;
    private boolean ok;

    private DefaultDialog(Component owner, String title, JComponent content, DialogValidator validator) {
        super((owner instanceof Window) ? (Window) owner : SwingUtilities.getWindowAncestor(owner), title, ModalityType.APPLICATION_MODAL);
        this.validator = validator;
        JButton cancelButton = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        // Once more, now that wrapped text in the content knows its width and so its height; and
        // never smaller than the content's minimum size
        pack();
        Dimension minimum = content.getMinimumSize();
        setSize(getWidth() + Math.max(0, minimum.width - content.getWidth()),
                getHeight() + Math.max(0, minimum.height - content.getHeight()));
        setLocationRelativeTo(owner);
    }

    /** OK closes only when the validator agrees; Cancel always closes. */
    public void actionPerformed(ActionEvent e) {
        if ((e.getSource() != okButton) || (validator == null) || validator.validateDialog()) {
            ok = (e.getSource() == okButton);
            dispose();
        }
    }

    /**
     * Shows content in a modal dialog and returns, once it is closed, true if OK closed it. On OK
     * the validator is asked, or with none given the content itself when it is a DialogValidator.
     */
    public static boolean showModalDialog(Component owner, String title, JComponent content, DialogValidator validator) {
        if ((validator == null) && (content instanceof DialogValidator)) {
            validator = (DialogValidator) content;
        }
        DefaultDialog dialog = new DefaultDialog(owner, title, content, validator);
        dialog.setVisible(true);
        return dialog.ok;
    }
}
