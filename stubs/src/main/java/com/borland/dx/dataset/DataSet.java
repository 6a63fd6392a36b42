/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.ArrayList;

/**
 * A cursor over the rows of a StorageDataSet: the StorageDataSet itself, or a DataSetView with
 * its own position, sort and filter. Rows are numbered from 0 in the cursor's order. Values are
 * read from the current row; setting a value starts editing it (editRow), insertRow starts a
 * new row, and post() stores the edit. Moving to another row or closing posts a pending edit.
 * After next() fails the cursor is past the end and inBounds() is false.
 */
public abstract class DataSet extends ReadWriteRow {
    private static final int BROWSE = 0;
    private static final int EDIT = 1;
    private static final int INSERT = 2;

    /** The storage whose rows this cursor shows (this for a StorageDataSet). */
    StorageDataSet storage;
    DirectIndex index;
    boolean open;
    SortDescriptor sort;
    int visibleMask = 14;
    int invisibleMask = 17;

    private int row = -1;
    private boolean pastEnd;
    private long rowId;
    private int rowIdPosition = -1;
    private int seenChanges;
    private int editState = BROWSE;
    private RowVariant[] edit;
    private long editId;
    private boolean eventsEnabled = true;
    private boolean eventsMissed;
    private final ArrayList accessListeners = new ArrayList();
    private final ArrayList dataChangeListeners = new ArrayList();
    private final ArrayList openListeners = new ArrayList();

    /** Opens the cursor (and its storage); false when it was open already. */
    public abstract boolean open() throws DataSetException;

    /** Posts a pending edit and closes the cursor. */
    public abstract void close() throws DataSetException;

    public boolean isOpen() {
        return open;
    }

    public StorageDataSet getStorageDataSet() {
        return storage;
    }

    Column[] columnArray() {
        return storage == null || storage == this ? columns : storage.columnArray();
    }

    // Opening and closing.

    /** Binds the cursor to its storage's rows; the storage's data is open. */
    void openCursor() throws DataSetException {
        index = makeIndex(sort);
        open = true;
        editState = BROWSE;
        seenChanges = storage.changes;
        rowIdPosition = -1;
        pastEnd = false;
        row = index.lastRow() >= 0 ? 0 : -1;
        ArrayList listeners = new ArrayList(openListeners);
        for (int i = 0; i < listeners.size(); i++) {
            ((OpenAdapter) listeners.get(i)).opening(this);
        }
    }

    DirectIndex makeIndex(SortDescriptor sort) throws DataSetException {
        MatrixData data = storage.data;
        // A transactional store hands out a wrapper; the indexes are kept on the rows it wraps.
        MatrixData rows = data.getData();
        DirectIndex found = null;
        if (rows instanceof IndexData) {
            found = ((IndexData) rows).findIndex(sort, storage.getLocale(), null, visibleMask, invisibleMask);
        }
        if (found != null) {
            return shown(found);
        }
        DirectIndex created = data.createIndex(storage, sort, null, null, null, visibleMask, invisibleMask);
        // A new sorted index joins the indexes the rows keep up to date.
        if (rows instanceof IndexData && sort != null && created.isIndexMaintained()
                && ((IndexData) rows).findIndex(sort, storage.getLocale(), null, visibleMask, invisibleMask) == null) {
            ((IndexData) rows).addIndex(created, visibleMask);
        }
        return shown(created);
    }

    /**
     * The index, or the rows of it with this cursor's status: a store's indexes of changed rows
     * may show rows whose status changed since, or all rows.
     */
    DirectIndex shown(DirectIndex index) {
        if (index instanceof MemoryIndex || visibleMask == 14) {
            return index;
        }
        return new StatusIndex(index, storage, visibleMask, invisibleMask);
    }

    /** Tells the close to listeners and lets the rows go; a pending edit is dropped. */
    void closeCursor(int reason) {
        if (!open) {
            return;
        }
        ArrayList listeners = new ArrayList(openListeners);
        for (int i = 0; i < listeners.size(); i++) {
            ((OpenAdapter) listeners.get(i)).closing(this);
        }
        listeners = new ArrayList(accessListeners);
        AccessEvent event = new AccessEvent(this, 2, reason);
        for (int i = 0; i < listeners.size(); i++) {
            event.dispatch((AccessListener) listeners.get(i));
        }
        open = false;
        index = null;
        editState = BROWSE;
        edit = null;
        rowIdPosition = -1;
    }

