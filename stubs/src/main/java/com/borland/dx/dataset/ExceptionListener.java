/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told about an exception that a data-aware component did not throw to its caller. */
public interface ExceptionListener extends EventListener {
    void exception(ExceptionEvent event);
}
