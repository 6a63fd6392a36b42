/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * The rows of another index whose status passes the masks, in its order: a store hands out its
 * index of all rows for the views of updated and deleted rows. Read again after every change.
 */
class StatusIndex extends DataIndex {
    private final DirectIndex all;
    private final StorageDataSet storage;
    private long[] ids = new long[0];
    private int count;
    private int seenChanges;
    private RowVariant[] search;

    StatusIndex(DirectIndex all, StorageDataSet storage, int visibleMask, int invisibleMask) {
        super(all.getData(), visibleMask, invisibleMask);
        this.all = all;
        this.storage = storage;
        seenChanges = storage.changes - 1;
    }

    private void load() throws DataSetException {
        if (seenChanges == storage.changes) {
            return;
        }
        seenChanges = storage.changes;
        ids = new long[all.lastRow() + 1];
        count = 0;
        for (int i = 0; i < ids.length; i++) {
            long id = all.internalRow(i);
            int status;
            try {
                status = getData().getStatus(id);
            } catch (DataSetException gone) {
                // A row deleted after its status was reset is still listed by the store's index.
                continue;
            }
            if ((status & getVisibleMask()) != 0 && (status & getInvisibleMask()) == 0) {
                ids[count++] = id;
            }
        }
    }

    public int lastRow() throws DataSetException {
        load();
        return count - 1;
    }

    public long internalRow(int position) throws DataSetException {
        load();
        if (position < 0 || position >= count) {
            throw new DataSetException(DataSetException.NO_CURRENT_ROW, "There is no row " + position + ".");
        }
        return ids[position];
    }

    public int findClosest(long id) throws DataSetException {
        load();
        for (int i = 0; i < count; i++) {
            if (ids[i] == id) {
                internalRow = id;
                return i;
            }
        }
        internalRow = -1;
        return count - 1;
    }

    public int findClosest(long id, int position) throws DataSetException {
        return findClosest(id);
    }

    public void loadSearchValues(Column[] columns, RowVariant[] values) {
        search = values;
    }

    /** Scans from startRow, backward for options 0x04 and 0x40, else forward. */
    public int locate(int startRow, int options) throws DataSetException {
        load();
        int step = (options & 0x44) != 0 ? -1 : 1;
        Variant have = new Variant();
        for (int position = startRow; search != null && position >= 0 && position < count; position += step) {
            boolean match = true;
            for (int i = 0; match && i < locateColumnCount; i++) {
                int ordinal = locateColumns[i].getOrdinal();
                getData().getVariant(ids[position], ordinal, have);
                match = have.isNull() ? search[ordinal].isNull() : have.compareTo(search[ordinal]) == 0;
            }
            if (match) {
                return position;
            }
        }
        return -1;
    }
}
