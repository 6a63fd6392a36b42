/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** Told when a data set is opened or about to be closed; override what is needed. */
public class OpenAdapter {
    public void opening(DataSet dataSet) {
    }

    public void closing(DataSet dataSet) {
    }
}
