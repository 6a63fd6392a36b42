/*
 * Stand-in for an outside library that can't be had (com.borland.jb.io): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.io;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/** A buffered output stream; close flushes the buffer and closes the wrapped stream. */
public class FastBufferedOutputStream extends BufferedOutputStream {
    public FastBufferedOutputStream(OutputStream out) {
        super(out);
    }

    public FastBufferedOutputStream(OutputStream out, int size) {
        super(out, size);
    }
}
