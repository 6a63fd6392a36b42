/*
 * Stand-in for an outside library that can't be had (com.borland.sql): written from this
 * project's callers, not from the library's source.
 */
package com.borland.sql;

/**
 * Implemented by a driver's result sets that can adapt themselves for a reader; callers ask
 * with instanceof first, and no driver here implements it.
 */
public interface SQLAdapter {
    void adapt(int code, Object argument);
}
