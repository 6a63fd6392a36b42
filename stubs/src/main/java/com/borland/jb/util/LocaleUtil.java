/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.util.Locale;

public class LocaleUtil {
    /** The inverse of Locale.toString: "en", "en_US", "en_US_variant" or "_US". */
    public static Locale getLocale(String s) {
        int first = s.indexOf('_');
        if (first < 0) {
            return new Locale(s);
        }
        int second = s.indexOf('_', first + 1);
        if (second < 0) {
            return new Locale(s.substring(0, first), s.substring(first + 1));
        }
        return new Locale(s.substring(0, first), s.substring(first + 1, second), s.substring(second + 1));
    }
}
