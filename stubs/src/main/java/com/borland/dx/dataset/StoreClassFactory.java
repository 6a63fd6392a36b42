/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * Makes the StorageDataSet of a stored table whose catalog names this factory's class. Created
 * with the public no-argument constructor.
 */
public interface StoreClassFactory {
    StorageDataSet getStorageDataSet(Store store, String storeName) throws DataSetException;
}
