/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.io.PrintStream;

/** Where diagnostic dumps are printed. */
public class Diagnostic {
    public static PrintStream out = System.err;
}
