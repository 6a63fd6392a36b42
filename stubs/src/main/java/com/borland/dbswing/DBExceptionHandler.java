/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import com.borland.dx.dataset.DataSet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows an exception to the user in an error dialog, with a Details button for its stack trace.
 * An Exit button, which ends the VM, is offered only after setAllowExit(true); by default there is
 * none. Without a display the exception is printed to System.err instead.
 */
public class DBExceptionHandler {
    private static final DBExceptionHandler instance = new DBExceptionHandler();

    private boolean allowExit;

    public static DBExceptionHandler getInstance() {
        return instance;
    }

    public void setAllowExit(boolean allowExit) {
        this.allowExit = allowExit;
    }

    /**
     * Shows ex in a dialog owned by owner's window (none when owner is null); modal blocks until it
     * is closed. Called from another thread, the dialog is shown later on the event thread.
     * dataSet, the data set the error came from, may be null.
     */
    public static void handleException(DataSet dataSet, final Component owner, final Throwable ex, final boolean modal) {
        if (GraphicsEnvironment.isHeadless()) {
            ex.printStackTrace();
        } else if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    show(owner, ex, modal);
                }
            });
        } else {
            show(owner, ex, modal);
        }
    }

    private static void show(final Component owner, final Throwable ex, boolean modal) {
        String message = ex.getMessage() == null || ex.getMessage().length() == 0 ? ex.toString() : ex.getMessage();
        Object[] options = instance.allowExit ? new Object[] {"OK", "Details", "Exit"} : new Object[] {"OK", "Details"};
        JOptionPane pane = new JOptionPane(DBUtilities.getWrappedText(message), JOptionPane.ERROR_MESSAGE,
            JOptionPane.DEFAULT_OPTION, null, options, options[0]);
        JDialog dialog = pane.createDialog(owner, "Error");
        dialog.setModal(modal);
        pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
            if ("Details".equals(e.getNewValue())) {
                StringWriter trace = new StringWriter();
                ex.printStackTrace(new PrintWriter(trace));
                JScrollPane details = new JScrollPane(new JTextArea(trace.toString()));
                details.setPreferredSize(new Dimension(600, 300));
                JOptionPane.showMessageDialog(owner, details, ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
            } else if ("Exit".equals(e.getNewValue())) {
                System.exit(1);
            }
        });
        dialog.setVisible(true);
    }
}
