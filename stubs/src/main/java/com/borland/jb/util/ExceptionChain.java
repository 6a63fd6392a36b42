/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

import java.io.PrintStream;
import java.util.Vector;

/** The causes that a ChainedException keeps, in the order they were appended. */
public class ExceptionChain {
    private final Vector<Throwable> causes = new Vector<Throwable>();

    public void append(Throwable cause) {
        causes.addElement(cause);
    }

    public void printStackTrace(PrintStream out) {
        for (int i = 0; i < causes.size(); i++) {
            causes.elementAt(i).printStackTrace(out);
        }
    }

    /** The message of the first failure: a chained exception's first cause, else its own text. */
    public static String getOriginalMessage(Throwable t) {
        if (t instanceof ChainedException) {
            ExceptionChain chain = ((ChainedException) t).getExceptionChain();
            if (chain != null && chain.causes.size() > 0) {
                return getOriginalMessage(chain.causes.elementAt(0));
            }
        }
        String message = t.getMessage();
        return message != null ? message : t.toString();
    }
}
