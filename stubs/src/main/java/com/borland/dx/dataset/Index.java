/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** A DirectIndex that is an index of its own, not a wrapper around another one. */
public abstract class Index extends DirectIndex {
}
