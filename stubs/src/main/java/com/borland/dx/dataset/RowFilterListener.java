/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Decides which rows an index shows. Each call starts with a response that rejects the row; the
 * listener calls add() on it to keep the row.
 */
public interface RowFilterListener extends EventListener {
    void filterRow(ReadRow row, RowFilterResponse response) throws DataSetException;
}
