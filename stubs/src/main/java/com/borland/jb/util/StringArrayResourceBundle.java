/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A message table kept as an array whose position is the key. Subclasses fill strings in their
 * constructor; the table is never changed here, since some subclasses share one array.
 */
public class StringArrayResourceBundle extends ResourceBundle {
    protected String[] strings;

    public String getString(int index) {
        return strings[index];
    }

    /**
     * Fills {0}, {1}.. by number with String.valueOf of the arguments; apostrophes stay as they
     * are, and a placeholder without an argument stays as text.
     */
    public String format(int index, Object... args) {
        String pattern = strings[index];
        StringBuilder result = new StringBuilder(pattern.length() + 32);
        int start = 0;
        int open;
        while ((open = pattern.indexOf('{', start)) >= 0) {
            int close = pattern.indexOf('}', open);
            int number = close > open + 1 ? parseNumber(pattern.substring(open + 1, close)) : -1;
            if (number < 0 || number >= args.length) {
                result.append(pattern, start, open + 1);
                start = open + 1;
                continue;
            }
            result.append(pattern, start, open).append(String.valueOf(args[number]));
            start = close + 1;
        }
        return result.append(pattern.substring(start)).toString();
    }

    private static int parseNumber(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return -1;
            }
        }
        return Integer.parseInt(text);
    }

    /** The key is the decimal position in the table. */
    protected Object handleGetObject(String key) {
        try {
            int index = Integer.parseInt(key);
            return index >= 0 && index < strings.length ? strings[index] : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Enumeration<String> getKeys() {
        Vector<String> keys = new Vector<String>();
        for (int i = 0; i < strings.length; i++) {
            keys.addElement(Integer.toString(i));
        }
        return keys.elements();
    }
}
