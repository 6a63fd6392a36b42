/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The rows of a StorageDataSet without a store, in memory. A row's id is its place in the list
 * and is never reused; deleted rows stay (status 1) for getDeletedRows until the pending changes
 * are reset, then only their status (17) is kept. Every index made here is kept up to date on
 * every change; the sorted ones with the default masks are also listed in getIndices().
 * Stream values are read once and kept as bytes.
 */
class MemoryData extends IndexData {
    private static final Variant NULL = new Variant();

    final StorageDataSet dataSet;
    private Variant[][] rows = new Variant[16][];
    private int[] status = new int[16];
    private int count;
    /** Values before the first update of loaded rows, by row id. */
    private final HashMap originals = new HashMap();
    private final ArrayList all = new ArrayList();

    MemoryData(StorageDataSet dataSet) {
        this.dataSet = dataSet;
    }

    /** The stored value (not a copy). */
    Variant value(long internalRow, int ordinal) {
        Variant[] row = rows[(int) internalRow];
        return row == null || ordinal >= row.length ? NULL : row[ordinal];
    }

    int status(long internalRow) {
        return status[(int) internalRow];
    }

    private Variant[] copy(Variant[] values, int width) throws DataSetException {
        Variant[] row = new Variant[width];
        for (int i = 0; i < width; i++) {
            row[i] = new Variant();
            if (i < values.length) {
                if (values[i].getType() == Variant.INPUTSTREAM) {
                    byte[] bytes = ReadWriteRow.readAll(values[i].getInputStream());
                    row[i].setByteArray(bytes, bytes.length);
                } else {
                    row[i].setVariant(values[i]);
                }
            }
        }
        return row;
    }

    /** Brings every index up to date with the row; a unique index that refuses it throws. */
    private void refresh(long internalRow) throws DataSetException {
        for (int i = 0; i < all.size(); i++) {
            ((MemoryIndex) all.get(i)).refresh(internalRow);
        }
    }

    void dropIndexes() throws DataSetException {
        closeIndexes();
        all.clear();
    }