    /** Binds the cursor to a new index of its storage, staying on the same row where it can. */
    void reopenCursor() throws DataSetException {
        index = makeIndex(sort);
        editState = BROWSE;
        edit = null;
        seenChanges = storage.changes - 1;
        sync();
    }

    // Position.

    private MatrixData data() throws DataSetException {
        if (!open) {
            DataSetException.dataSetNotOpen();
        }
        return storage.data;
    }

    /** Follows changes others made to the rows: back to the same row, or the nearest position. */
    private void sync() throws DataSetException {
        if (seenChanges == storage.changes) {
            return;
        }
        seenChanges = storage.changes;
        if (rowIdPosition >= 0) {
            int position = index.findClosest(rowId);
            if (position >= 0 && index.getInternalRow() == rowId) {
                row = position;
            }
        }
        rowIdPosition = -1;
        int count = index.lastRow() + 1;
        if (pastEnd || row > count) {
            row = count;
        } else if (row == count) {
            row = count - 1;
        }
    }

    private int count() throws DataSetException {
        return index.lastRow() + 1;
    }

    long currentId() throws DataSetException {
        data();
        sync();
        if (row < 0 || row >= count()) {
            throw new DataSetException(DataSetException.NO_CURRENT_ROW, "The data set has no current row.");
        }
        if (rowIdPosition != row) {
            rowId = index.internalRow(row);
            rowIdPosition = row;
        }
        return rowId;
    }

    /** The internal row id of the current row (see MatrixData). */
    public long getInternalRow() throws DataSetException {
        if (editState == INSERT) {
            throw new DataSetException(DataSetException.NO_CURRENT_ROW, "The new row is not posted yet.");
        }
        return currentId();
    }

    private void moveTo(int position) {
        row = position;
        pastEnd = false;
        rowIdPosition = -1;
    }

    /** The rows of the cursor, a new row being inserted included. */
    public int getRowCount() throws DataSetException {
        if (!open) {
            return 0;
        }
        sync();
        return count() + (editState == INSERT ? 1 : 0);
    }

    /** The current position (the new row's while inserting). */
    public int getRow() throws DataSetException {
        if (open && editState != INSERT) {
            sync();
        }
        return row;
    }

    public boolean inBounds() throws DataSetException {
        if (!open) {
            return false;
        }
        if (editState == INSERT) {
            return true;
        }
        sync();
        return row >= 0 && row < count();
    }

    public void first() throws DataSetException {
        data();
        post();
        moveTo(count() > 0 ? 0 : -1);
    }

    public void last() throws DataSetException {
        data();
        post();
        moveTo(count() - 1);
    }

    /** Moves to the next row; at the end, moves past it and answers false. */
    public boolean next() throws DataSetException {
        data();
        post();
        sync();
        if (row + 1 < count()) {
            moveTo(row + 1);
            return true;
        }
        moveTo(count());
        pastEnd = true;
        return false;
    }

    /** Moves to the row before; at the start, moves before it and answers false. */
    public boolean prior() throws DataSetException {
        data();
        post();
        sync();
        if (row - 1 >= 0 && row - 1 < count()) {
            moveTo(row - 1);
            return true;
        }
        moveTo(-1);
        return false;
    }

    /** Moves to the row at that position; false (not moving) when there is none. */
    public boolean goToRow(int position) throws DataSetException {
        data();
        post();
        sync();
        if (position < 0 || position >= count()) {
            return false;
        }
        moveTo(position);
        return true;
    }

    /**
     * Moves to a row whose values equal those of the columns of values (matched by name).
     * Options: 0x20 first match, 0x40 last, 0x02 next after the current row, 0x04 prior; 0x01
     * the last column of values matches as a prefix; 0x08 strings ignore case; 0x80 same values
     * as before. False when there is no match (the cursor stays).
     */
    public boolean locate(ReadRow values, int options) throws DataSetException {
        data();
        post();
        sync();
        Column[] own = columnArray();
        Column[] given = values.getColumns();
        Column[] search = new Column[given.length];
        RowVariant[] searchValues = new RowVariant[own.length];
        for (int i = 0; i < own.length; i++) {
            searchValues[i] = new RowVariant(own[i].getDataType());
        }
        Variant value = new Variant();
        for (int i = 0; i < given.length; i++) {
            search[i] = getColumn(given[i].getColumnName());
            values.getVariant(given[i].getOrdinal(), value);
            convert(value, search[i].getDataType(), searchValues[search[i].getOrdinal()]);
        }
        int start;
        if ((options & 0x40) != 0) {
            start = count() - 1;
        } else if ((options & 0x02) != 0) {
            start = row + 1;
        } else if ((options & 0x04) != 0) {
            start = row - 1;
        } else {
            start = 0;
        }
        if (start < 0 || start >= count()) {
            return false;
        }
        int found = index.locate(start, search, searchValues, options);
        if (found < 0) {
            return false;
        }
        moveTo(found);
        return true;
    }

