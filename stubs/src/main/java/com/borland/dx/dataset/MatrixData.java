/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/**
 * The rows behind a StorageDataSet. A set with a Store gets its MatrixData from
 * StoreInternals.open; a set without one keeps its rows in memory. Rows are addressed by an
 * internal row id that does not change when rows are sorted or other rows come and go. Each row
 * has status bits: 1 deleted, 2 updated, 4 inserted, 8 loaded, 16 hidden; data set cursors show
 * rows with one of the bits 14 and none of the bits 17.
 *
 * The static methods are for stores, which call them back during open and close. The instance
 * methods with bodies are defaults that a storage overrides where it keeps more.
 */
public abstract class MatrixData {

    // Static helpers for stores.

    /** The current rows of the data set, null while it is closed. */
    public static MatrixData getData(StorageDataSet dataSet) {
        return dataSet.data;
    }

    /**
     * Adds to the data set a copy of every column of columns whose name it lacks, in the order of
     * reference (then the rest). With mergeAttributes, same-named columns of the data set also
     * take the properties they leave unset.
     */
    public static void addUniqueColumns(StorageDataSet dataSet, Column[] columns, Column[] reference,
            boolean mergeAttributes) throws DataSetException {
        if (columns == null) {
            return;
        }
        Column[] order = new Column[columns.length];
        int count = 0;
        for (int i = 0; reference != null && i < reference.length; i++) {
            Column column = find(columns, reference[i].getColumnName());
            if (column != null && find(order, column.getColumnName()) == null) {
                order[count++] = column;
            }
        }
        for (int i = 0; i < columns.length; i++) {
            if (find(order, columns[i].getColumnName()) == null) {
                order[count++] = columns[i];
            }
        }
        for (int i = 0; i < count; i++) {
            Column own = dataSet.hasColumn(order[i].getColumnName());
            if (own == null) {
                dataSet.appendColumn((Column) order[i].clone());
            } else if (mergeAttributes) {
                merge(order[i], own);
            }
        }
    }

    private static Column find(Column[] columns, String name) {
        for (int i = 0; i < columns.length && columns[i] != null; i++) {
            if (identifierEquals(columns[i].getColumnName(), name)) {
                return columns[i];
            }
        }
        return null;
    }

    private static void merge(Column from, Column to) throws DataSetException {
        if (to.getPrecision() == -1) {
            to.setPrecision(from.getPrecision());
        }
        if (to.getScale() == -1) {
            to.setScale(from.getScale());
        }
        if (to.getMaxInline() == 0) {
            to.setMaxInline(from.getMaxInline());
        }
        if (to.getSqlType() == 0) {
            to.setSqlType(from.getSqlType());
        }
        if (to.getDefault() == null && from.getDefault() != null) {
            to.setDefault(from.getDefault());
        }
        if (to.getJavaClass() == null) {
            to.setJavaClass(from.getJavaClass());
        }
        if (to.getLocale() == null) {
            to.setLocale(from.getLocale());
        }
        if (to.getServerColumnName() == null) {
            to.setServerColumnName(from.getServerColumnName());
        }
        if (to.getTableName() == null) {
            to.setTableName(from.getTableName());
        }
        if (to.getSchemaName() == null) {
            to.setSchemaName(from.getSchemaName());
        }
        if (to.getAgg() == null) {
            to.setAgg(from.getAgg());
        }
    }

    /** Runs the data set's CalcFieldsListener on row and keeps the results (getCalcFieldsValues). */
    public static void calcFields(StorageDataSet dataSet, DataRow row) throws DataSetException {
        if (dataSet.calcFieldsListener != null) {
            dataSet.calcFieldsListener.calcFields(row, row, true);
        }
        Variant[] values = dataSet.calcValues;
        Column[] columns = row.columnArray();
        for (int i = 0; values != null && i < columns.length; i++) {
            Column own = dataSet.hasColumn(columns[i].getColumnName());
            if (own != null && own.getOrdinal() < values.length && own.getCalcType() == 1) {
                values[own.getOrdinal()].setVariant(row.values[i]);
            }
        }
    }

    /** Closes the data set for its store. Does nothing when it is closed or closing already. */
    public static void closeData(StorageDataSet dataSet, int mode, boolean finish) throws DataSetException {
        dataSet.closeFromStore(mode, finish, false);
    }

    /** Closes the data set and every view on it for its store; repeated calls do nothing. */
    public static void closeStorage(StorageDataSet dataSet, int mode, boolean finish) throws DataSetException {
        dataSet.closeFromStore(mode, finish, true);
    }

    /** Null when the data set has no aggregate columns or is closed. */
    public static AggManager getAggManager(StorageDataSet dataSet) {
        return dataSet.aggManager;
    }

