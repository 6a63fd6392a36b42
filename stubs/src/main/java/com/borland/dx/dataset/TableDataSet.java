/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * A StorageDataSet that can fill itself from a text file (setDataFile): on open, a table that
 * has no rows yet (with a store: that the store does not hold yet) is loaded from the file, and
 * a data set without columns takes them from the file's schema.
 */
public class TableDataSet extends StorageDataSet {
    private TextDataFile dataFile;

    public void setDataFile(TextDataFile dataFile) {
        this.dataFile = dataFile;
    }

    public boolean open() throws DataSetException {
        if (open || dataFile == null) {
            return super.open();
        }
        if (getColumnCount() == 0) {
            setColumns(dataFile.readColumns());
        }
        boolean fresh = store == null || storeName != null && !store.getStoreInternals().exists(this);
        boolean opened = super.open();
        if (opened && fresh && getRowCount() == 0) {
            dataFile.load(this);
        }
        return opened;
    }
}
