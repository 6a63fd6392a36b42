/*
 * Stand-in for an outside library that can't be had (com.borland.jb.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jb.util;

/** An exception that keeps the exceptions that caused it. */
public interface ChainedException {
    ExceptionChain getExceptionChain();
}
