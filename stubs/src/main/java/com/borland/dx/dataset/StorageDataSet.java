/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TooManyListenersException;

/**
 * A data set that owns its rows. With a Store and a store name its rows live in the store
 * (StoreInternals.open hands back their MatrixData); without a Store they are kept in memory and
 * last until empty() or setColumns(), also while the data set is closed. DataSetViews show the
 * same rows with cursors of their own.
 *
 * Subclasses that load rows from elsewhere open the data set, call addLoadedRow for each row and
 * loadFinished() at the end. Changes made through the cursors are kept with status bits (see
 * MatrixData) and shown by getInsertedRows, getUpdatedRows and getDeletedRows until
 * resetPendingStatus().
 */
public class StorageDataSet extends DataSet {
    Store store;
    String storeName;
    String tableName;
    String schemaName;
    String[] resolveOrder;
    /** -1 not set (resolvable), 0 no, 1 yes. */
    int resolvable = -1;
    private StoreClassFactory storeClassFactory;
    CalcFieldsListener calcFieldsListener;
    private CalcAggFieldsListener calcAggFieldsListener;
    private int metaDataUpdate = 31;
    private int maxDesignRows = -1;

    /** The rows while open. */
    MatrixData data;
    /** The rows of a data set without a store, kept while it is closed. */
    private MemoryData memory;
    AggManager aggManager;
    Variant[] calcValues;
    /** Views open on this data set. */
    final ArrayList views = new ArrayList();
    /** Counts changes to the rows, so cursors know to look again. */
    int changes;
    private int batch;
    private boolean batchChanged;
    private boolean attached;
    private boolean closing;
    private boolean restructuring;
    /** What the store's open monitor was at the last open. */
    private Object openMonitor;

    public StorageDataSet() {
        storage = this;
    }

    // Opening and closing.

    public boolean open() throws DataSetException {
        if (open) {
            return false;
        }
        aggManager = hasCalcType(2) ? new AggManager(this) : null;
        if (store != null) {
            if (storeName == null) {
                DataSetException.invalidStoreName(null);
            }
            StoreInternals internals = store.getStoreInternals();
            if (!attached) {
                internals.attach(this);
                attached = true;
            }
            MatrixData opened;
            openMonitor = internals.getOpenMonitor(this);
            synchronized (openMonitor) {
                opened = internals.open(this, null, 1, -1, aggManager, false);
            }
            data = opened;
            try {
                data.openPersistentIndexes();
                if (data.getData() instanceof IndexData && calcFieldsListener != null) {
                    ((IndexData) data.getData()).setCalcNames(calcFieldsListener.getClass().getName(),
                        calcAggFieldsListener == null ? null : calcAggFieldsListener.getClass().getName());
                }
                openCursor();
            } catch (DataSetException e) {
                data.closeDataSet(this, 0, aggManager, null, 7, false);
                data = null;
                throw e;
            }
        } else {
            if (memory == null) {
                memory = new MemoryData(this);
            }
            memory.resolvable = isResolvable();
            data = memory;
            openCursor();
        }
        calcValues = hasCalcType(1) ? newRowValues() : null;
        return true;
    }

    public void close() throws DataSetException {
        if (!open || closing) {
            return;
        }
        post();
        for (int i = 0; i < views.size(); i++) {
            ((DataSet) views.get(i)).post();
        }
        if (store == null) {
            closeAll(0, 7, false, true);
            return;
        }
        // The store's open monitor is taken before the store's own locks, as open() takes them.
        synchronized (openMonitor) {
            closeAll(0, 7, false, true);
        }
    }

    /** A close the store started (MatrixData.closeData / closeStorage); does nothing when closed or closing. */
    void closeFromStore(int mode, boolean finish, boolean withViews) throws DataSetException {
        if (open && !closing) {
            closeAll(1, mode, finish, withViews);
        }
    }

    private void closeAll(int reason, int mode, boolean finish, boolean withViews) throws DataSetException {
        closing = true;
        try {
            if (withViews) {
                ArrayList open = new ArrayList(views);
                for (int i = 0; i < open.size(); i++) {
                    ((DataSetView) open.get(i)).closeView(reason);
                }
            }
            closeCursor(reason);
            if (store != null && data != null) {
                data.closeDataSet(this, 0, aggManager, null, mode, finish);
            }
        } finally {
            data = null;
            aggManager = null;
            calcValues = null;
            restructuring = false;
            closing = false;
        }
    }

