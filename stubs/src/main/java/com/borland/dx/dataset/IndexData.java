/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.Locale;

/**
 * Rows with the indexes kept on them. indexes holds the indexes that follow every change; the
 * side indexes list the deleted (deleteIndex), updated (updateIndex) and inserted (insertIndex)
 * rows. An update goes: markIndexesForUpdate, prepareUpdate on the indexes (row current),
 * updateStoreRow, which calls indexUpdate. A delete goes: prepareDelete on the indexes (row
 * current), emptyStoreRow, which calls indexDelete. The rows keep their side indexes themselves.
 */
public abstract class IndexData extends MatrixData {
    /** Whether changes are kept for resolving (originals of updated rows, deleted rows). */
    public boolean resolvable;
    protected DirectIndex[] indexes = new DirectIndex[0];
    protected int indexesLength;
    protected DirectIndex insertIndex;
    protected DirectIndex updateIndex;
    protected DirectIndex deleteIndex;
    /** How many indexes the last markIndexesForUpdate marked. */
    protected int indexUpdateCount;
    /** Set while updating a row whose first values must be kept (for resolving). */
    protected boolean saveOriginal;

    private boolean[] marked = new boolean[0];
    private String calcFieldsName;
    private String calcAggFieldsName;
    private InternalRow internalReadRow;
    LoadCancel loadCancel;

    /** visibleMask 1, 2 or 4 makes it the deleted, updated or inserted rows index. */
    public void addIndex(DirectIndex index, int visibleMask) {
        if (visibleMask == 1) {
            deleteIndex = index;
        } else if (visibleMask == 2) {
            updateIndex = index;
        } else if (visibleMask == 4) {
            insertIndex = index;
        } else {
            if (indexesLength == indexes.length) {
                DirectIndex[] grown = new DirectIndex[indexesLength * 2 + 2];
                System.arraycopy(indexes, 0, grown, 0, indexesLength);
                indexes = grown;
            }
            indexes[indexesLength++] = index;
        }
    }

    public DirectIndex[] getIndices() {
        if (indexesLength == 0) {
            return null;
        }
        DirectIndex[] list = new DirectIndex[indexesLength];
        System.arraycopy(indexes, 0, list, 0, indexesLength);
        return list;
    }

    /**
     * The index with that sort (a sort that names an index but no keys matches by name), filter
     * and masks, or null.
     */
    public DirectIndex findIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int visibleMask,
            int invisibleMask) {
        for (int i = 0; i < indexesLength; i++) {
            DirectIndex index = indexes[i];
            if (index.getVisibleMask() == visibleMask && index.getInvisibleMask() == invisibleMask
                    && sameSort(index.getSort(), sort) && index.hasRowFilterListener(filter)) {
                return index;
            }
        }
        return null;
    }

    static boolean sameSort(SortDescriptor have, SortDescriptor wanted) {
        if (have == null || wanted == null) {
            return have == wanted;
        }
        if (wanted.getKeys() == null && wanted.getIndexName() != null) {
            return wanted.getIndexName().equalsIgnoreCase(have.getIndexName());
        }
        return have.equals(wanted);
    }

    /** Drops and closes the index findIndex finds; false when there is none. */
    public boolean dropIndex(SortDescriptor sort, Locale locale, RowFilterListener filter, int visibleMask,
            int invisibleMask) throws DataSetException {
        DirectIndex index = findIndex(sort, locale, filter, visibleMask, invisibleMask);
        if (index == null) {
            return false;
        }
        index.dropIndex();
        index.close();
        for (int i = 0; i < indexesLength; i++) {
            if (indexes[i] == index) {
                System.arraycopy(indexes, i + 1, indexes, i, indexesLength - i - 1);
                indexes[--indexesLength] = null;
                break;
            }
        }
        return true;
    }

    public void closeIndexes() throws DataSetException {
        for (int i = 0; i < indexesLength; i++) {
            indexes[i].close();
        }
        DirectIndex[] side = {insertIndex, updateIndex, deleteIndex};
        for (int i = 0; i < side.length; i++) {
            if (side[i] != null) {
                side[i].close();
            }
        }
        indexes = new DirectIndex[0];
        indexesLength = 0;
        insertIndex = null;
        updateIndex = null;
        deleteIndex = null;
    }

    /** Marks the indexes whose keys the new values change (RowVariant.changed). */
    public void markIndexesForUpdate(RowVariant[] values) throws DataSetException {
        marked = new boolean[indexesLength];
        indexUpdateCount = 0;
        for (int i = 0; i < indexesLength; i++) {
            if (indexes[i].markForUpdate(values)) {
                marked[i] = true;
                indexUpdateCount++;
            }
        }
    }

    /** Lets the marked indexes take the current row out before it changes. */
    void prepareUpdate() throws DataSetException {
        for (int i = 0; i < indexesLength && i < marked.length; i++) {
            if (marked[i]) {
                indexes[i].prepareUpdate();
            }
        }
    }

    /** Puts the updated row back into the marked indexes. */
    public void indexUpdate(long internalRow) throws DataSetException {
        for (int i = 0; i < indexesLength && i < marked.length; i++) {
            if (marked[i]) {
                indexes[i].updateStore(internalRow);
            }
        }
        indexUpdateCount = 0;
    }

    void prepareDelete(long internalRow) throws DataSetException {
        for (int i = 0; i < indexesLength; i++) {
            if (indexes[i].isIndexMaintained()) {
                indexes[i].prepareDelete();
            }
        }
    }

    /**
     * Takes a deleted row out of every index it is in, and hands it to the index of deleted rows
     * (which the rows got ready while deleting it, as they take it out of their side indexes).
     */
    public void indexDelete(long internalRow) throws DataSetException {
        for (int i = 0; i < indexesLength; i++) {
            if (indexes[i].isIndexMaintained()) {
                indexes[i].deleteStore(internalRow);
            }
        }
        if (deleteIndex != null) {
            deleteIndex.addStore(internalRow);
        }
    }

    /**
     * The status to keep for a row being updated: its loaded, inserted and updated bits. The
     * caller adds 2 (updated) when the original is saved.
     */
    public int saveRow(int oldStatus) {
        return oldStatus & 14;
    }

    /** The class names of the listeners that compute calculated and aggregate columns. */
    public void setCalcNames(String calcFieldsName, String calcAggFieldsName) {
        this.calcFieldsName = calcFieldsName;
        this.calcAggFieldsName = calcAggFieldsName;
    }

    public String getCalcFieldsName() {
        return calcFieldsName;
    }

    public String getCalcAggFieldsName() {
        return calcAggFieldsName;
    }

    /** Registers a running load; StorageDataSet.cancelOperation stops it. Null when it ended. */
    public void setLoadCancel(StorageDataSet dataSet, LoadCancel loadCancel) {
        this.loadCancel = loadCancel;
    }

    /** Removes a row completely, keeping the indexes. */
    public void emptyRow(long internalRow) throws DataSetException {
        deleteRow(internalRow);
    }

    /** A row of dataSet's columns that reads any stored row of this data (setInternalRow). */
    public InternalRow getInternalReadRow(StorageDataSet dataSet) throws DataSetException {
        if (internalReadRow == null || internalReadRow.dataSet != dataSet) {
            internalReadRow = new InternalRow(dataSet, this);
        }
        return internalReadRow;
    }

    public int getInsertedRowCount() throws DataSetException {
        return insertIndex == null ? 0 : insertIndex.lastRow() + 1;
    }
}
