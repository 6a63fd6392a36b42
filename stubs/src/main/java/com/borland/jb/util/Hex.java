/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

public class Hex {
    /** The hex digit of each nibble value 0 to 15. */
    public static char[] chars = "0123456789ABCDEF".toCharArray();
}
