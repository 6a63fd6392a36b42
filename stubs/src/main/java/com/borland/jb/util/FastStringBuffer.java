/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

/** An unsynchronized text buffer; toString gives back exactly what was appended. */
public class FastStringBuffer {
    private final StringBuilder text;

    public FastStringBuffer(int capacity) {
        text = new StringBuilder(capacity);
    }

    public FastStringBuffer append(char c) {
        text.append(c);
        return this;
    }

    public FastStringBuffer append(String s) {
        text.append(s);
        return this;
    }

    public String toString() {
        return text.toString();
    }
}
