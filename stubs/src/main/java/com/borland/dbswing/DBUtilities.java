/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;

/** Helpers for message dialogs and their owners. */
public class DBUtilities {
    private static final int WIDTH = 70;

    /** The text with line breaks between words so that no line is much longer than 70 characters; its own breaks stay. */
    public static String getWrappedText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 8);
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            String[] words = lines[i].split(" ", -1);
            int width = 0;
            for (int j = 0; j < words.length; j++) {
                if (j > 0 && width + 1 + words[j].length() > WIDTH && width > 0) {
                    out.append('\n');
                    width = 0;
                } else if (j > 0) {
                    out.append(' ');
                    width++;
                }
                out.append(words[j]);
                width += words[j].length();
            }
        }
        return out.toString();
    }

    /** The component itself or its nearest ancestor that is a Frame; null when there is none. */
    public static Frame getFrame(Component component) {
        while (component != null && !(component instanceof Frame)) {
            component = component.getParent();
        }
        return (Frame) component;
    }

    /** The component itself or its nearest ancestor that is a Dialog; null when there is none. */
    public static Dialog getDialog(Component component) {
        while (component != null && !(component instanceof Dialog)) {
            component = component.getParent();
        }
        return (Dialog) component;
    }
}