    /** The rows, which must be open. */
    MatrixData openData() throws DataSetException {
        if (data == null) {
            DataSetException.dataSetNotOpen();
        }
        return data;
    }

    private boolean hasCalcType(int calcType) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getCalcType() == calcType) {
                return true;
            }
        }
        return false;
    }

    // Properties.

    public Store getStore() {
        return store;
    }

    /** Changing the store of an open data set closes it. */
    public void setStore(Store store) throws DataSetException {
        if (store != this.store) {
            close();
            this.store = store;
            attached = false;
        }
    }

    public String getStoreName() {
        return storeName;
    }

    /** Changing the store name of an open data set closes it. */
    public void setStoreName(String storeName) throws DataSetException {
        if (!MatrixData.identifierEquals(storeName, this.storeName)) {
            close();
            this.storeName = storeName;
            attached = false;
        }
    }

    /** The table the rows came from (for resolving). */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String[] getResolveOrder() {
        return resolveOrder;
    }

    /** The store's locale; null without a store. */
    public Locale getLocale() {
        return store == null ? null : store.getStoreInternals().getLocale();
    }

    public boolean isResolvable() {
        return resolvable != 0;
    }

    public void setResolvable(boolean resolvable) {
        this.resolvable = resolvable ? 1 : 0;
    }

    public StoreClassFactory getStoreClassFactory() {
        return storeClassFactory;
    }

    public CalcFieldsListener getCalcFieldsListener() {
        return calcFieldsListener;
    }

    /** Computes the calculated columns (calc type 1) of each row as it is stored. */
    public void addCalcFieldsListener(CalcFieldsListener listener) throws TooManyListenersException {
        if (calcFieldsListener != null && calcFieldsListener != listener) {
            throw new TooManyListenersException();
        }
        calcFieldsListener = listener;
    }

    public CalcAggFieldsListener getCalcAggFieldsListener() {
        return calcAggFieldsListener;
    }

    public void addCalcAggFieldsListener(CalcAggFieldsListener listener) throws TooManyListenersException {
        if (calcAggFieldsListener != null && calcAggFieldsListener != listener) {
            throw new TooManyListenersException();
        }
        calcAggFieldsListener = listener;
    }

    /** Which metadata a loading subclass takes from its source: 31 all (the default), 0 none. */
    public void setMetaDataUpdate(int metaDataUpdate) {
        this.metaDataUpdate = metaDataUpdate;
    }

    public int getMetaDataUpdate() {
        return metaDataUpdate;
    }

    /** How many rows a loading subclass loads at design time; -1 all. */
    public void setMaxDesignRows(int maxDesignRows) {
        this.maxDesignRows = maxDesignRows;
    }

    /**
     * A progress message of a long operation (code 13). Nothing here shows progress, so the
     * message is dropped.
     */
    public void statusMessage(int code, String message) {
    }

    /** Stops a running sort, restructure or load of the rows. */
    public void cancelOperation() {
        if (data != null) {
            data.cancelOperation();
            if (data.getData() instanceof IndexData && ((IndexData) data.getData()).loadCancel != null) {
                ((IndexData) data.getData()).loadCancel.cancelLoad();
            }
        }
    }

    // Columns.

    public Column[] cloneColumns() {
        Column[] copy = new Column[columns.length];
        for (int i = 0; i < copy.length; i++) {
            copy[i] = (Column) columns[i].clone();
        }
        return copy;
    }

    /** Replaces the columns; the rows of a data set without a store are dropped. */
    public void setColumns(Column[] columns) throws DataSetException {
        if (open && store != null) {
            throw new DataSetException(DataSetException.DATA_SET_OPEN, "Close the data set " + storeName
                + " before replacing its columns.");
        }
        for (int i = 0; i < columns.length; i++) {
            columns[i].setOrdinal(i);
        }
        this.columns = (Column[]) columns.clone();
        memory = null;
        if (open) {
            memory = new MemoryData(this);
            memory.resolvable = isResolvable();
            data = memory;
            reopenCursors();
            calcValues = hasCalcType(1) ? newRowValues() : null;
        }
    }

    void appendColumn(Column column) {
        Column[] grown = new Column[columns.length + 1];
        System.arraycopy(columns, 0, grown, 0, columns.length);
        column.setOrdinal(columns.length);
        grown[columns.length] = column;
        columns = grown;
    }

    public void addColumn(Column column) throws DataSetException {
        if (hasColumn(column.getColumnName()) != null) {
            throw new DataSetException(DataSetException.DUPLICATE_COLUMN, "There is a column " + column.getColumnName()
                + " already.");
        }
        MatrixData target = changeTarget();
        if (target != null) {
            target.addColumn(column);
        }
        appendColumn(column);
        columnsChanged();
    }

    /**
     * Replaces the column at ordinal. On an open data set with a store, a change of name,
     * caption, default and the like is saved at once; a change of type or size waits for
     * restructure().
     */
    public void changeColumn(int ordinal, Column column) throws DataSetException {
        Column old = getColumn(ordinal);
        boolean layout = old.getDataType() != column.getDataType() || old.getPrecision() != column.getPrecision()
            || old.getScale() != column.getScale() || old.getMaxInline() != column.getMaxInline()
            || old.getCalcType() != column.getCalcType();
        if (open && store != null && !layout) {
            post();
            replaceColumn(ordinal, column);
            store.getStoreInternals().updateProperties(this);
            return;
        }
        MatrixData target = changeTarget();
        if (target != null) {
            target.changeColumn(ordinal, old, column);
        }
        replaceColumn(ordinal, column);
        columnsChanged();
    }

    private void replaceColumn(int ordinal, Column column) {
        Column[] copy = (Column[]) columns.clone();
        column.setOrdinal(ordinal);
        copy[ordinal] = column;
        columns = copy;
    }

    public void dropColumn(String columnName) throws DataSetException {
        int ordinal = getColumn(columnName).getOrdinal();
        MatrixData target = changeTarget();
        if (target != null) {
            target.dropColumn(ordinal);
        }
        Column[] shrunk = new Column[columns.length - 1];
        for (int i = 0, j = 0; i < columns.length; i++) {
            if (i != ordinal) {
                columns[i].setOrdinal(j);
                shrunk[j++] = columns[i];
            }
        }
        columns = shrunk;
        columnsChanged();
    }

    /** Posts pending edits and answers the rows a column change goes to (null: none yet). */
    private MatrixData changeTarget() throws DataSetException {
        if (open) {
            post();
            for (int i = 0; i < views.size(); i++) {
                ((DataSet) views.get(i)).post();
            }
            if (store != null) {
                if (!restructuring) {
                    data.prepareRestructure(this);
                    restructuring = true;
                }
                return data;
            }
        }
        return memory;
    }

    private void columnsChanged() throws DataSetException {
        if (open && store == null) {
            memory.dropIndexes();
            reopenCursors();
            calcValues = hasCalcType(1) ? newRowValues() : null;
        } else if (memory != null) {
            memory.dropIndexes();
        }
    }

    private void reopenCursors() throws DataSetException {
        reopenCursor();
        for (int i = 0; i < views.size(); i++) {
            ((DataSet) views.get(i)).reopenCursor();
        }
        rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
    }

    /** Whether column changes of an open data set with a store wait for restructure(). */
    public boolean getNeedsRestructure() {
        return open && store != null && data.getNeedsRestructure();
    }

    /** Rewrites the stored rows in the changed column layout and opens the data set again. */
    public void restructure() throws DataSetException {
        if (!open || store == null || !restructuring) {
            return;
        }
        post();
        MatrixData result = data.restructure(this, calcFieldsListener, calcAggFieldsListener);
        data.commitRestructure(this);
        restructuring = false;
        if (result != null) {
            data = result;
            reopenCursors();
            return;
        }
        ArrayList openViews = new ArrayList(views);
        closeAll(7, 7, false, true);
        open();
        for (int i = 0; i < openViews.size(); i++) {
            ((DataSet) openViews.get(i)).open();
        }
    }

    // Rows.

    /** Deletes every row, pending changes included. An open data set stays open. */
    public void empty() throws DataSetException {
        if (store != null) {
            boolean wasOpen = open;
            ArrayList openViews = new ArrayList(views);
            StorageDataSet[] reopen = store.getStoreInternals().empty(this);
            for (int i = 0; reopen != null && i < reopen.length; i++) {
                if (!reopen[i].isOpen()) {
                    reopen[i].open();
                }
            }
            if (wasOpen) {
                open();
                for (int i = 0; i < openViews.size(); i++) {
                    ((DataSet) openViews.get(i)).open();
                }
            }
            return;
        }
        memory = null;
        if (open) {
            cancel();
            for (int i = 0; i < views.size(); i++) {
                ((DataSet) views.get(i)).cancel();
            }
            memory = new MemoryData(this);
            memory.resolvable = isResolvable();
            data = memory;
            reopenCursors();
        }
    }

    /** The rows a unique sort left out (stores only), or null. */
    public StorageDataSet getDuplicates() throws DataSetException {
        return store == null ? null : store.getStoreInternals().getDuplicates(this);
    }

    /** Drops the index of the current sort. */
    public void dropIndex() throws DataSetException {
        dropIndex(sort, null);
    }

    /** Drops the index with that sort and filter; false when there is none. */
    public boolean dropIndex(SortDescriptor sort, RowFilterListener filter) throws DataSetException {
        MatrixData rows = openData().getData();
        return rows instanceof IndexData
            && ((IndexData) rows).dropIndex(sort, getLocale(), filter, visibleMask, invisibleMask);
    }

    public boolean indexExists(SortDescriptor sort, RowFilterListener filter) throws DataSetException {
        MatrixData rows = openData().getData();
        return rows instanceof IndexData
            && ((IndexData) rows).findIndex(sort, getLocale(), filter, visibleMask, invisibleMask) != null;
    }

    /** Shows in view the rows inserted since the last resetPendingStatus (opens both). */
    public void getInsertedRows(DataSetView view) throws DataSetException {
        open();
        bindView(view, 4, 1);
    }

    /** Shows in view the rows updated since the last resetPendingStatus (opens both). */
    public void getUpdatedRows(DataSetView view) throws DataSetException {
        open();
        data.getUpdatedRows(this, view);
        openChangesView(view, 2, 17);
    }

    /** Shows in view the rows deleted since the last resetPendingStatus (opens both). */
    public void getDeletedRows(DataSetView view) throws DataSetException {
        open();
        data.getDeletedRows(this, view);
        openChangesView(view, 1, 16);
    }

    /** A store only binds the view to the rows (setStorageDataSet): it shows those of the status. */
    private static void openChangesView(DataSetView view, int visibleMask, int invisibleMask)
            throws DataSetException {
        if (!view.isOpen()) {
            view.visibleMask = visibleMask;
            view.invisibleMask = invisibleMask;
            view.open();
        }
    }

    void bindView(DataSetView view, int visibleMask, int invisibleMask) throws DataSetException {
        view.setStorageDataSet(this);
        view.visibleMask = visibleMask;
        view.invisibleMask = invisibleMask;
        view.open();
    }

    /**
     * Marks the pending changes as done (after they were saved elsewhere): inserted and updated
     * rows become loaded rows, deleted rows are forgotten.
     */
    public void resetPendingStatus() throws DataSetException {
        MatrixData rows = openData();
        int[][] masks = {{4, 1}, {2, 17}, {1, 16}};
        for (int m = 0; m < masks.length; m++) {
            DirectIndex changed = rows.createIndex(this, null, null, null, null, masks[m][0], masks[m][1]);
            if (!(changed instanceof MemoryIndex)) {
                changed = new StatusIndex(changed, this, masks[m][0], masks[m][1]);
            }
            long[] ids = new long[changed.lastRow() + 1];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = changed.internalRow(i);
            }
            for (int i = 0; i < ids.length; i++) {
                rows.setResolved(ids[i], true);
                rows.setStatus(ids[i], masks[m][0] == 1 ? 17 : 8);
            }
        }
        rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
    }

    /** Adds a row from the subclass's source: values by column ordinal, stored as loaded (status 8). */
    protected void addLoadedRow(Variant[] values) throws DataSetException {
        MatrixData rows = openData();
        final RowVariant[] row = newRowValues();
        for (int i = 0; i < row.length && i < values.length; i++) {
            if (values[i] != null) {
                convert(values[i], columns[i].getDataType(), row[i]);
                row[i].changed = true;
            }
        }
        ReadRow loaded = new ReadRow() {
            Column[] columnArray() {
                return StorageDataSet.this.columnArray();
            }

            public void getVariant(int ordinal, Variant value) {
                value.setVariant(row[ordinal]);
            }
        };
        calc(loaded, row);
        rows.insertRow(loaded, row, 8);
        changes++;
    }

    /** Ends a load: cursors go to the first row and listeners are told. */
    protected void loadFinished() throws DataSetException {
        rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
        first();
    }

    // Used by the cursors.

    RowVariant[] newRowValues() {
        RowVariant[] values = new RowVariant[columns.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = new RowVariant(columns[i].getDataType());
        }
        return values;
    }

    void readValue(long internalRow, int ordinal, Variant value) throws DataSetException {
        if (aggManager != null && columns[ordinal].getCalcType() == 2) {
            aggManager.getValue(internalRow, ordinal, value);
        } else {
            data.getVariant(internalRow, ordinal, value);
        }
    }

    /** Runs the CalcFieldsListener for a row about to be stored and keeps the calculated values. */
    void calc(ReadRow changedRow, RowVariant[] values) throws DataSetException {
        if (calcFieldsListener == null) {
            return;
        }
        DataRow calcRow = new DataRow(this);
        changedRow.copyTo(calcRow);
        calcFieldsListener.calcFields(changedRow, calcRow, true);
        for (int i = 0; i < values.length; i++) {
            if (columns[i].getCalcType() == 1) {
                values[i].setVariant(calcRow.values[i]);
            }
        }
    }

    long insertData(ReadRow row, RowVariant[] values, int status) throws DataSetException {
        return openData().insertRow(row, values, status);
    }

    /**
     * Stores new values of a row: the indexes it changes let go of it, the original is kept when
     * the row is loaded and resolvable, and it gets status updated.
     */
    void updateData(long internalRow, RowVariant[] values, Column[] changed) throws DataSetException {
        MatrixData rows = openData();
        rows.getRowData(internalRow, new Variant[0]);
        int status = rows.getStatus(internalRow);
        if (rows.getData() instanceof IndexData) {
            IndexData indexed = (IndexData) rows.getData();
            indexed.markIndexesForUpdate(values);
            indexed.prepareUpdate();
            indexed.saveOriginal = indexed.resolvable && (status & 6) == 0;
            rows.updateStoreRow(internalRow, values, changed);
            rows.setStatus(internalRow, indexed.saveRow(status) | (indexed.saveOriginal ? 2 : 0));
            indexed.saveOriginal = false;
        } else {
            rows.updateStoreRow(internalRow, values, changed);
        }
    }

    void deleteData(long internalRow) throws DataSetException {
        openData().deleteRow(internalRow);
    }

    /** Counts a change and tells the cursors: origin gets kind and position, the others DATA_CHANGED. */
    void rowsChanged(DataSet origin, int kind, int position) {
        changes++;
        if (aggManager != null) {
            aggManager.reset();
        }
        if (batch > 0) {
            batchChanged = true;
            return;
        }
        fireDataChange(origin == this ? kind : DataChangeEvent.DATA_CHANGED, origin == this ? position : -1);
        ArrayList open = new ArrayList(views);
        for (int i = 0; i < open.size(); i++) {
            DataSet view = (DataSet) open.get(i);
            view.fireDataChange(origin == view ? kind : DataChangeEvent.DATA_CHANGED, origin == view ? position : -1);
        }
    }

    void beginBatch() {
        batch++;
    }

    void endBatch() {
        if (--batch == 0 && batchChanged) {
            batchChanged = false;
            rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
        }
    }

    /**
     * Posts the pending edit. A data set whose rows come from a database (QueryDataSet) also
     * sends its changes back there.
     */
    public void saveChanges() throws DataSetException {
        post();
    }
}