    // Sort and filter.

    public SortDescriptor getSort() {
        return sort;
    }

    /** Orders the cursor by sort (null: storage order), building the index when it is missing. */
    public void setSort(SortDescriptor sort) throws DataSetException {
        if (open) {
            post();
            switchIndex(makeIndex(sort));
        }
        this.sort = sort;
    }

    private void switchIndex(DirectIndex newIndex) throws DataSetException {
        long id = inBounds() ? currentId() : -1;
        index = newIndex;
        rowIdPosition = -1;
        int position = id >= 0 ? index.findClosest(id) : -1;
        moveTo(position >= 0 && index.getInternalRow() == id ? position : count() > 0 ? 0 : -1);
        fireDataChange(DataChangeEvent.DATA_CHANGED, -1);
    }

    // Values.

    public void getVariant(int ordinal, Variant value) throws DataSetException {
        getColumn(ordinal);
        if (editState != BROWSE) {
            value.setVariant(edit[ordinal]);
        } else {
            storage.readValue(currentId(), ordinal, value);
        }
    }

    /**
     * The value of the row at a position, without moving the cursor; the row being edited or
     * inserted gives its pending value.
     */
    public void getVariant(int ordinal, int position, Variant value) throws DataSetException {
        getColumn(ordinal);
        data();
        sync();
        if (editState != BROWSE && position == row) {
            value.setVariant(edit[ordinal]);
            return;
        }
        int stored = editState == INSERT && position > row ? position - 1 : position;
        storage.readValue(index.internalRow(stored), ordinal, value);
    }

    /** Sets a value of the current row, starting an edit of it when none is pending. */
    public void setVariant(int ordinal, Variant value) throws DataSetException {
        Column column = getColumn(ordinal);
        if (editState == BROWSE) {
            editRow();
        }
        convert(value, column.getDataType(), edit[ordinal]);
        edit[ordinal].changed = true;
    }

    public boolean isEditing() {
        return editState != BROWSE;
    }

    public boolean isEditingNewRow() {
        return editState == INSERT;
    }

    /** Starts editing the current row. */
    public void editRow() throws DataSetException {
        if (editState != BROWSE) {
            return;
        }
        long id = currentId();
        RowVariant[] values = storage.newRowValues();
        storage.data.getRowData(id, values);
        for (int i = 0; i < values.length; i++) {
            values[i].changed = false;
        }
        edit = values;
        editId = id;
        editState = EDIT;
    }

    /** Starts a new row before or after the current one, with the columns' defaults. */
    public void insertRow(boolean before) throws DataSetException {
        data();
        post();
        sync();
        int position = row < 0 ? 0 : before ? row : Math.min(row + 1, count());
        RowVariant[] values = storage.newRowValues();
        Column[] own = columnArray();
        for (int i = 0; i < own.length; i++) {
            Variant defaultValue = own[i].getDefaultValue();
            if (defaultValue != null) {
                convert(defaultValue, own[i].getDataType(), values[i]);
                values[i].changed = true;
            }
        }
        edit = values;
        editState = INSERT;
        moveTo(position);
        fireDataChange(DataChangeEvent.ROW_ADDED, position);
    }

