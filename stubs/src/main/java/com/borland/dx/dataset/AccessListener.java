/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Told when a data set is closed (AccessEvent id 2). */
public interface AccessListener extends EventListener {
    void accessChange(AccessEvent event);
}