    /**
     * One value per column, filled by calcFields for the calculated columns; null when the data
     * set has no calculated columns.
     */
    public static Variant[] getCalcFieldsValues(StorageDataSet dataSet) {
        return dataSet.calcValues;
    }

    /** The class a column's values must have (Column.getJavaClass), or null. */
    public static Class getJavaClass(Column column) throws DataSetException {
        if (column.getJavaClass() == null) {
            return null;
        }
        try {
            return Class.forName(column.getJavaClass());
        } catch (Exception e) {
            DataSetException.invalidClass(e, column.getJavaClass());
            return null;
        }
    }

    /** -1 when not set, 0 not resolvable, 1 resolvable. */
    public static int getResolvable(StorageDataSet dataSet) {
        return dataSet.resolvable;
    }

    public static void setResolvable(StorageDataSet dataSet, int resolvable) {
        dataSet.resolvable = resolvable;
    }

    public static StoreClassFactory getStoreClassFactory(StorageDataSet dataSet) {
        return dataSet.getStoreClassFactory();
    }

    /** Names that are equal ignoring case; two nulls are equal. */
    public static boolean identifierEquals(String name1, String name2) {
        return name1 == null ? name2 == null : name1.equalsIgnoreCase(name2);
    }

    /** The rows of the data set were changed from outside: cursors re-read them and listeners are told. */
    public static void processDataChanged(StorageDataSet dataSet) throws DataSetException {
        dataSet.rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
    }

    public static void setResolveOrder(StorageDataSet dataSet, String[] resolveOrder) {
        dataSet.resolveOrder = resolveOrder;
    }

    public static void setTableName(StorageDataSet dataSet, String tableName) {
        dataSet.setTableName(tableName);
    }