    public DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter,
            DataRow masterRow, RowVariant[] masterValues, int visibleMask, int invisibleMask) throws DataSetException {
        for (int i = 0; i < all.size(); i++) {
            MemoryIndex index = (MemoryIndex) all.get(i);
            if (index.getVisibleMask() == visibleMask && index.getInvisibleMask() == invisibleMask
                    && sameSort(index.getSort(), sort) && index.getRowFilterListener() == filter) {
                return index;
            }
        }
        MemoryIndex index = new MemoryIndex(this, sort, filter, visibleMask, invisibleMask);
        all.add(index);
        if (sort != null && visibleMask == 14 && invisibleMask == 17) {
            addIndex(index, visibleMask);
        }
        return index;
    }

    public long insertRow(ReadRow row, RowVariant[] values, int status) throws DataSetException {
        if (count == rows.length) {
            Variant[][] grownRows = new Variant[count * 2][];
            System.arraycopy(rows, 0, grownRows, 0, count);
            rows = grownRows;
            int[] grownStatus = new int[count * 2];
            System.arraycopy(this.status, 0, grownStatus, 0, count);
            this.status = grownStatus;
        }
        int id = count++;
        rows[id] = copy(values, dataSet.columnArray().length);
        this.status[id] = status;
        try {
            refresh(id);
        } catch (DataSetException e) {
            rows[id] = null;
            this.status[id] = 17;
            refresh(id);
            throw e;
        }
        return id;
    }

    public void updateStoreRow(long internalRow, RowVariant[] values, Column[] changedColumns) throws DataSetException {
        int id = (int) internalRow;
        Variant[] old = rows[id];
        boolean keep = saveOriginal && !originals.containsKey(Long.valueOf(id));
        rows[id] = copy(values, dataSet.columnArray().length);
        try {
            refresh(id);
        } catch (DataSetException e) {
            rows[id] = old;
            refresh(id);
            throw e;
        }
        if (keep) {
            originals.put(Long.valueOf(id), old);
        }
    }

    public void deleteStoreRow(long internalRow) throws DataSetException {
        int old = status[(int) internalRow];
        setStatus(internalRow, (old & 4) != 0 || !resolvable ? 17 : old | 1);
    }

    public void emptyStoreRow(long internalRow) throws DataSetException {
        deleteStoreRow(internalRow);
    }

    public void restoreStoreRow(long internalRow) throws DataSetException {
        Variant[] original = (Variant[]) originals.remove(Long.valueOf(internalRow));
        if (original != null) {
            rows[(int) internalRow] = original;
        }
        setStatus(internalRow, 8);
    }

    public void openData(StorageDataSet dataSet, boolean adaptRows) {
    }

    public void getVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
        Variant stored = value(internalRow, ordinal);
        if (stored.getType() == Variant.BYTE_ARRAY && dataSet.getColumn(ordinal).getDataType() == Variant.INPUTSTREAM) {
            value.setInputStream(new ByteArrayInputStream(stored.getByteArray(), 0, stored.getArrayLength()));
        } else {
            value.setVariant(stored);
        }
    }

    public void getRowData(long internalRow, Variant[] row) throws DataSetException {
        for (int i = 0; i < row.length; i++) {
            getVariant(internalRow, i, row[i]);
        }
    }

    public int getRowCount() {
        return count;
    }

    public int getStatus(long internalRow) {
        return status[(int) internalRow];
    }

    /** A row that is no longer deleted or updated lets its original go; status 17 forgets the row. */
    public void setStatus(long internalRow, int status) throws DataSetException {
        int id = (int) internalRow;
        this.status[id] = status;
        if ((status & 3) == 0 || status == 17) {
            originals.remove(Long.valueOf(id));
        }
        if (status == 17) {
            rows[id] = null;
        }
        refresh(id);
    }

    public void getOriginalRow(long internalRow, Variant[] row) throws DataSetException {
        Variant[] original = (Variant[]) originals.get(Long.valueOf(internalRow));
        if (original == null) {
            getRowData(internalRow, row);
            return;
        }
        for (int i = 0; i < row.length && i < original.length; i++) {
            row[i].setVariant(original[i]);
        }
    }

    public void getOriginalVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
        Variant[] original = (Variant[]) originals.get(Long.valueOf(internalRow));
        if (original == null) {
            getVariant(internalRow, ordinal, value);
        } else {
            value.setVariant(original[ordinal]);
        }
    }

    /** Pending changes become done: inserted and updated rows are loaded rows, deleted rows are forgotten. */
    void resetPending() throws DataSetException {
        for (int id = 0; id < count; id++) {
            if ((status[id] & 16) == 0) {
                if ((status[id] & 1) != 0) {
                    status[id] = 17;
                    rows[id] = null;
                } else if ((status[id] & 6) != 0) {
                    status[id] = 8;
                }
            }
        }
        originals.clear();
        for (int i = 0; i < all.size(); i++) {
            ((MemoryIndex) all.get(i)).sort();
        }
    }

    // Column changes, applied to the rows at once.

    public void addColumn(Column column) {
        for (int id = 0; id < count; id++) {
            rows[id] = widen(rows[id]);
        }
        for (Iterator i = originals.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            entry.setValue(widen((Variant[]) entry.getValue()));
        }
    }

    private static Variant[] widen(Variant[] row) {
        if (row == null) {
            return null;
        }
        Variant[] grown = new Variant[row.length + 1];
        System.arraycopy(row, 0, grown, 0, row.length);
        grown[row.length] = new Variant();
        return grown;
    }

    public void dropColumn(int ordinal) {
        for (int id = 0; id < count; id++) {
            rows[id] = narrow(rows[id], ordinal);
        }
        for (Iterator i = originals.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            entry.setValue(narrow((Variant[]) entry.getValue(), ordinal));
        }
    }

    private static Variant[] narrow(Variant[] row, int ordinal) {
        if (row == null) {
            return null;
        }
        Variant[] shrunk = new Variant[row.length - 1];
        System.arraycopy(row, 0, shrunk, 0, ordinal);
        System.arraycopy(row, ordinal + 1, shrunk, ordinal, shrunk.length - ordinal);
        return shrunk;
    }

    /** Converts the column's values to the new data type. */
    public void changeColumn(int ordinal, Column oldColumn, Column newColumn) throws DataSetException {
        int type = newColumn.getDataType();
        for (int id = 0; id < count; id++) {
            if (rows[id] != null) {
                Variant converted = new Variant();
                Variant stored = rows[id][ordinal];
                if (stored.getType() == Variant.BYTE_ARRAY && oldColumn.getDataType() == Variant.INPUTSTREAM
                        && type != Variant.BYTE_ARRAY) {
                    converted.setInputStream(stored.getInputStream());
                    stored = converted;
                    converted = new Variant();
                }
                ReadWriteRow.convert(stored, type, converted);
                rows[id][ordinal] = copy(new Variant[] {converted}, 1)[0];
            }
        }
    }
}
