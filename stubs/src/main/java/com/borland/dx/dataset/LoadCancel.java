/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** A running load or restructure that can be asked to stop. */
public interface LoadCancel {
    void cancelLoad();
}