    /** Stores the pending edit or new row. */
    public void post() throws DataSetException {
        if (editState == BROWSE) {
            return;
        }
        DataChangeEvent event = new DataChangeEvent(this, DataChangeEvent.POST_ROW, row);
        ArrayList listeners = new ArrayList(dataChangeListeners);
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((DataChangeListener) listeners.get(i)).postRow(event);
            } catch (Exception e) {
                DataSetException.throwExceptionChain(e);
            }
        }
        Column[] own = columnArray();
        for (int i = 0; i < own.length; i++) {
            if (own[i].isRequired() && edit[i].isNull()) {
                throw new ValidationException(DataSetException.VALUE_REQUIRED, "The column " + own[i].getColumnName()
                    + " needs a value.");
            }
        }
        storage.calc(this, edit);
        long id;
        int kind;
        if (editState == INSERT) {
            id = storage.insertData(this, edit, 4);
            kind = DataChangeEvent.ROW_ADDED;
        } else {
            ArrayList changed = new ArrayList();
            for (int i = 0; i < own.length; i++) {
                if (edit[i].changed) {
                    changed.add(own[i]);
                }
            }
            id = editId;
            storage.updateData(id, edit, (Column[]) changed.toArray(new Column[changed.size()]));
            kind = DataChangeEvent.ROW_CHANGED;
        }
        int position = row;
        editState = BROWSE;
        edit = null;
        seenChanges = storage.changes + 1;
        rowIdPosition = -1;
        int found = id >= 0 ? index.findClosest(id) : kind == DataChangeEvent.ROW_ADDED ? count() - 1 : position;
        if (found >= 0 && (id < 0 || index.getInternalRow() == id)) {
            position = found;
        }
        moveTo(Math.min(position, count() - 1));
        storage.rowsChanged(this, kind, row);
    }

    /** Drops the pending edit or new row. */
    public void cancel() throws DataSetException {
        if (editState == BROWSE) {
            return;
        }
        boolean inserting = editState == INSERT;
        editState = BROWSE;
        edit = null;
        if (inserting) {
            int position = row;
            moveTo(Math.min(row, count() - 1));
            fireDataChange(DataChangeEvent.ROW_DELETED, position);
        } else {
            fireDataChange(DataChangeEvent.ROW_CHANGED, row);
        }
    }

    /** Deletes the current row (a new row is just dropped); the cursor stays at the same position. */
    public void deleteRow() throws DataSetException {
        if (editState == INSERT) {
            cancel();
            return;
        }
        cancel();
        long id = currentId();
        int position = row;
        storage.deleteData(id);
        seenChanges = storage.changes + 1;
        moveTo(Math.min(position, count() - 1));
        storage.rowsChanged(this, DataChangeEvent.ROW_DELETED, position);
    }

    /** Deletes every row the cursor shows. */
    public void deleteAllRows() throws DataSetException {
        data();
        cancel();
        storage.beginBatch();
        try {
            while (count() > 0) {
                moveTo(0);
                deleteRow();
            }
        } finally {
            storage.endBatch();
        }
    }

    /** Adds a row with the values of the columns of row that this data set has too (by name). */
    /** A row that fails to post is cancelled, so no insert stays pending. */
    public void addRow(ReadRow row) throws DataSetException {
        insertRow(false);
        row.copyTo(this);
        try {
            post();
        } catch (DataSetException e) {
            cancel();
            throw e;
        }
    }

    /** Whether posting checks anything (required columns). */
    public boolean hasValidations() {
        Column[] own = columnArray();
        for (int i = 0; i < own.length; i++) {
            if (own[i].isRequired()) {
                return true;
            }
        }
        return false;
    }

    // Listeners.

    /** Stops (false) or restarts change events; restarting sends one for what was missed. */
    public void enableDataSetEvents(boolean enable) {
        eventsEnabled = enable;
        if (enable && eventsMissed) {
            eventsMissed = false;
            fireDataChange(DataChangeEvent.DATA_CHANGED, -1);
        }
    }

    void fireDataChange(int id, int position) {
        if (!eventsEnabled) {
            eventsMissed = true;
            return;
        }
        DataChangeEvent event = new DataChangeEvent(this, id, position);
        ArrayList listeners = new ArrayList(dataChangeListeners);
        for (int i = 0; i < listeners.size(); i++) {
            event.dispatch((DataChangeListener) listeners.get(i));
        }
    }

    public void addDataChangeListener(DataChangeListener listener) {
        dataChangeListeners.add(listener);
    }

    public void removeDataChangeListener(DataChangeListener listener) {
        dataChangeListeners.remove(listener);
    }

    public void addAccessListener(AccessListener listener) {
        accessListeners.add(listener);
    }

    public void removeAccessListener(AccessListener listener) {
        accessListeners.remove(listener);
    }

    public void addOpenListener(OpenAdapter listener) {
        openListeners.add(listener);
    }

    public void removeOpenListener(OpenAdapter listener) {
        openListeners.remove(listener);
    }
}
