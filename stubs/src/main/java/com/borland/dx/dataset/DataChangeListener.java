/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Told about changes to the rows of a data set: postRow before a row is posted (an exception
 * stops the post), dataChanged after rows were added, changed, deleted or reloaded.
 */
public interface DataChangeListener extends EventListener {
    void dataChanged(DataChangeEvent event);

    void postRow(DataChangeEvent event) throws Exception;
}
