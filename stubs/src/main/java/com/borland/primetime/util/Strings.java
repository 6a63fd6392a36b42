/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.util), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.util;

public class Strings {
    /** Puts args[n] in place of each {n}. Everything else, apostrophes too, stays as written. */
    public static String format(String pattern, String... args) {
        for (int i = 0; i < args.length; i++) {
            pattern = pattern.replace("{" + i + "}", args[i]);
        }
        return pattern;
    }
}
