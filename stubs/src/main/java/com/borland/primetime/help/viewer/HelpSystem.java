/*
 * Stand-in for an outside help viewer that can't be had (com.borland.primetime.help.viewer):
 * written from this project's callers, not from the viewer's source.
 */
package com.borland.primetime.help.viewer;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Keeps the help folder and shows its pages in a plain HTML window. */
public class HelpSystem {
    private static String helpBase;

    /** The folder the help pages are read from; null means none. */
    public static void setDefaultHelpBase(String folder) {
        helpBase = folder;
    }

    /**
     * Shows the file page of the help folder in a window owned by owner's window, or says there
     * that the folder has no such page. Returns false, showing nothing, when no folder is set.
     */
    public static boolean showPage(Component owner, String page) {
        if (helpBase == null || helpBase.length() == 0)
            return false;
        JEditorPane pane = new JEditorPane();
        pane.setEditable(false);
        File file = new File(helpBase, page);
        if (!file.isFile())
            pane.setText("The help folder " + helpBase + " has no page " + page + ".");
        else {
            try {
                pane.setPage(file.toURI().toURL());
            } catch (IOException e) {
                pane.setText("Cannot read " + file + ": " + e.getMessage());
            }
        }
        Window ownerWindow = (owner == null || owner instanceof Window)
            ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
        JDialog window = new JDialog(ownerWindow, page);
        window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        window.getContentPane().add(new JScrollPane(pane));
        window.setSize(600, 450);
        window.setLocationRelativeTo(owner);
        window.setVisible(true);
        return true;
    }
}
