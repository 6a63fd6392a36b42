/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/** Answers a question a long operation asks (see ResponseEvent). */
public interface ResponseListener extends EventListener {
    void response(ResponseEvent event);
}
