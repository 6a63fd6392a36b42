/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.jbuilder.paths), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

import java.awt.Component;

import javax.swing.JFileChooser;

public class PathChooser {
    /** Lets the user pick a folder; null on cancel. */
    public static Url promptForPath(Component parent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return new Url(chooser.getSelectedFile());
    }
}
