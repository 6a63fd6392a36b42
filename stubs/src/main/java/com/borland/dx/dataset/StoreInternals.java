/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.Locale;

/**
 * What a StorageDataSet asks of its Store. open(ds, current, command, rowArg, aggManager, flag)
 * returns the MatrixData that holds the rows: command 1 opens or creates the table, 2 an index
 * matrix, 3 a result matrix; rowArg -1 asks for the whole table; flag false on a normal open.
 */
public interface StoreInternals {
    boolean isSortable(Column column);

    /** The object to synchronize on while opening; may open the store's connection. */
    Object getOpenMonitor(StorageDataSet dataSet) throws DataSetException;

    void deleteDuplicates(StorageDataSet dataSet) throws DataSetException;

    /** The rows a unique index left out, or null. */
    StorageDataSet getDuplicates(StorageDataSet dataSet) throws DataSetException;

    Locale getLocale();

    boolean isDataStore();

    boolean isReadOnly();

    /** Whether the store holds a table of the data set's store name. */
    boolean exists(StorageDataSet dataSet) throws DataSetException;

    /** Empties the table; returns the data sets that were open on it. */
    StorageDataSet[] empty(StorageDataSet dataSet) throws DataSetException;

    void rename(String oldName, String newName) throws DataSetException;

    void updateProperties(StorageDataSet dataSet) throws DataSetException;

    void attach(StorageDataSet dataSet) throws DataSetException;

    MatrixData open(StorageDataSet dataSet, MatrixData current, int command, int rowArg, AggManager aggManager,
            boolean flag) throws DataSetException;

    void open() throws DataSetException;
}
