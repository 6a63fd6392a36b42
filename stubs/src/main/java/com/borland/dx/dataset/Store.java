/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** Where a StorageDataSet keeps its rows instead of memory (see StoreInternals). */
public interface Store {
    StoreInternals getStoreInternals();
}
