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

    public FastStringBuffer() {
        text = new StringBuilder();
    }

    public FastStringBuffer(String s) {
        text = new StringBuilder(s);
    }

    /** A buffer holding c repeated count times. */
    public FastStringBuffer(char c, int count) {
        this(count);
        append(c, count);
    }

    public int length() {
        return text.length();
    }

    public char charAt(int index) {
        return text.charAt(index);
    }

    public int indexOf(FastStringBuffer s, int fromIndex) {
        return text.indexOf(s.toString(), fromIndex);
    }

    public int lastIndexOf(FastStringBuffer s, int fromIndex) {
        return text.lastIndexOf(s.toString(), fromIndex);
    }

    public FastStringBuffer substring(int begin, int end) {
        return new FastStringBuffer(text.substring(begin, end));
    }

    public FastStringBuffer append(char c) {
        text.append(c);
        return this;
    }

    /** Appends c count times. */
    public FastStringBuffer append(char c, int count) {
        for (int i = 0; i < count; i++)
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