    /** Sets the columns of row (found by name) in the stored row internalRow, keeping its indexes. */
    public static void updateRow(StorageDataSet dataSet, long internalRow, DataRow row) throws DataSetException {
        MatrixData data = dataSet.openData();
        RowVariant[] values = dataSet.newRowValues();
        data.getRowData(internalRow, values);
        Column[] columns = row.columnArray();
        Column[] changed = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            changed[i] = dataSet.getColumn(columns[i].getColumnName());
            int ordinal = changed[i].getOrdinal();
            ReadWriteRow.convert(row.values[i], changed[i].getDataType(), values[ordinal]);
            values[ordinal].changed = true;
        }
        dataSet.updateData(internalRow, values, changed);
        dataSet.rowsChanged(null, DataChangeEvent.DATA_CHANGED, -1);
    }

    // Members the data set uses; a storage overrides them.

    public MatrixData getData() {
        return this;
    }

    public String getCalcFieldsName() {
        return null;
    }

    public String getCalcAggFieldsName() {
        return null;
    }

    public int getInsertedRowCount() throws DataSetException {
        return 0;
    }

    /** The indexes kept up to date on every change, or null. */
    public DirectIndex[] getIndices() {
        return null;
    }

    /** Deletes a stored row, keeping the indexes. */
    public void deleteRow(long internalRow) throws DataSetException {
        getRowData(internalRow, new Variant[0]);
        prepareDelete(internalRow);
        emptyStoreRow(internalRow);
    }

    /** Makes the indexes ready to drop the row deleteRow deletes (the row is current). */
    void prepareDelete(long internalRow) throws DataSetException {
    }

    /**
     * An index over the rows: sorted by sort (null keeps storage order), only rows that filter
     * accepts and whose status has a bit of visibleMask and none of invisibleMask.
     */
    public abstract DirectIndex createIndex(StorageDataSet dataSet, SortDescriptor sort, RowFilterListener filter,
            DataRow masterRow, RowVariant[] masterValues, int visibleMask, int invisibleMask) throws DataSetException;

    /** Stores a new row; returns its internal row id (or -1 where rows are addressed by position). */
    public abstract long insertRow(ReadRow row, RowVariant[] values, int status) throws DataSetException;

    public abstract void updateStoreRow(long internalRow, RowVariant[] values, Column[] changedColumns)
            throws DataSetException;

    public abstract void deleteStoreRow(long internalRow) throws DataSetException;

    /** Deletes the row and drops it from the indexes. */
    public abstract void emptyStoreRow(long internalRow) throws DataSetException;

    /** Puts back the values the row had before it was updated. */
    public abstract void restoreStoreRow(long internalRow) throws DataSetException;

    public abstract void openData(StorageDataSet dataSet, boolean adaptRows) throws DataSetException;

    public abstract void getVariant(long internalRow, int ordinal, Variant value) throws DataSetException;

    /** Puts the first row.length values of the row into row. */
    public abstract void getRowData(long internalRow, Variant[] row) throws DataSetException;

    /** The number of stored rows, deleted ones included. */
    public abstract int getRowCount();

    public int getStatus(long internalRow) throws DataSetException {
        return 8;
    }

    public void setStatus(long internalRow, int status) throws DataSetException {
    }

    /** The values before the first update; the current values when the row was not updated. */
    public void getOriginalRow(long internalRow, Variant[] row) throws DataSetException {
        getRowData(internalRow, row);
    }

    public void getOriginalVariant(long internalRow, int ordinal, Variant value) throws DataSetException {
        getVariant(internalRow, ordinal, value);
    }

    public int getOriginalRowId(long internalRow) {
        return (int) internalRow;
    }

    public void setResolved(long internalRow, boolean resolved) {
    }

    /**
     * Copies the rows with pending changes into the given data sets. Only a store's rows need it;
     * the rows of a data set without a store are shown through views (StorageDataSet.getDeletedRows
     * and the like), so the default copies nothing.
     */
    public void getModifiedRows(DataSet updated, DataSet inserted, DataSet deleted) throws DataSetException {
    }

    public void getDeletedRows(DataSet deleted) throws DataSetException {
    }

    /** Shows the deleted rows of dataSet in view. */
    public void getDeletedRows(StorageDataSet dataSet, DataSetView view) throws DataSetException {
        dataSet.bindView(view, 1, 16);
    }

    /** Shows the updated rows of dataSet in view. */
    public void getUpdatedRows(StorageDataSet dataSet, DataSetView view) throws DataSetException {
        dataSet.bindView(view, 2, 17);
    }

    /** Overwrites a row still in status 8 (loaded) with newly loaded values, else adds them. */
    public long replaceLoadedRow(long internalRow, ReadWriteRow original, RowVariant[] values, int status)
            throws DataSetException {
        if (internalRow != -1 && getStatus(internalRow) == 8) {
            updateStoreRow(internalRow, values, null);
            setStatus(internalRow, status);
            return internalRow;
        }
        return insertRow(original, values, status);
    }

    /** The MatrixData to use from now on with these columns. */
    public MatrixData setColumns(StorageDataSet dataSet, Column[] columns) throws DataSetException {
        return this;
    }

    /**
     * Lets the data set go. command 2 closes a cached matrix, 3 returns it; mode 7 is a normal
     * close, 8 a close started by the store. Returns the MatrixData still in use, or null.
     */
    public MatrixData closeDataSet(StorageDataSet dataSet, int command, AggManager aggManager,
            StorageDataSet deltaSet, int mode, boolean finish) throws DataSetException {
        if (deltaSet != null) {
            ((DataSet) deltaSet).close();
        }
        if (aggManager != null) {
            aggManager.close();
        }
        return null;
    }

    // Restructure: prepareRestructure, then column changes, then restructure and commitRestructure.

    public boolean getNeedsRestructure() {
        return false;
    }

    public void prepareRestructure(StorageDataSet dataSet) throws DataSetException {
    }

    public void commitRestructure(StorageDataSet dataSet) throws DataSetException {
    }

    /** Rewrites the rows in the new column layout; null means the data set must open again. */
    public MatrixData restructure(StorageDataSet dataSet, CalcFieldsListener calcFieldsListener,
            CalcAggFieldsListener calcAggFieldsListener) throws DataSetException {
        return null;
    }

    public void moveColumn(int from, int to) throws DataSetException {
    }

    public void changeColumn(int ordinal, Column oldColumn, Column newColumn) throws DataSetException {
    }

    public void dropColumn(int ordinal) throws DataSetException {
    }

    public void addColumn(Column column) throws DataSetException {
    }

    public boolean validColumnType(Column column) {
        return true;
    }

    /** Whether stream values must be copied when they are stored. */
    public boolean copyStreams() {
        return true;
    }

    /** The object reads and writes synchronize on. */
    public Object getDataMonitor() {
        return this;
    }

    /** Opens the side index of a status bit: 1 deleted, 2 updated, 4 inserted rows. */
    public void openPersistentIndex(int statusBit) throws DataSetException {
    }

    /** Opens the indexes the storage keeps; false when it keeps none. */
    public boolean openPersistentIndexes() throws DataSetException {
        return false;
    }

    public void freeFetchIndex() throws DataSetException {
    }

    /** Stops a running sort or restructure. */
    public void cancelOperation() {
    }

    /** The StoreClassFactory class name kept with the rows, or null. */
    public String getStoreClassName() {
        return null;
    }

    public boolean canCalc() {
        return true;
    }
}
