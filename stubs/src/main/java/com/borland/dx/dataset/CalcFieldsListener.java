/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.EventListener;

/**
 * Computes the calculated columns (calc type 1) of a row before it is stored. changedRow holds
 * the row's values; the listener sets the calculated columns in calcRow, which has all columns.
 */
public interface CalcFieldsListener extends EventListener {
    void calcFields(ReadRow changedRow, DataRow calcRow, boolean isPosted) throws DataSetException;
}
