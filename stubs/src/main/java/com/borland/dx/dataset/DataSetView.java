/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * Another cursor over the rows of a StorageDataSet, with its own position, sort and filter.
 * Opening it opens the StorageDataSet; closing that closes the view.
 */
public class DataSetView extends DataSet {

    /** Closes the view; it shows the rows of storageDataSet when opened again. */
    public void setStorageDataSet(StorageDataSet storageDataSet) throws DataSetException {
        close();
        storage = storageDataSet;
        visibleMask = 14;
        invisibleMask = 17;
    }

    public boolean open() throws DataSetException {
        if (open) {
            return false;
        }
        if (storage == null) {
            DataSetException.dataSetNotOpen();
        }
        storage.open();
        openCursor();
        storage.views.add(this);
        return true;
    }

    public void close() throws DataSetException {
        if (open) {
            post();
            closeView(0);
        }
    }

    void closeView(int reason) {
        closeCursor(reason);
        storage.views.remove(this);
    }
}
