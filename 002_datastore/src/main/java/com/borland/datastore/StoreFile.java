/*
 * Manages one store file of a data store: the block allocation bitmap, the catalog of named
 * streams, and the in-memory maps of open blob streams and open datasets, while acting as its own
 * page owner in the shared buffer cache. Opening a dataset runs through a catalog lookup,
 * loadProperties (which parses the stored key=value text into StreamProperties and codecs) and
 * openStorageMatrix (which registers a DataSetNode). Creating one runs through createResult and
 * toText, which writes the text that loadProperties reads back. New blocks come from allocBlock,
 * which takes a clear bit from the bitmap page that selectBlock makes current under allocLock.
 * Connections of the file form a list headed by connections and linked through masterConnection.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.AggManager;
import com.borland.dx.dataset.AggOperator;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreClassFactory;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.jb.io.FastBufferedOutputStream;
import com.borland.jb.util.EventMulticaster;
import com.borland.jb.util.FastStringBuffer;
import com.borland.jb.util.LocaleUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.Vector;

/**
 * Passes itself as file and owner in its buffer cache calls, and answers the cache's canUpdate,
 * canWrite, canDelete and accepts callbacks for those pages.
 */
class StoreFile extends CursorBase {
    /**
     * True only while allocLock is held during a bitmap change. canWrite refuses to write bitmap
     * pages while it is set.
     */
    private boolean writing;
    /**
     * Number of blocks the file holds. attach derives it from the file length, create starts it at
     * 2, and growBlocks adds 64 at a time.
     */
    int blockCount;
    Object owner;
    /**
     * Source of page versions for a sub store: getOrLoadPage asks it instead of reading the file.
     */
    LogCursor logCursor;
    long createTime;
    long accessTime;
    long changeTime;
    /**
     * Makes isReadOnly true and keeps block allocations and frees out of the transaction log.
     */
    boolean isSubStore;
    BufferCache pageFactory;
    StoreFile parentFile;
    /**
     * Head of the connection list. registerConnection pushes onto it and detachConnection unlinks
     * from it.
     */
    DataStoreConnection connections;
    /**
     * Column definitions of the ten-column sys.DIR directory table built by getInfoSet.
     */
    private Column[] storeColumns;
    /**
     * Shared store behind every connection's directory table. getMatrix ignores tables whose data
     * is this adapter.
     */
    private ReadOnlyStore storeAdapter;
    /**
     * Catalog of stream entries. It is null once closeStore has run, and createResult and
     * getMatrix test for that.
     */
    StreamDeleter catalog;
    DataStore dataStore;
    boolean opened;
    /**
     * Page number that selectBlock last loaded as the current bitmap page.
     */
    private int rootBlock;
    /**
     * Bitmap page currently selected. accepts clears this reference when the cache hands that page
     * elsewhere, so the next selectBlock reloads it.
     */
    private PageBuffer currentPage;
    /**
     * Byte index in the current bitmap page where findFreeBit resumes. Bitmap bytes start at 11,
     * after the page header bytes 1 to 10.
     */
    private int freeSlot;
    /**
     * The data array of currentPage, refreshed whenever selectBlock switches pages.
     */
    private byte[] bitmap;
    /**
     * Block that getPage is reading, or -1. canWrite refuses to write that block so the cache does
     * not flush it mid-read.
     */
    int pageIndex;
    /**
     * Linked ViewNodes of open blob streams, looked up by name.
     */
    private ViewNode streamMap;
    /**
     * Linked DataSetNodes of open datasets, looked up by store name.
     */
    private DataSetNode storeMap;
    /**
     * Highest block number handed out by allocateBlock since attach or create.
     */
    int maxUsedBlock;
    /**
     * First block covered by the bitmap page where the free-block search starts. updateBit moves
     * it down when a lower block is freed.
     */
    int freeStart;
    /**
     * Blocks that one bitmap page covers: one bit per block over all but 12 bytes of the page.
     * With 4096-byte blocks this is (4096 - 12) * 8 = 32672.
     */
    private int blocksPerPage;
    /**
     * Monitor for lastChange, separate from this object's monitor so markIfOld can read it while
     * other locks are held.
     */
    private Object readLock;
    /**
     * Monitor that serializes every bitmap update, free search and file growth; an empty array
     * serves as the lock object.
     */
    private Object allocLock = new PageBuffer[0];
    /**
     * Time stamp read by markIfOld: pages stamped earlier than this are marked so canUpdate holds
     * them back.
     */
    private long lastChange;

    /**
     * Returns a cursor over an empty store. A store that already has rows is closed, emptied and
     * reopened with a copy of its own columns, so the given columns apply only when the store
     * starts out empty.
     */
    final CachedRowCursor createEmptyStorage(DataStoreConnection connection, String storeName, Column[] columns,
            int resolvable) throws DataSetException {
        CachedRowCursor cursor = openOrCreateStorage(connection, storeName, columns, resolvable);
        if (cursor.getRowCount() > 0) {
            StorageDataSet storage = cursor.storage;
            ((DataSet) storage).close();
            storage.empty();
            cursor = openOrCreateStorage(connection, storeName, storage.cloneColumns(), resolvable);
        }
        return cursor;
    }

    final CachedRowCursor openStorage(DataStoreConnection connection, String storeName) throws DataSetException {
        return openOrCreateStorage(connection, storeName, null, -1);
    }

    /**
     * A null connection falls back to the data store itself. An already open store with a class
     * name is obtained through that class's StoreClassFactory; otherwise a plain StorageDataSet is
     * used, with the given resolvable value. The lookup runs under this monitor, but the dataset
     * is opened outside it because opening calls back into openMatrixData, which takes the
     * connection lock before this one.
     */
    final CachedRowCursor openOrCreateStorage(DataStoreConnection connection, String storeName, Column[] columns,
            int resolvable) throws DataSetException {
        if (connection == null) {
            connection = dataStore;
        }
        String className = null;
        StorageDataSet storageDataSet;
        synchronized (this) {
            StoreDataSet loadTable = findStore(storeName);
            if (loadTable != null && (className = loadTable.getStoreClassName()) != null) {
                storageDataSet = connection.loadStoreClassFactory(className).getStorageDataSet(connection, storeName);
                ((DataSet) storageDataSet).close();
            } else {
                storageDataSet = new StorageDataSet();
                MatrixData.setResolvable(storageDataSet, resolvable);
            }
        }
        storageDataSet.setStoreName(storeName);
        storageDataSet.setStore(connection);
        if (columns != null) {
            storageDataSet.setColumns(columns);
        }
        ((DataSet) storageDataSet).open();
        StoreDataSet storeData = StoreDataSet.fromSet(storageDataSet);
        // Opening can reveal a class name that was not known at lookup time. The recursive call
        // looks the store up again so the dataset of the right class serves it, and the first
        // dataset is then closed.
        if (storeData.getStoreClassName() != null && className == null) {
            // The store needs its own StorageDataSet class: reopen through its factory.
            CachedRowCursor realStorage = openOrCreateStorage(connection, storeName, columns, resolvable);
            ((DataSet) storageDataSet).close();
            return realStorage;
        }
        Cursor cursor = ((BaseDataView) storeData).cursor;
        // The returned cursor shares the store cursor's buffer. Its variants follow the caller's
        // columns when given, otherwise the opened dataset's.
        CachedRowCursor view = new CachedRowCursor(((BaseDataView) storeData).cursor, cursor.buffer);
        view.storage = storageDataSet;
        ((Cursor) view).variants = BaseDataView.createVariants(
                columns == null ? ((ReadRow) storageDataSet).getColumns() : columns);
        return view;
    }

    /**
     * Writer side of lastChange; see markIfOld for the reader.
     */
    final void setLastChange(long timeStamp) {
        synchronized (readLock) {
            this.lastChange = timeStamp;
        }
    }

    final long getLastChange() {
        synchronized (readLock) {
            return lastChange;
        }
    }

    /**
     * Hands the transaction's end to the lock manager under this monitor, so no catalog change on
     * this file interleaves with it.
     */
    final synchronized boolean commitStore(DataStoreConnection txCon, boolean commit) throws DataSetException {
        return dataStore.lockManager.detach(txCon, commit);
    }

    /**
     * The lock manager sees the stage before the catalog does.
     */
    final synchronized void notifyStage(DataStoreConnection txCon, int eventID) throws DataSetException {
        dataStore.lockManager.applyTo(txCon, eventID);
        catalog.handleEvent(eventID);
    }

    boolean isShared() {
        return false;
    }

    /**
     * A listener exists only for transactional, writable stores. Callers pass the null result on
     * as "no logging", for example to StoreDataSet and StreamDeleter.reset.
     */
    IndexListener createListener() {
        if (dataStore.isTransactional() && !isReadOnly()) {
            return new IndexListener();
        }
        return null;
    }

    /**
     * Walks every connection on the file and lets each open directory table (built by getInfoSet)
     * refresh its rows.
     */
    final void notifyDataChanged() throws DataSetException {
        for (DataStoreConnection conn = this.connections; conn != null; conn = conn.masterConnection) {
            StorageDataSet ds = conn.directory;
            if (ds != null) {
                MatrixData.processDataChanged(ds);
            }
        }
    }

    final void saveStore() throws DataSetException {
        dataStore.save();
    }

    final Locale getLocale() {
        return dataStore.locale;
    }

    final int getPageSize() {
        return dataStore.pageSize;
    }

    final void flushStore() throws DataSetException {
        dataStore.flush();
    }

    final int getBlockLength() {
        return dataStore.blockSize;
    }

    /**
     * Sub stores count as read-only too, so this rejects writes through them as well.
     */
    final void checkWritable() throws DataSetException {
        if (isReadOnly()) {
            DataStoreException.throwReadOnly(((DataStoreConnection) dataStore).fileName);
        }
    }

    final boolean isReadOnly() {
        return dataStore.isReadOnly() || isSubStore;
    }

    /**
     * A monitor of its own for the query engine (SqlHelp.getRoMonitor).
     */
    final Object readOnlyMonitor = new Object();

    BufferCache getPageFactory() {
        return dataStore.bufferCache;
    }

    /**
     * Closes only the directories of connections that are still open. Dropping storeAdapter makes
     * the next getInfoSet build a new one.
     */
    final synchronized void closeDirectories() throws DataSetException {
        for (DataStoreConnection conn = this.connections; conn != null; conn = conn.masterConnection) {
            if (conn.isOpen()) {
                conn.closeDirectory();
            }
        }
        storeAdapter = null;
    }

    final void clearStreams() {
        streamMap = null;
    }

    /**
     * One freshly allocated block serves as both root and first block of the new index, under a
     * fresh catalog sequence number. The writer is reset and marked active before it is returned.
     */
    final synchronized IndexInfo openRowIndex(DataStoreConnection conn, String fileName, IndexListener txListener)
            throws DataSetException {
        int streamID = allocBlock(this, txListener);
        int seq = catalog.nextSequence();
        IndexInfo writer = new IndexInfo(
                IndexInfo.createStreamProperties(this, 0, fileName, streamID, streamID, seq, 1), txListener, false);
        writer.reset();
        ((DataViewBase) writer).active = true;
        return writer;
    }

    /**
     * Rebuilds destName as a sorted copy of srcName. The source is opened under its stream lock,
     * any old destination is deleted, and a new stream with the source's columns receives the rows
     * in the order ColumnLayout's sort yields. The finally block closes source, destination and
     * sort even when the copy fails.
     */
    final void sortInto(DataStoreConnection dbConn, String srcName, String destName, SortDescriptor sd)
            throws DataSetException {
        StoreCursor dest = null;
        OrdinalCursor sort = null;
        CachedRowCursor oldStream = null;
        dataStore.ensureOpen();
        try {
            ColumnLayout layout = new ColumnLayout();
            oldStream = dbConn.getStreamLock(srcName);
            Column[] columns = oldStream.cloneColumns();
            dbConn.deleteStream(destName);
            CachedRowCursor newStream = dbConn.openTableStream(destName, columns, 1);
            dest = new StoreCursor(newStream);
            layout.init(dbConn, this, oldStream, columns, columns, sd, newStream.reader);
            sort = layout.prepareSort();
            int[] ordinalTable = sort.ordinals;
            // The do-while reads the current row before calling next, so an empty sort must skip
            // it. The destination stream then stays empty.
            if (sort.getRowCount() > 0) {
                do {
                    sort.copyColumnsTo(ordinalTable, dest, dest.rowBytes, 0, 8);
                    dest.add();
                } while (sort.next());
            }
        } finally {
            if (oldStream != null) {
                oldStream.close();
            }
            if (dest != null) {
                dest.close();
            }
            if (sort != null) {
                sort.close();
            }
        }
    }

    /**
     * Replaces the catalog entry first, then closes the result's row cursor.
     */
    final void writeResult(DataStoreConnection tc, String streamName, RowCursor result) throws DataSetException {
        catalog.replaceStream(tc, streamName, result);
        result.closeRow();
    }

    /**
     * Walks every catalog entry of type -16377 under this name and removes the first one that
     * matches, returning the removal's result. Filters match by class name only, both absent or
     * equal, so two filter instances of one class count as the same. Sort descriptors match when
     * both are null or equal.
     */
    final synchronized boolean hasMatchingStream(DataStoreConnection nc, String streamName, SortDescriptor cols,
            RowFilterListener filter) throws DataSetException {
        String filterName = null;
        if (filter != null) {
            filterName = filter.getClass().getName();
        }
        for (StreamProperties found = catalog.findStreamByType(currentTx(nc), streamName, -16377); found != null;
                found = catalog.readNextProperties()) {
            if (loadProperties(found, -16377, null) && (filterName == null) == (found.filterClassName == null)
                    && (filterName == null || filterName.equals(found.filterClassName))) {
                SortDescriptor savedSort = toSortDescriptor(found);
                if (savedSort == cols || savedSort != null && cols != null && savedSort.equals(cols)) {
                    return removeStreamEntry(nc, streamName, found.rootBlock);
                }
            }
        }
        return false;
    }

    /**
     * Closes the stream in any open dataset of that name before deleting its catalog entry, so no
     * open cursor is left on the removed root block.
     */
    private final synchronized boolean removeStreamEntry(DataStoreConnection connection, String streamName,
            int indexID) throws DataSetException {
        DataSetNode node = findSetNode(streamName);
        if (node != null) {
            node.closeByName(streamName);
        }
        return catalog.removeStream(connection, streamName, -16377, indexID);
    }

    /**
     * Reads the store name and id from a directory row (the StoreName and Id columns of
     * getInfoSet's table).
     */
    final synchronized boolean removeByRow(DataStoreConnection tc, ReadRow file) throws DataSetException {
        String name = file.getString("StoreName");
        int id = file.getInt("Id");
        return removeStreamEntry(tc, name, id);
    }

    /**
     * A type whose sign bit is clear, such as 8192, is a blob stream: it is opened briefly so its
     * channel reports the properties, then closed, with any IOException rethrown as a
     * DataSetException. Other types are parsed in place by loadProperties. The result is null when
     * there is no entry or the text cannot be parsed.
     */
    private final StreamProperties resolveProperties(DataStoreConnection tc, StreamProperties sp, String streamName,
            short typeMask) throws DataSetException {
        if (sp != null) {
            if ((typeMask & -32768) == 0) {
                FileStream stream = openBlobStream(tc, streamName, sp);
                StreamProperties streamProperties =
                        stream.channel.properties;
                try {
                    stream.close();
                } catch (IOException e) {
                    DataSetException.IOException(e);
                }
                return streamProperties;
            }
            if (loadProperties(sp, typeMask, null)) {
                return sp;
            }
        }
        return null;
    }

    final synchronized StreamProperties findProperties(DataStoreConnection txCon, String streamName, short streamType)
            throws DataSetException {
        // The catalog lookup uses the connection's transaction only when the store is writable
        // (see currentTx).
        return resolveProperties(txCon, catalog.findStreamByType(currentTx(txCon), streamName, streamType),
                streamName, streamType);
    }

    final synchronized StreamProperties findPropertiesByRow(DataStoreConnection txCon, ReadRow tableRow)
            throws DataSetException {
        // Properties, name and type all come from the same directory row.
        StreamProperties result = catalog.readRowProperties(currentTx(txCon), tableRow);
        tableRow.getShort("Type");
        return resolveProperties(txCon, result, tableRow.getString("StoreName"), tableRow.getShort("Type"));
    }

    /**
     * Opens the connection, then deletes the catalog stream named by the row's StoreName and Id,
     * returning the catalog's answer.
     */
    final synchronized boolean hasRow(DataStoreConnection dbConn, ReadRow tableRow) throws DataSetException {
        dbConn.open();
        return catalog.deleteStream(dbConn, tableRow.getString("StoreName"), tableRow.getInt("Id"));
    }

    /**
     * Reads one Java-serialized object from a file stream. The stream is closed even when
     * deserialization fails.
     */
    final synchronized Object readObject(DataStoreConnection dbConn, String streamName)
            throws DataSetException, IOException, ClassNotFoundException {
        dbConn.open();
        InputStream in = dbConn.openFileStream(streamName);
        try {
            ObjectInputStream oin = new ObjectInputStream(in);
            return oin.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * The stream is created outside this monitor. Writing and flushing happen inside it, and the
     * object stream's close pushes buffered bytes to the file stream before dataStore.flush runs.
     */
    final void writeObject(DataStoreConnection dbConn, String streamName, Object value)
            throws DataSetException, IOException {
        dbConn.open();
        FileStream out = dbConn.createFileStream(streamName);
        synchronized (this) {
            ObjectOutputStream oout = new ObjectOutputStream(new FastBufferedOutputStream(new FileOutStream(out)));
            try {
                oout.writeObject(value);
            } finally {
                oout.close();
            }
            dataStore.flush();
        }
    }

    /**
     * Reloads a result from its own properties. The current result is closed first, then a new
     * RowCursor restores from the same properties and step() is called until it returns true.
     */
    final synchronized void restoreResult(RowCursor result, IndexListener rowLog) throws DataSetException {
        // A result without a descriptor is not touched.
        if (result.descriptor != null) {
            StreamProperties sp = result.descriptor;
            result.closeRow();
            RowCursor vr = new RowCursor();
            vr.restore(sp, rowLog);
            while (vr.moveNext()) {
            }
            vr.flushBuffers();
        }
    }

    /**
     * A name that is open in memory, as a blob stream or as a dataset, is refused; every catalog
     * stream under it is deleted otherwise and the store flushed.
     */
    final synchronized void deleteStore(DataStoreConnection tc, String name) throws DataSetException {
        checkWritable();
        if (isNamedStore(name)) {
            DataStoreException.throwCantCreateOpen(name);
        }
        catalog.deleteAllStreams(tc, name);
        dataStore.flush();
    }

    final synchronized void removeView(DataStoreConnection connection, String name) throws DataSetException {
        streamMap = ViewNode.removeNamed(connection, streamMap, name);
    }

    /**
     * Opens a new, empty blob stream. An existing file stream (type 8192) of the same name is
     * deleted and replaced; an entry of any other type stops the call through throwDatasetExists.
     * One new block is both root and first block, the catalog entry is added, and the writer is
     * linked into streamMap so findStream returns it.
     */
    final synchronized FileStream createStream(DataStoreConnection connection, String name, IndexListener rowLog)
            throws DataSetException {
        if (isNamedStore(name)) {
            DataStoreException.throwCantCreateOpen(name);
        }
        StreamProperties srcProperties = catalog.findStreamByName(currentTx(connection), name);
        if (srcProperties != null) {
            if (srcProperties.type != 8192) {
                DataStoreException.throwDatasetExists(name);
            }
            catalog.deleteAllStreams(connection, name);
        }
        int seq = catalog.nextSequence();
        int blobID = allocBlock(this, rowLog);
        BlobStreamWriter stream = new BlobStreamWriter(
                BlobStreamWriter.createProperties(this, 0, name, blobID, blobID, seq, 0), currentTx(connection));
        catalog.addStreamEntry(connection, name, 8192, "", blobID);
        stream.reset();
        streamMap = ViewNode.link(streamMap, new ViewNode(stream, name));
        return newFileStream(connection, stream);
    }

    /**
     * Only streams and datasets open in memory count. A name that exists only in the catalog gives
     * false.
     */
    final boolean isNamedStore(String name) throws DataSetException {
        return findStream(name) != null || findStore(name) != null;
    }

    /**
     * The writer starts from the saved root block, sequence and byte length. The store is flushed
     * before the writer joins streamMap.
     */
    private final FileStream openBlobStream(DataStoreConnection connection, String streamName,
            StreamProperties properties) throws DataSetException {
        BlobStreamWriter stream = new BlobStreamWriter(BlobStreamWriter.createProperties(this, 0, streamName,
                properties.rootBlock, properties.rootBlock, properties.sequence, properties.byteLength),
                currentTx(connection));
        dataStore.flush();
        streamMap = ViewNode.link(streamMap, new ViewNode(stream, streamName));
        return newFileStream(connection, stream);
    }

    /**
     * An already open writer of that name is shared; otherwise the catalog entry of type 8192 is
     * opened.
     */
    final synchronized FileStream openFileStream(DataStoreConnection connection, String name)
            throws DataSetException {
        BlobStreamWriter writer = findStream(name);
        if (writer == null) {
            StreamProperties sp = catalog.findStreamByType(currentTx(connection), name, 8192);
            if (sp == null) {
                DataStoreException.throwStreamNotFound(name, connection.fileName);
            }
            return openBlobStream(connection, name, sp);
        }
        return newFileStream(connection, writer);
    }

    /**
     * Null when no stream has been opened or none has that name.
     */
    final BlobStreamWriter findStream(String streamName) {
        if (streamMap != null) {
            return streamMap.findView(streamName);
        }
        return null;
    }

    /**
     * Lets the catalog fill in the stream's size.
     */
    final synchronized void attachStream(IndexListener listener, BlobStreamWriter stream) throws DataSetException {
        catalog.readStreamSize(listener, stream);
    }

    final synchronized void readTimes(IndexListener log, RowCursor result) throws DataSetException {
        catalog.readStreamTimes(log, result);
    }

    final void syncTimes(IndexListener store, RowCursor instance) throws DataSetException {
        catalog.syncStreamTimes(store, instance);
    }

    /**
     * Closes every open dataset of ds's store and recreates its catalog entry empty. The
     * connection is opened and, when it has a log, a transaction is begun before this monitor is
     * taken. The returned array holds the datasets that were open, or null when none were.
     */
    private final StorageDataSet[] closeStores(DataStoreConnection nc, StorageDataSet ds) throws DataSetException {
        nc.open();
        if (nc.txLog != null) {
            nc.startTransactionIfNeeded();
            nc.beginTransaction();
        }
        synchronized (this) {
            long timeStamp = 0L;
            StorageDataSet[] datasets = null;
            boolean recreate = false;
            String storeName = ds.getStoreName();
            DataSetNode sn = findSetNode(storeName);
            if (sn != null) {
                recreate = true;
                StorageDataSet storageDataSet = sn.getStorageSet();
                if (storageDataSet != null && ((DataSet) storageDataSet).isOpen()) {
                    datasets = sn.dataSets;
                    // The caller's own dataset gets closeData; the other datasets sharing the
                    // store get closeStorage.
                    for (int i = 0; i < datasets.length; i++) {
                        if (datasets[i] == ds) {
                            MatrixData.closeData(datasets[i], 8, true);
                        } else {
                            MatrixData.closeStorage(datasets[i], 8, true);
                        }
                    }
                }
            }
            IndexListener tx = currentTx(nc);
            StreamProperties oldProperties = catalog.findStreamByType(tx, storeName, -32768);
            // An entry that cannot be parsed is left alone. A parsed one has its time stamp saved
            // so the recreated entry keeps it.
            if (oldProperties != null && loadProperties(oldProperties, -32768, tx)) {
                recreate = true;
                RowCursor content = new RowCursor(oldProperties, tx);
                timeStamp = content.getTimestamp();
                content.closeRow();
            }
            // Recreating needs the old properties. All streams of the name are deleted, and a new
            // result with the same table name, resolve order, class, columns and resolvable value
            // is created with no rows.
            if (recreate && oldProperties != null) {
                catalog.deleteAllStreams(nc, storeName);
                RowCursor content = createResultBasic(storeName, oldProperties, oldProperties.tableName,
                        oldProperties.resolveOrder, oldProperties.storeClassName, oldProperties.columns,
                        oldProperties.resolvable, -32768, 0, 0, nc, tx);
                content.setTimestamp(timeStamp);
                content.closeRow();
            }
            return datasets;
        }
    }

    /**
     * With a connection, its lock is taken before this monitor (closeStores takes this one
     * inside), the same order openMatrixData uses.
     */
    final StorageDataSet[] closeMatchingStores(DataStoreConnection nc, StorageDataSet ds) throws DataSetException {
        if (nc != null) {
            synchronized (nc) {
                return closeStores(nc, ds);
            }
        }
        return closeStores(nc, ds);
    }

    final StorageDataSet findStorageSet(String name) throws DataSetException {
        DataSetNode node = findSetNode(name);
        if (node != null) {
            return node.getStorageSet();
        }
        return null;
    }

    final synchronized void renameStream(DataStoreConnection dbConn, String streamName, int newStreamID,
            int typeMask, String newStreamName) throws DataSetException {
        catalog.renameStream(dbConn, streamName, newStreamID, typeMask, newStreamName);
    }

    /**
     * False without a file name or stream name; otherwise the connection is opened before the
     * catalog is asked.
     */
    final boolean checkStream(DataStoreConnection conn, String streamName, int fileType) throws DataSetException {
        if (conn.fileName != null && streamName != null) {
            conn.open();
            return catalog.hasStream(streamName, fileType);
        }
        return false;
    }

    /**
     * Closes both an open blob stream and an open dataset of that name, whichever exist.
     */
    final synchronized void closeNamed(DataStoreConnection conn, String streamName) throws DataSetException {
        conn.open();
        if (streamMap != null) {
            streamMap.closeView(streamName);
        }
        if (storeMap != null) {
            storeMap.closeByName(streamName);
        }
    }

    /**
     * The in-memory maps are renamed before the catalog entry. A new name that another live stream
     * has already is refused.
     */
    final synchronized void renameStore(DataStoreConnection dbConn, String oldName, String newName)
            throws DataSetException {
        // When MatrixData.identifierEquals treats the two names as equal, the uniqueness check is
        // skipped.
        dbConn.open();
        if (!MatrixData.identifierEquals(oldName, newName)
                && catalog.findStreamByName(currentTx(dbConn), newName) != null) {
            DataStoreException.throwNameNotUnique(newName);
        }
        if (streamMap != null) {
            streamMap.rename(oldName, newName);
        }
        if (storeMap != null) {
            storeMap.rename(oldName, newName);
        }
        catalog.renameEntry(dbConn, oldName, newName);
    }

    /**
     * Reapplies catalog properties to a table that has a store name. Saved old-column ordinals
     * produce a StoreTable first, so that applyProperties writes the mapping back.
     */
    final void attachData(DataStoreConnection conn, StorageDataSet table) throws DataSetException {
        // Tables without a store name, or whose name has no catalog entry, are left as they are.
        conn.open();
        if (table.getStoreName() != null) {
            StreamProperties properties = findStreamProperties(currentTx(conn), table.getStoreName());
            if (properties != null) {
                if (properties.columnOrdinals != null) {
                    properties.columnMap = new StoreTable(table, properties.oldColumns, properties.columnOrdinals);
                }
                applyProperties(conn, table, MatrixData.getData(table), properties);
            }
        }
    }

    /**
     * Null for a null connection or a read-only store, so catalog lookups then run outside any
     * transaction context.
     */
    private final IndexListener currentTx(DataStoreConnection dbConn) {
        if (dbConn != null && !isReadOnly()) {
            return dbConn.txContext;
        }
        return null;
    }

    /**
     * Tables backed by the directory adapter are ignored, as are tables with no open store; both
     * give null. Command 3 returns the store's matrix for the table and command 2 closes the
     * cached matrix. Any other command closes the table's sets and drops the node once closeSets
     * reports fewer than 1 left; the table's own data is returned unless resolvable is 7 or
     * loadAll is set. After closeStore, with no catalog, the node is simply dropped.
     */
    final synchronized MatrixData getMatrix(StorageDataSet table, int command, int resolvable,
            boolean designTimeCall, boolean loadAll) throws DataSetException {
        if (MatrixData.getData(table) != storeAdapter) {
            DataSetNode set = findNodeFor(table);
            StoreDataSet storDS = null;
            if (set != null) {
                storDS = set.findStore();
            }
            if (storDS != null) {
                if (command == 3) {
                    return storDS.findMatrix(table);
                }
                if (command == 2) {
                    return storDS.closeCachedMatrix();
                }
                if (catalog != null) {
                    if (set.closeSets(table, resolvable, loadAll) < 1) {
                        removeNamedSet(storDS.connection, table.getStoreName());
                    }
                    if (resolvable != 7 && !loadAll) {
                        return MatrixData.getData(table);
                    }
                } else {
                    removeNamedSet(storDS.connection, table.getStoreName());
                }
            }
        }
        return null;
    }

    /**
     * Transactional, writable stores get a TxMatrixData wrapper carrying the lock table and the
     * dataset lock; otherwise the data is returned unwrapped.
     */
    final MatrixData wrapMatrix(DataStoreConnection nc, StoreDataSet storeSet, MatrixData data,
            LockManager lockTable, StreamEntry lock) throws DataSetException {
        if (dataStore.isTransactional() && !isReadOnly()) {
            return new TxMatrixData(nc, storeSet, (BaseDataView) data, lockTable, lock);
        }
        return data;
    }

    /**
     * When no StoreDataSet is open under the name, only command 1 may create one. It then gets the
     * transaction lock or, in a sub store, the owner. When one is open, command 2 and 3 return
     * secondary matrices; any other command adds the table to the open set, after checking that
     * isSameSet accepts it. Either way the result is wrapped by wrapMatrix.
     */
    private final MatrixData openStorageMatrix(DataStoreConnection conn, StorageDataSet table, MatrixData data,
            int command, int afterOpen, AggManager aggManager, boolean resolveCollation, DataSetNode setNode,
            StreamProperties sp, String setName, LockManager txLocks, StreamEntry setLock) throws DataSetException {
        boolean alreadyExists = setNode != null;
        StoreDataSet storeSet = null;
        if (setNode != null) {
            storeSet = setNode.findStore();
        }
        if (storeSet == null) {
            if (command != 1) {
                DataSetException.dataSetNotOpen();
            }
            if (!alreadyExists) {
                setNode = new DataSetNode();
            }
            String name = table.getStoreName();
            if (txLocks != null) {
                storeSet = new StoreDataSet(this, createListener(), name, conn);
                txLocks.tableLock = storeSet;
                // A blob writer parsed from the properties joins the new dataset's transaction.
                if (sp != null && sp.blobWriter != null) {
                    ((DataViewBase) sp.blobWriter).transaction = storeSet.txHandle;
                }
            } else {
                storeSet = new StoreDataSet(this, createListener(), name, isSubStore ? owner : null);
            }
            storeSet.storeDescriptor = setNode;
            ((BaseDataView) storeSet).properties = sp;
            // If opening throws, the half-opened rows are closed and the exception still
            // propagates; the node is then not linked, so nothing refers to the failed set.
            boolean done = false;
            try {
                if (dataStore.isTransactional() && !isReadOnly()) {
                    TxMatrixData.openData(conn, storeSet, table, resolveCollation, setLock, 1047);
                } else {
                    storeSet.openData(table, resolveCollation);
                }
                done = true;
            } finally {
                if (!done) {
                    storeSet.closeRows();
                }
            }
            // The set is added and attached only after a successful open. A node created here is
            // linked into storeMap only then, and openStores runs last.
            setNode.addSet(table);
            setNode.pendingTask = storeSet;
            setNode.attachSet(table);
            if (!alreadyExists) {
                addNode(setNode);
            }
            storeSet.openStores();
        } else {
            if (command == 2) {
                return wrapMatrix(conn, storeSet, storeSet.openMatrix(table, data, afterOpen), txLocks, setLock);
            }
            if (command == 3) {
                return wrapMatrix(conn, storeSet, storeSet.getCachedMatrix(table, data, afterOpen), txLocks,
                        setLock);
            }
            if (!setNode.isSameSet(this, table)) {
                DataStoreException.throwDatasetAlreadyOpen(table.getStoreName());
            } else if (!setNode.containsSet(table)) {
                if (!setNode.containsSet(table)) {
                    setNode.addSet(table);
                }
                // A table joining an open set receives the set's columns that it lacks, and the
                // stored table name when it has none.
                Column[] existingColumns = setNode.cloneColumns();
                MatrixData.addUniqueColumns(table, existingColumns, existingColumns, false);
                if (table.getTableName() == null) {
                    MatrixData.setTableName(table, sp.tableName);
                }
            }
        }
        // Aggregates are rebuilt once the table has its final columns.
        if (aggManager != null) {
            aggManager.reOpen();
        }
        return wrapMatrix(conn, storeSet, storeSet, txLocks, setLock);
    }

    /**
     * Opens or creates the storage behind a table. A writable transactional connection first takes
     * a lock on the name, outside every monitor; when another owner holds it, that owner's lock
     * entry is used. Command 2 and 3 look for entries of type -16379 and -16378, all others for
     * -32768. The monitors are then taken in the order connection, then this.
     */
    final MatrixData openMatrixData(DataStoreConnection conn, StorageDataSet table, MatrixData data, int command,
            int afterOpen, AggManager aggManager, boolean resolveCollation) throws DataSetException {
        StreamEntry setLock = null;
        LockManager txLocks = null;
        MatrixData result = null;
        String name = table.getStoreName();
        if (conn.txContext != null && !conn.readOnly) {
            setLock = new StreamEntry(name, 1);
            setLock.payload = table;
            txLocks = conn.lockStream(name, setLock, 1, 791, 0);
            if (!setLock.locked) {
                setLock = txLocks.findOwnerLock(setLock);
            }
        }
        int streamType;
        switch (command) {
        case 2:
            streamType = -16379;
            break;
        case 3:
            streamType = -16378;
            break;
        default:
            streamType = -32768;
            break;
        }
        DataSetNode setNode;
        StreamProperties sp;
        synchronized (conn) {
            synchronized (this) {
                setNode = findNodeFor(table);
                // Properties already held by the node's pending task are reused instead of being
                // parsed from the catalog again.
                if (setNode != null && setNode.pendingTask != null
                        && ((BaseDataView) setNode.pendingTask).properties != null) {
                    sp = ((BaseDataView) setNode.pendingTask).properties;
                } else {
                    sp = catalog.findStreamByType(conn.txContext, table.getStoreName(), streamType);
                    if (sp != null && !loadProperties(sp, sp.type, currentTx(conn))) {
                        DataStoreException.throwInvalidDirectory(table.getStoreName());
                    }
                }
                // Storage is opened at once unless the store is transactional, nothing is in the
                // catalog and the connection can write. That case is left to the code below, which
                // creates it under a transaction.
                if (!dataStore.isTransactional() || sp != null || conn.readOnly) {
                    result = openStorageMatrix(conn, table, data, command, afterOpen, aggManager, resolveCollation,
                            setNode, sp, name, txLocks, setLock);
                }
            }
        }
        if (result != null) {
            BaseDataView sto = (BaseDataView) result.getData();
            // For the main dataset entry, a StoreClassFactory on the table must match the saved
            // class name. Without a factory a saved class name is refused unless the connection
            // allows design-time access. The entry is rewritten in a new transaction when the
            // class changed, collation is being resolved, or the view's column mapping is no
            // longer the saved object (compared by reference).
            if (streamType == -32768 && sp != null) {
                boolean classChange = false;
                StoreClassFactory factory = MatrixData.getStoreClassFactory(table);
                if (factory == null) {
                    if ((conn == null || !conn.designTimeAllowed) && sp.storeClassName != null) {
                        DataSetException.invalidClass(null, sp.storeClassName);
                    }
                } else {
                    String factoryName = factory.getClass().getName();
                    if (sp.storeClassName == null || !sp.storeClassName.equals(factoryName)) {
                        sp.storeClassName = factoryName;
                        classChange = true;
                    }
                }
                if (classChange || resolveCollation || sp.columnMap != sto.getMapping()) {
                    conn.beginTransaction();
                    sp.columnMap = sto.getMapping();
                    applyProperties(conn, table, result, sp);
                }
            }
            return result;
        }
        // Creation path: the lock is acquired in mode 8448, a transaction is begun and marked
        // committed, and openStorageMatrix creates the entry. The log is then flushed if full.
        txLocks.acquireLock(conn, setLock, 8448);
        conn.beginTransaction();
        conn.committed = true;
        synchronized (conn) {
            synchronized (this) {
                MatrixData reopened = openStorageMatrix(conn, table, data, command, afterOpen, aggManager,
                        resolveCollation, setNode, sp, name, txLocks, setLock);
                conn.txLog.flushIfFull();
                result = reopened;
            }
        }
        return result;
    }

    private final Column makeColumn(int type, String name, boolean ro, int vis) throws DataSetException {
        Column col = new Column();
        col.setDataType(type);
        col.setColumnName(name);
        col.setReadOnly(ro);
        col.setVisible(vis);
        return col;
    }

    /**
     * Directory tables are one per connection, but the ReadOnlyStore behind them is shared by the
     * file. The table is built once per connection and named "sys.DIR"; only StoreName is created
     * with visibility 1.
     */
    final synchronized StorageDataSet getInfoSet(DataStoreConnection dbConn) throws DataSetException {
        dbConn.open();
        if (storeAdapter == null) {
            storeAdapter = new ReadOnlyStore(this);
        }
        if (dbConn.directory == null) {
            storeColumns = new Column[10];
            storeColumns[0] = makeColumn(3, "State", true, 0);
            storeColumns[1] = makeColumn(5, "DelTime", true, 0);
            storeColumns[2] = makeColumn(16, "StoreName", true, 1);
            storeColumns[3] = makeColumn(3, "Type", true, 0);
            storeColumns[4] = makeColumn(4, "Id", true, 0);
            storeColumns[5] = makeColumn(16, "Properties", true, 0);
            storeColumns[6] = makeColumn(4, "Access", true, 0);
            storeColumns[7] = makeColumn(5, "ModTime", true, 0);
            storeColumns[8] = makeColumn(5, "Length", true, 0);
            storeColumns[9] = makeColumn(5, "BlobLength", true, 0);
            dbConn.directory = new TableDataSet();
            dbConn.directory.setColumns(storeColumns);
            dbConn.directory.setStore(storeAdapter);
            dbConn.directory.setStoreName("sys.DIR");
        }
        return dbConn.directory;
    }

    /**
     * Linear walk of the connection list comparing by identity.
     */
    private final boolean isConnected(DataStoreConnection dbConn) {
        for (DataStoreConnection otherConn = this.connections; otherConn != null;
                otherConn = otherConn.masterConnection) {
            if (otherConn == dbConn) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only an open dataset of that name receives the flag.
     */
    final synchronized void setStreamFlag(DataStoreConnection nc, String name, int flag) throws DataSetException {
        DataSetNode loadTable = findSetNode(name);
        if (loadTable != null) {
            loadTable.handleEvent(nc, flag);
        }
    }

    private final DataSetNode findSetNode(String name) throws DataSetException {
        if (storeMap != null) {
            return storeMap.findByName(name);
        }
        return null;
    }

    /**
     * A null or empty store name is refused before the lookup.
     */
    private final DataSetNode findNodeFor(StorageDataSet table) throws DataSetException {
        String name = table.getStoreName();
        if (name == null || name.length() < 1) {
            DataSetException.invalidStoreName(name);
        }
        return findSetNode(name);
    }

    final StoreDataSet findStore(String name) throws DataSetException {
        DataSetNode node;
        if (storeMap != null && (node = storeMap.findByName(name)) != null) {
            return node.findStore();
        }
        return null;
    }

    private final StoreDataSet findStoreFor(StorageDataSet table) throws DataSetException {
        if (table.getStoreName() == null) {
            DataStoreException.throwStoreNameNotSet();
        }
        return findStore(table.getStoreName());
    }

    /**
     * DataSetNode.removeNamed returns the new list head, which may differ from the old one.
     */
    final synchronized void removeNamedSet(DataStoreConnection nc, String name) throws DataSetException {
        storeMap = DataSetNode.removeNamed(this, nc, storeMap, name);
    }

    private final void addNode(DataSetNode node) throws DataSetException {
        storeMap = DataSetNode.link(storeMap, node);
    }

    /**
     * Builds the codec for one column. Columns named "_OrDiNaL#_" and "_OrDeR#_" get fixed codecs,
     * and calc types 2 and 3 get a NullValueCodec. A column's positive max inline below 14 is
     * refused; otherwise it replaces maxLength. With assignColumn, a negative precision or one
     * above maxLength is set to maxLength. Unknown data types are passed to
     * BaseDataView.checkColumn and give null.
     */
    static final KeyElement createCodec(Column col, boolean isKey, boolean assignColumn, int maxLength, boolean ci,
            boolean descending, Locale colLocale, Locale propLocale, Locale secondLocale, int streamVersion)
            throws DataSetException {
        int prec = col.getPrecision();
        int scale = col.getScale();
        String columnName = col.getColumnName();
        if (columnName.equals("_OrDiNaL#_")) {
            return new NullValueType();
        }
        if (columnName.equals("_OrDeR#_")) {
            return new IntKeyElement();
        }
        switch (col.getCalcType()) {
        case 2:
        case 3:
            return new NullValueCodec();
        default: {
            int dataType = col.getDataType();
            if (col.getMaxInline() > 0) {
                maxLength = col.getMaxInline();
                if (maxLength > 0 && maxLength < 14) {
                    DataStoreException.throwInlineTooSmall(columnName, maxLength, 14);
                }
            }
            if (assignColumn && (prec < 0 || prec > maxLength)) {
                prec = maxLength;
            }
            KeyElement column = null;
            switch (dataType) {
            case 3:
                column = new ShortKeyElement();
                break;
            case 4:
                column = new AsciiIntType();
                break;
            case 5:
                column = new LongCodec();
                break;
            case 6:
                column = new FloatKeyElement();
                break;
            case 7:
                column = new DoubleColumn();
                break;
            case 10:
                column = new DecimalType(prec, scale, maxLength);
                break;
            case 11:
                column = new BooleanCodec();
                break;
            case 12:
                column = new BinaryStreamType(maxLength);
                break;
            case 13:
                column = new DateColumnStore();
                break;
            case 14:
                column = new TimeCodec();
                break;
            case 15:
                column = new TimestampCodec();
                break;
            // The string locale comes from the column, then secondLocale, then propLocale. The
            // stored length is the smaller of maxLength and StringDecoder.maxEncodedLength.
            case 16: {
                Locale keyLocale = colLocale;
                if (keyLocale == null) {
                    keyLocale = secondLocale;
                }
                if (keyLocale == null) {
                    keyLocale = propLocale;
                }
                int maxString = StringDecoder.maxEncodedLength(prec, maxLength);
                if (maxString < maxLength) {
                    maxLength = maxString;
                }
                // Keys that are not assigned columns are encoded for sorting. Flag 2 marks
                // case-insensitive comparison and flag 1 a locale without binary order. In that
                // case the length grows sixfold, 20 becoming 120, unless the column sets a sort
                // precision, which then wins.
                if (isKey && !assignColumn) {
                    int keyFlags = 0;
                    if (ci) {
                        keyFlags |= 2;
                    }
                    if (!DataStore.usesBinaryOrder(keyLocale)) {
                        // Collation keys can be up to six bytes per character.
                        maxString *= 6;
                        keyFlags |= 1;
                        if (col.getSortPrecision() > -1) {
                            maxString = col.getSortPrecision();
                        }
                    }
                    column = new CollatedStringCodec(maxString, keyFlags, keyLocale, streamVersion);
                    break;
                }
                column = new LocalizedStringCodec(maxLength, keyLocale);
                break;
            }
            case 17:
                column = new SerializedObjectCodec(streamVersion > 10 ? maxLength : 0, MatrixData.getJavaClass(col));
                break;
            case 18:
                column = new BlobCodec(maxLength);
                break;
            default:
                break;
            }
            if (column == null) {
                BaseDataView.checkColumn(col);
                return null;
            }
            // Header bit 2 marks descending order and bit 1 a key column.
            if (descending) {
                column.headerLength |= 2;
            }
            if (isKey) {
                column.headerLength |= 1;
            }
            return column;
        }
        }
    }

    /**
     * Fits a row's codecs into the maximum key length of one block, less 2 bytes per 8 codecs: 10
     * codecs take 2. Codecs reporting isFixed with fixedLength 0 have no length yet; they are
     * counted as 3 bytes and share the remaining space evenly, clamped to 12 to 128. The row fits
     * only when each share exceeds 16; with no such codecs it fits when the space is not negative.
     */
    private final void sizeCodecs(int mode, KeyElement[] codecs, Column[] columns, int startSize)
            throws DataSetException {
        int target = DataStore.maxKeyLength(dataStore.blockSize, false) - 2 * (codecs.length >> 3);
        int totalSize = 0;
        int strings = 0;
        for (int i = 0; i < codecs.length; i++) {
            KeyElement cc = codecs[i];
            if (cc.isFixed() && cc.fixedLength == 0) {
                strings++;
                totalSize += 3;
            } else {
                totalSize += cc.getEncodedLength();
            }
        }
        int space = target - totalSize;
        boolean fits;
        if (strings > 0) {
            int stringSize = space / strings;
            fits = stringSize > 16;
            if (stringSize > 128) {
                stringSize = 128;
            }
            if (stringSize < 12) {
                stringSize = 12;
            }
            for (int i = 0; i < codecs.length; i++) {
                KeyElement cc = codecs[i];
                if (cc.isFixed() && cc.fixedLength == 0) {
                    cc.setSize(stringSize);
                }
            }
        } else {
            fits = space >= 0;
        }
        // Example from startSize 64: the first pass caps lengths at 64, later passes cap at 32,
        // then 16. If the row is still wider than target with 16 reached, throwRowTooWide is
        // called.
        if (!fits) {
            // Halve the maximum inline length until the row fits into a block.
            boolean first = true;
            while (true) {
                int size = 0;
                for (int i = 0; i < codecs.length; i++) {
                    size += codecs[i].getEncodedLength();
                }
                if (size <= target) {
                    return;
                }
                if (startSize == 16) {
                    DataStoreException.throwRowTooWide();
                }
                if (!first) {
                    startSize /= 2;
                    if (startSize < 16) {
                        startSize = 16;
                    }
                }
                first = false;
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].fixedLength > startSize) {
                        codecs[i].setSize(startSize);
                    }
                }
            }
        }
    }

    /**
     * Builds the codecs for a stream. Descending flags go on codecs only when some but not all
     * columns descend. Table streams get a leading LongCodec and ShortKeyElement, so column k uses
     * codec k + 2. Max inline lengths of 0 or less leave the length open for sizeCodecs, which
     * starts capping at 64.
     */
    private final KeyElement[] createCodecs(int streamType, Column[] columns, int keyCount, boolean ci,
            boolean[] descending, Locale locale, Locale fallbackLocale) throws DataSetException {
        boolean mixedOrder;
        if (descending != null) {
            int descendingCount = 0;
            for (int i = 0; i < descending.length; i++) {
                if (descending[i]) {
                    descendingCount++;
                }
            }
            mixedOrder = descendingCount > 0 && descendingCount != descending.length;
        } else {
            mixedOrder = false;
        }
        KeyElement[] codecs;
        int firstCol;
        if (DataStore.isTableStream(streamType)) {
            codecs = new KeyElement[columns.length + 2];
            codecs[0] = new LongCodec();
            codecs[1] = new ShortKeyElement();
            firstCol = 2;
        } else {
            codecs = new KeyElement[columns.length];
            firstCol = 0;
        }
        for (int i = firstCol; i < codecs.length; i++) {
            int maxLength = columns[i - firstCol].getMaxInline();
            if (maxLength <= 0) {
                maxLength = 0;
            }
            // Codec index i is flagged as a key when i <= keyCount, so without the two leading
            // table codecs a keyCount of 2 flags codecs 0, 1 and 2.
            codecs[i] = createCodec(columns[i - firstCol], i <= keyCount, false, maxLength, ci,
                    mixedOrder && i < descending.length && descending[i], locale, fallbackLocale, null,
                    dataStore.version);
        }
        sizeCodecs(streamType, codecs, columns, 64);
        return codecs;
    }

    /**
     * Reads the column blocks that writeColumns writes. Each holds name, type, precision, scale
     * and calc type, where -1 or 0 means unset. A flag character follows, then for type -32768 the
     * SQL type, table, schema and server column name. From version 14 on come max inline, Java
     * class, default and locale; earlier versions skip the rest of the line. Calc type 2 adds an
     * Agg line.
     */
    private final void readColumns(StreamProperties sp, Column[] columns, int streamType, boolean fullDesc)
            throws DataSetException {
        for (int i = 0; i < columns.length; ++i) {
            Column col = new Column();
            String columnName;
            if (fullDesc) {
                columnName = sp.readString(0);
            } else {
                columnName = sp.readString(0);
            }
            col.setColumnName(columnName);
            col.setDataType(sp.readInt(0));
            int prec = sp.readInt(0);
            if (prec != -1) {
                col.setPrecision(prec);
            }
            int scale = sp.readInt(0);
            if (scale != -1) {
                col.setScale(scale);
            }
            int calc = sp.readInt(0);
            if (calc != 0) {
                col.setCalcType(calc);
            }
            // The flag character stores bits as an offset from '0': '5' gives 5, meaning fixed
            // precision and searchable. skip(2) passes the character and the separator after it.
            char buf = sp.peek(0);
            int asciiCode = buf & 255;
            int flags = asciiCode - 48;
            sp.skip(2);
            if ((flags & 1) != 0) {
                col.setFixedPrecision(true);
            }
            if (streamType == -32768) {
                if (flags != 0) {
                    if ((flags & 2) != 0) {
                        col.setReadOnly(true);
                    }
                    if ((flags & 4) != 0) {
                        col.setSearchable(true);
                    }
                    if ((flags & 8) != 0) {
                        col.setRowId(true);
                    }
                    if ((flags & 16) != 0) {
                        col.setRequired(true);
                    }
                    if ((flags & 32) != 0) {
                        col.setHidden(true);
                    }
                }
                col.setSqlType(sp.readInt(0));
                // A '"' marker here means the column's own name, matching appendString's default.
                String tableName = readString(sp, columnName);
                if (tableName != null) {
                    col.setTableName(tableName);
                }
                String schemaName = readString(sp, columnName);
                if (schemaName != null) {
                    col.setSchemaName(schemaName);
                }
                String serverColumn = readString(sp, columnName);
                if (serverColumn != null) {
                    col.setServerColumnName(serverColumn);
                }
            }
            if (dataStore.version < 14) {
                while (sp.peek(-1) != '\n') {
                    sp.skip(1);
                }
            } else {
                int maxInline = sp.readInt(0);
                if (maxInline != 0) {
                    col.setMaxInline(maxInline);
                }
                String javaClass = readString(sp, (String) null);
                if (javaClass != null) {
                    col.setJavaClass(javaClass);
                }
                String defaultString = readString(sp, (String) null);
                if (defaultString != null) {
                    col.setDefault(defaultString);
                }
                Locale locale = readLocale(sp);
                if (locale != null) {
                    col.setLocale(locale);
                }
            }
            // skip(4) passes "Agg=". A newline right after it means writeColumns had no descriptor
            // to write, and no aggregate is set.
            if (col.getCalcType() == 2) {
                sp.skip(4);
                if (sp.peek(0) == '\n') {
                    sp.skip(1);
                } else {
                    int groupCount = sp.readInt(0);
                    String[] keys = new String[groupCount];
                    // Zero groups were written as "0,", so the extra comma is skipped.
                    if (keys.length > 0) {
                        for (int j = 0; j < keys.length; ++j) {
                            keys[j] = sp.readString(0);
                        }
                    } else {
                        sp.skip(1);
                    }
                    AggOperator operator = null;
                    String sourceField = null;
                    if (sp.peek(-1) != '\n') {
                        sourceField = sp.readString(0);
                        if (sourceField.length() == 0) {
                            sourceField = null;
                        }
                        if (sp.peek(-1) != '\n') {
                            String operatorClassName = sp.readString(0);
                            if (operatorClassName.length() > 0) {
                                // Operator class names under two older package prefixes are
                                // rewritten to the current dataset package, then loaded through
                                // this class's loader, or Class.forName when it has none. Any
                                // failure ends in throwAggOperatorNotFound.
                                try {
                                    // Map operator classes stored under older package names.
                                    String oldPath = "borland.jbcl.dataset";
                                    if (operatorClassName.startsWith(oldPath)) {
                                        operatorClassName = "com.borland.dx.dataset"
                                                + operatorClassName.substring(oldPath.length());
                                    }
                                    oldPath = "com.mivotro.dx.dataset";
                                    if (operatorClassName.startsWith(oldPath)) {
                                        operatorClassName = "com.borland.dx.dataset"
                                                + operatorClassName.substring(oldPath.length());
                                    }
                                    ClassLoader cloader = this.getClass().getClassLoader();
                                    Class cls;
                                    if (cloader == null) {
                                        cls = Class.forName(operatorClassName);
                                    } else {
                                        cls = cloader.loadClass(operatorClassName);
                                    }
                                    operator = (AggOperator) cls.newInstance();
                                } catch (Exception e) {
                                    DataStoreException.throwAggOperatorNotFound(operatorClassName);
                                }
                            }
                        }
                    }
                    col.setAgg(new AggDescriptor(keys, sourceField, operator));
                }
            }
            columns[i] = col;
        }
    }

    private final Locale readLocale(StreamProperties sp) {
        String locStr = readString(sp, (String) null);
        return locStr == null ? null : LocaleUtil.getLocale(locStr);
    }

    // A lone '"' stands for the default value, a lone ' ' for null.
    private final String readString(StreamProperties sp, String defaultValue) {
        // The marker counts only when a ',' or newline follows it, so a real value that begins
        // with '"' or ' ' is read normally.
        char nextch = sp.peek(1);
        if (nextch == ',' || nextch == '\n') {
            char n = sp.peek(0);
            if (n == '"') {
                sp.skip(2);
                return defaultValue;
            }
            if (n == ' ') {
                sp.skip(2);
                return null;
            }
        }
        return sp.readString(0);
    }

    private final void readInts(StreamProperties sp, int[] ints) {
        for (int i = 0; i < ints.length; ++i) {
            ints[i] = sp.readInt(0);
        }
    }

    /**
     * Names compare case-insensitively; types and sizes are left to StoreTable.isCompatible.
     */
    private static final boolean sameColumn(Column orig, Column stored) {
        if (!orig.getColumnName().equalsIgnoreCase(stored.getColumnName())) {
            return false;
        }
        return StoreTable.isCompatible(orig, stored);
    }

    /**
     * Decides whether the table's columns can map onto the stored ones. A table with more columns
     * than the store fails at once. With laxVerify, column i pairs with stored column i. Without a
     * preferred ordinal, a column pairs with the same-named stored column at its own position, or
     * anywhere else. With an ordinal that does not name a same-named stored column, stored columns
     * are scanned downward for a match, failing on a lower ordinal or when none is found at index
     * 1 or above. Each pair must then pass sameColumn.
     */
    final boolean columnsMatch(StorageDataSet storage, Column[] columns, boolean laxVerify)
            throws DataSetException {
        int colCount = ((ReadRow) storage).getColumnCount();
        int id = -1;
        if (colCount > columns.length) {
            return false;
        } else {
            for (int i = 0; i < colCount; ++i) {
                Column column = ((ReadRow) storage).getColumn(i);
                id = column.getPreferredOrdinal();
                String columnName = column.getColumnName();
                if (laxVerify) {
                    id = i;
                } else if (id < 0) {
                    if (!columnName.equalsIgnoreCase(columns[i].getColumnName())) {
                        id = -1;
                        for (int j = 0; j < columns.length; ++j) {
                            if (columnName.equalsIgnoreCase(columns[j].getColumnName())) {
                                id = j;
                                break;
                            }
                        }
                        if (id == -1) {
                            return false;
                        }
                    } else {
                        id = i;
                    }
                } else if (colCount <= id || !columnName.equalsIgnoreCase(columns[id].getColumnName())) {
                    for (id = colCount; --id >= 1;) {
                        Column otherColumn = ((ReadRow) storage).hasColumn(columns[id].getColumnName());
                        int otherId;
                        if (otherColumn != null) {
                            otherId = otherColumn.getPreferredOrdinal();
                        } else {
                            otherId = columns[id].getPreferredOrdinal();
                        }
                        if (otherId < column.getPreferredOrdinal() && otherId > -1) {
                            return false;
                        }
                        if (otherId == column.getPreferredOrdinal()
                                && columnName.equalsIgnoreCase(columns[id].getColumnName())) {
                            break;
                        }
                    }
                    if (id < 1) {
                        return false;
                    }
                }
                if (!sameColumn(column, columns[id])) {
                    return false;
                }
            }
            return true;
        }
    }

    // Parses the "key=value" lines of a stream's property text.
    final boolean loadProperties(StreamProperties sp, int streamType, IndexListener listener)
            throws DataSetException {
        // Every field set here is reset before parsing, so stale values from earlier parses do not
        // survive. A null text gives false; since success clears the text, a second call on the
        // same properties also gives false.
        int columnCount = 0;
        int bbType = -1;
        boolean hasRows = DataStore.isTableStream(streamType);
        sp.storeFile = this;
        sp.type = streamType;
        sp.status = 0;
        sp.rootBlock = -1;
        sp.statusOrdinal = (byte) (hasRows ? 0 : -1);
        sp.internalCount = 0;
        if (sp.text == null) {
            return false;
        }
        // Version 14 and older stores wrote text without escapes, and the reader is set to match.
        sp.setEscaped(dataStore.version > 14);
        sp.rewind();
        while (sp.hasMore()) {
            char ch = sp.peek(0);
            char next = sp.peek(1);
            char nextNext = sp.peek(2);
            boolean handledOption = false;
            // Keys are recognised by up to four leading characters. Leaving the labelled block
            // with break option skips the locale check that follows the first switch. A line whose
            // key is not handled is skipped to its end.
            option: {
                if (ch < 'm') {
                    switch (ch) {
                    case 'b':
                        if (next == 'r' && nextNext == 'b' && sp.peek(3) == '=') {
                            bbType = sp.readInt(4);
                            handledOption = true;
                        }
                        break option;
                    case 'c':
                        if (next == '=') {
                            columnCount = sp.readInt(2);
                            sp.columns = new Column[columnCount];
                            readColumns(sp, sp.columns, streamType, true);
                            handledOption = true;
                            break option;
                        }
                        if (next == '2' && nextNext == '=') {
                            columnCount = sp.readInt(3);
                            sp.columns = new Column[columnCount];
                            readColumns(sp, sp.columns, streamType, false);
                            handledOption = true;
                            break option;
                        }
                        if (next == 'f' && nextNext == '=') {
                            sp.calcFieldsName = sp.readString(3);
                            handledOption = true;
                            break option;
                        }
                        if (next == 'a' && nextNext == 'f' && sp.peek(3) == '=') {
                            sp.calcAggFieldsName = sp.readString(4);
                            handledOption = true;
                        }
                        break option;
                    case 'd':
                        if (next == 'o' && nextNext == '=') {
                            sp.internalCount = sp.readInt(3);
                            handledOption = true;
                        }
                        break option;
                    case 'i':
                        if (next == 'v' && nextNext == 'm' && sp.peek(3) == '=') {
                            sp.indexViewMask = sp.readInt(4);
                            handledOption = true;
                        }
                        break;
                    case 'k':
                        if (next == 'c' && nextNext == '=') {
                            sp.keyCount = sp.readInt(3);
                            handledOption = true;
                        }
                        break option;
                    // "l=" leaves the switch to reach the locale check below.
                    case 'l':
                        break;
                    default:
                        break option;
                    }
                    if (next == '=') {
                        sp.skip(2);
                        sp.locale = readLocale(sp);
                        handledOption = true;
                    }
                } else {
                    switch (ch) {
                    case 'm':
                        if (next == '=') {
                            sp.resolvable = sp.readInt(2);
                            handledOption = true;
                        }
                        break;
                    case 'o':
                        if (next == 'c' && nextNext == '2' && sp.peek(3) == '=') {
                            int count = sp.readInt(4);
                            // The ordinals array is sized by the columns already parsed, so "oc"
                            // relies on "c" coming earlier in the text, which toText guarantees.
                            // The old columns follow the ordinals.
                            sp.columnOrdinals = new int[sp.columns.length];
                            readInts(sp, sp.columnOrdinals);
                            sp.oldColumns = new Column[count];
                            readColumns(sp, sp.oldColumns, streamType, false);
                            handledOption = true;
                            break;
                        }
                        if (next == 'c' && nextNext == '=') {
                            int count = sp.readInt(3);
                            sp.columnOrdinals = new int[sp.columns.length];
                            readInts(sp, sp.columnOrdinals);
                            sp.oldColumns = new Column[count];
                            readColumns(sp, sp.oldColumns, streamType, true);
                            handledOption = true;
                        }
                        break;
                    case 'r':
                        if (next == 'b' && nextNext == '=') {
                            sp.rootBlock = sp.readInt(3);
                            handledOption = true;
                            break;
                        }
                        if (next == 'f' && nextNext == '=') {
                            sp.filterClassName = sp.readString(3);
                            handledOption = true;
                            break;
                        }
                        if (next == 'o' && nextNext == '2' && sp.peek(3) == '=') {
                            readNames(sp, 4);
                            handledOption = true;
                            break;
                        }
                        if (next == 'o' && nextNext == '=') {
                            readNames(sp, 3);
                            handledOption = true;
                        }
                        break;
                    case 's':
                        if (next == '=') {
                            // A '1' right after "s=" sets option bit 1. The locale name starts at
                            // offset 6, after the flag character and ":0:", as toText writes them;
                            // an empty name becomes null.
                            if (sp.peek(2) == '1') {
                                sp.options |= 1;
                            }
                            sp.localeName = sp.readString(6);
                            if (sp.localeName != null && sp.localeName.length() < 1) {
                                sp.localeName = null;
                            }
                            handledOption = true;
                            break;
                        }
                        // After "s2=" come a flag character, ':' and one 't' or 'f' per key column
                        // up to the next ':'. "tff:" gives {true, false, false}. A run of one
                        // repeated letter, or none, leaves descending null.
                        if (next == '2' && nextNext == '=') {
                            if (sp.peek(3) == '1') {
                                sp.options |= 2;
                            }
                            sp.skip(5);
                            int position = 0;
                            char current = sp.peek(0);
                            boolean uniform = true;
                            char following;
                            for (; current != ':'; current = following) {
                                position++;
                                following = sp.peek(position);
                                if (following != current) {
                                    uniform = false;
                                }
                            }
                            if (uniform) {
                                sp.descending = null;
                            } else {
                                boolean[] descending = new boolean[position];
                                for (int i = 0; i < position; i++) {
                                    descending[i] = sp.peek(i) == 't';
                                }
                                sp.descending = descending;
                                sp.skip(position);
                            }
                            sp.skip(1);
                            sp.indexName = sp.readString(0);
                            // Stores up to version 14 wrote a null index name as the text "null".
                            if (dataStore.version <= 14 && "null".equals(sp.indexName)) {
                                sp.indexName = null;
                            }
                            // Newer stores write a null index name as nothing.
                            if (sp.indexName != null && sp.indexName.length() == 0) {
                                sp.indexName = null;
                            }
                            handledOption = true;
                            break;
                        }
                        if (next == '3' && nextNext == '=') {
                            sp.options = sp.readInt(3);
                            handledOption = true;
                            break;
                        }
                        if (next == 'c' && nextNext == '=') {
                            sp.storeClassName = sp.readString(3);
                            handledOption = true;
                        }
                        break;
                    case 't':
                        if (next == 'n' && nextNext == '=') {
                            sp.tableName = sp.readString(3);
                            handledOption = true;
                        }
                        break;
                    case 'v':
                        if (next == 'm' && nextNext == '=') {
                            sp.viewMask = sp.readInt(3);
                            handledOption = true;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            if (!handledOption) {
                while (sp.hasMore() && sp.peek(0) != '\n') {
                    sp.skip(1);
                }
                while (sp.hasMore() && sp.peek(0) == '\n') {
                    sp.skip(1);
                }
            }
        }
        // Valid entries need a positive root block and at least one column; zero columns pass only
        // for table stream types.
        if (columnCount <= 0 && (columnCount != 0 || !hasRows) || sp.rootBlock <= 0) {
            return false;
        }
        // A "brb" value becomes the blob index writer, rooted at that block and positioned at the
        // saved auxiliary blocks.
        if (bbType != -1) {
            sp.blobWriter = new IndexInfo(IndexInfo.createStreamProperties(this, 0, sp.name, bbType,
                    sp.rootBlock, sp.sequence, sp.blobStreamKind), listener, false);
            sp.blobWriter.setPosition(sp.auxBlocks);
            sp.blobRootBlock = bbType;
        }
        // Codecs follow the old columns when the entry kept them, since rows on disk were written
        // with those.
        sp.codecs = createCodecs(streamType, sp.oldColumns == null ? sp.columns : sp.oldColumns, sp.keyCount,
                sp.isCaseInsensitive(), sp.descending, sp.getLocale(), sp.locale);
        sp.firstBlock = sp.rootBlock;
        sp.text = null;
        return true;
    }

    /**
     * Resolve order names follow the count, each read from the current position.
     */
    private final void readNames(StreamProperties sp, int position) {
        int nameCount = sp.readInt(position);
        sp.resolveOrder = new String[nameCount];
        for (int i = -1; ++i < nameCount;) {
            sp.resolveOrder[i] = sp.readString(0);
        }
    }

    /**
     * For a table stream whose saved columns differ from the table's, the old or saved columns are
     * added to the table and a StoreTable is built from them. With force, the table's own columns
     * serve as the reference. Otherwise saved ordinals rebuild the map and the saved columns are
     * added.
     */
    private final void mergeColumns(StorageDataSet table, BaseDataView view, StreamProperties properties,
            boolean force) throws DataSetException {
        if (properties.type == -32768 && ((ReadRow) table).getColumnCount() > 0
                && !columnsMatch(table, properties.columns, force)) {
            Column[] columns = properties.oldColumns == null ? properties.columns : properties.oldColumns;
            if (columns != null) {
                if (force) {
                    MatrixData.addUniqueColumns(table, columns, ((ReadRow) table).getColumns(), false);
                } else {
                    MatrixData.addUniqueColumns(table, columns, columns, false);
                }
            }
            view.setMapping(new StoreTable(table, columns));
        } else {
            if (properties.columnOrdinals != null) {
                view.setMapping(new StoreTable(table, properties.oldColumns, properties.columnOrdinals));
            }
            MatrixData.addUniqueColumns(table, properties.columns, properties.columns, !force);
        }
    }

    /**
     * Returns null when the set has no properties, which tells resultForSet to create the entry.
     * File streams (type 8192) are refused. Table name, resolve order and resolvable (where -1
     * means unset) are copied only when the table has none of its own.
     */
    private final RowCursor openResult(StorageDataSet table, BaseDataView storeSet, int streamType, boolean force,
            DataStoreConnection conn, IndexListener listener) throws DataSetException {
        StreamProperties properties = storeSet.properties;
        if (properties == null) {
            return null;
        }
        if (properties.type == 8192) {
            DataStoreException.throwStreamExistsAsFile(table.getStoreName());
        }
        if (table.getTableName() == null) {
            MatrixData.setTableName(table, properties.tableName);
        }
        if (table.getResolveOrder() == null) {
            MatrixData.setResolveOrder(table, properties.resolveOrder);
        }
        if (MatrixData.getResolvable(table) == -1) {
            MatrixData.setResolvable(table, properties.resolvable);
        }
        mergeColumns(table, storeSet, properties, force);
        if (properties.type == -32768) {
            ((IndexData) storeSet).setCalcNames(properties.calcFieldsName, properties.calcAggFieldsName);
        }
        return new RowCursor(properties, listener);
    }

    /**
     * Creates a catalog entry and a new RowCursor for it. Returns null once the catalog is gone
     * and is an error on a read-only store. Allocates the root block, plus a blob block when a
     * table stream has columns that hasKeyColumns accepts. The entry is added before the result is
     * created, and the store is flushed afterwards.
     */
    final synchronized RowCursor createResult(String name, StreamProperties sp, String tableName,
            String[] resolveOrder, String storeClass, SortDescriptor sd, String filterClass, int viewMask,
            int indexViewMask, int streamType, int keyCount, Column[] columns, int resolvable, DataSetNode setNode,
            DataStoreConnection conn, IndexListener listener) throws DataSetException {
        if (isReadOnly()) {
            DataStoreException.throwReadOnly(((DataStoreConnection) dataStore).fileName);
        }
        if (catalog != null) {
            int bbID = allocBlock(this, listener);
            // Case-insensitive comparison is taken from the sort descriptor and applies to key
            // string codecs.
            boolean ci = sd != null && sd.isCaseInsensitive();
            int seq = catalog.nextSequence();
            IndexInfo stream;
            // A separate blob index is allocated only for table streams with at least one column
            // that hasKeyColumns accepts.
            if (DataStore.isTableStream(streamType) && hasKeyColumns(0, columns)) {
                stream = new IndexInfo(IndexInfo.createStreamProperties(this, 0, name,
                        allocBlock(this, listener), bbID, seq, 1), listener, false);
                stream.reset();
            } else {
                stream = null;
            }
            StreamProperties properties = new StreamProperties();
            properties.storeFile = this;
            properties.name = name;
            properties.type = streamType;
            properties.status = 0;
            properties.rootBlock = bbID;
            properties.keyCount = keyCount;
            properties.storeClassName = storeClass;
            if (sp != null) {
                properties.calcFieldsName = sp.calcFieldsName;
                properties.calcAggFieldsName = sp.calcAggFieldsName;
                properties.savedOrdinals = sp.columnOrdinals;
                properties.savedColumns = sp.oldColumns;
            }
            if (sd != null) {
                properties.indexName = sd.getIndexName();
                properties.options = sd.getOptions();
                properties.descending = sd.getDescending();
                properties.localeName = sd.getLocaleName();
                // Without a locale name in the descriptor, the node's locale is used, or the JVM
                // default when the node has none. Its string form is saved as the name.
                if (properties.localeName == null) {
                    properties.sortLocale = setNode.locale;
                    if (properties.sortLocale == null) {
                        properties.sortLocale = Locale.getDefault();
                    }
                    properties.localeName = properties.sortLocale.toString();
                }
            }
            properties.codecs = createCodecs(streamType, columns, keyCount, ci,
                    sd == null ? null : sd.getDescending(), properties.locale, properties.getLocale());
            properties.storeNode = setNode;
            // Counts the codecs added in front of the columns: a table stream with 5 columns has 7
            // codecs, giving 2.
            properties.internalCount = properties.codecs.length - columns.length;
            properties.statusOrdinal = (byte) (DataStore.isTableStream(streamType) ? 0 : -1);
            properties.firstBlock = bbID;
            properties.sequence = seq;
            properties.blobWriter = stream;
            if (stream != null) {
                properties.blobRootBlock = ((DataViewBase) stream).properties.rootBlock;
            }
            properties.size = 0L;
            properties.viewMask = viewMask;
            properties.indexViewMask = indexViewMask;
            properties.tableName = tableName;
            properties.resolveOrder = resolveOrder;
            properties.filterClassName = filterClass;
            properties.columns = columns;
            properties.resolvable = resolvable;
            // The entry text is produced from the filled properties by toText, so it parses back
            // through loadProperties.
            catalog.addStreamEntry(conn, name, streamType, toText(properties, sd), bbID);
            RowCursor result = new RowCursor();
            properties.created = 1;
            result.openStream(properties, listener);
            dataStore.flush();
            return result;
        }
        return null;
    }

    /**
     * Overwrites the saved table name, resolve order, columns and class name with the table's
     * current values. A new text entry is appended under type -32768, and the store is flushed
     * unless flushMode is 0.
     */
    final void applyProperties(DataStoreConnection conn, StorageDataSet table, MatrixData data,
            StreamProperties properties) throws DataSetException {
        properties.tableName = table.getTableName();
        properties.resolveOrder = table.getResolveOrder();
        properties.columns = ((ReadRow) table).getColumns();
        properties.storeClassName = storeClassName(table);
        if (data != null) {
            properties.calcFieldsName = data.getCalcFieldsName();
            properties.calcAggFieldsName = data.getCalcAggFieldsName();
        }
        catalog.appendStream(conn, table.getStoreName(), -32768, toText(properties, null));
        if (dataStore.flushMode != 0) {
            dataStore.flush();
        }
    }

    private final String storeClassName(StorageDataSet table) {
        StoreClassFactory factory = table.getStoreClassFactory();
        if (factory == null) {
            return null;
        }
        return factory.getClass().getName();
    }

    /**
     * Null when no -32768 entry exists; an entry that loadProperties cannot parse is reported as
     * an invalid directory.
     */
    final StreamProperties findStreamProperties(IndexListener tx, String name) throws DataSetException {
        StreamProperties properties = catalog.findStreamByType(tx, name, -32768);
        if (properties != null && (properties == null || !loadProperties(properties, -32768, null))) {
            DataStoreException.throwInvalidDirectory(name);
        }
        return properties;
    }

    /**
     * Writes the column blocks that readColumns parses, field for field. Version 10 and older
     * stores separate the name with ',' instead of a newline. The flag bits are added to '0', so
     * fixed precision plus read-only writes '3'.
     */
    private final void writeColumns(StreamProperties properties, FastStringBuffer buffer, Column[] columns,
            int streamType) {
        for (int i = 0; i < columns.length; i++) {
            Column column = columns[i];
            String columnName = column.getColumnName();
            properties.appendString(columnName, buffer);
            if (dataStore.version <= 10) {
                buffer.append(',');
            } else {
                buffer.append('\n');
            }
            appendInt(buffer, column.getDataType());
            buffer.append(',');
            appendInt(buffer, column.getPrecision());
            buffer.append(',');
            appendInt(buffer, column.getScale());
            buffer.append(',');
            appendInt(buffer, column.getCalcType());
            int flags = 0;
            if (column.isFixedPrecision()) {
                flags |= 1;
            }
            if (streamType == -32768) {
                if (column.isReadOnly()) {
                    flags |= 2;
                }
                if (column.isSearchable()) {
                    flags |= 4;
                }
                if (column.isRowId()) {
                    flags |= 8;
                }
                if (column.isRequired()) {
                    flags |= 0x10;
                }
                if (column.isHidden()) {
                    flags |= 0x20;
                }
            }
            buffer.append(',');
            buffer.append((char) (flags + 48));
            if (streamType == -32768) {
                buffer.append(',');
                appendInt(buffer, column.getSqlType());
                appendString(properties, buffer, column.getTableName(), columnName);
                appendString(properties, buffer, column.getSchemaName(), columnName);
                appendString(properties, buffer, column.getServerColumnName(), columnName);
            }
            buffer.append(',');
            buffer.append(Integer.toString(column.getMaxInline()));
            appendString(properties, buffer, column.getJavaClass(), null);
            appendString(properties, buffer, column.getDefault(), null);
            appendLocale(properties, buffer, column.getLocale());
            buffer.append('\n');
            // Aggregate columns add an "Agg=" line holding the group count and names, then ','
            // source column, then ',' operator class. With no groups the line reads "Agg=0,,". A
            // null descriptor leaves "Agg=" alone on its line.
            if (column.getCalcType() == 2) {
                AggDescriptor agg = column.getAgg();
                buffer.append("Agg=");
                if (agg != null) {
                    String[] groupColumnNames = agg.getGroupColumnNames();
                    if (groupColumnNames != null && groupColumnNames.length > 0) {
                        buffer.append(Integer.toString(groupColumnNames.length));
                        for (int j = 0; j < groupColumnNames.length; j++) {
                            buffer.append(',');
                            properties.appendString(groupColumnNames[j], buffer);
                        }
                    } else {
                        buffer.append('0');
                        buffer.append(',');
                    }
                    buffer.append(',');
                    if (agg.getAggColumnName() != null) {
                        properties.appendString(agg.getAggColumnName(), buffer);
                    }
                    buffer.append(',');
                    if (agg.getAggOperator() != null) {
                        properties.appendString(agg.getAggOperator().getClass().getName(), buffer);
                    }
                }
                buffer.append('\n');
            }
        }
    }

    private final void appendInt(FastStringBuffer buffer, int value) {
        buffer.append(Integer.toString(value));
    }

    private final void appendLocale(StreamProperties properties, FastStringBuffer buffer, Locale locale) {
        String name = null;
        if (locale != null) {
            name = locale.toString();
        }
        appendString(properties, buffer, name, null);
    }

    // Writes '"' when the value equals the default and ' ' when it is null.
    private final void appendString(StreamProperties properties, FastStringBuffer buffer, String value,
            String defaultValue) {
        // Compared by reference first, then by equals; a table name equal to the column name is
        // written as '"'.
        if (value != null) {
            if (value != defaultValue && !value.equals(defaultValue)) {
                buffer.append(',');
                properties.appendString(value, buffer);
            } else {
                buffer.append(',');
                buffer.append('"');
            }
        } else {
            buffer.append(',');
            buffer.append(' ');
        }
    }

    /**
     * Ordinals are written comma-separated on one line. An empty array writes nothing, not even
     * the newline.
     */
    private final void appendInts(FastStringBuffer buffer, int[] values) {
        if (values.length > 0) {
            int i = 0;
            while (true) {
                buffer.append(Integer.toString(values[i]));
                i++;
                if (i >= values.length) {
                    break;
                }
                buffer.append(',');
            }
            buffer.append('\n');
        }
    }

    // Builds the property text that loadProperties parses.
    private final String toText(StreamProperties properties, SortDescriptor descriptor) throws DataStoreException {
        FastStringBuffer buffer = new FastStringBuffer(32 * properties.columns.length);
        properties.setEscaped(dataStore.version > 14);
        if (properties.tableName != null) {
            buffer.append("tn=");
            properties.appendString(properties.tableName, buffer);
        }
        if (properties.resolveOrder != null) {
            buffer.append('\n');
            // Version 10 and older stores use "ro=" with comma separators; newer ones "ro2=" with
            // one name per line.
            buffer.append((dataStore.version <= 10 ? "ro=" : "ro2=") + properties.resolveOrder.length);
            for (int i = 0; i < properties.resolveOrder.length; i++) {
                buffer.append(dataStore.version <= 10 ? ',' : '\n');
                properties.appendString(properties.resolveOrder[i], buffer);
            }
        }
        buffer.append('\n');
        buffer.append("m=" + properties.resolvable);
        if (properties.calcFieldsName != null) {
            buffer.append('\n');
            buffer.append("cf=");
            properties.appendString(properties.calcFieldsName, buffer);
        }
        if (properties.calcAggFieldsName != null) {
            buffer.append('\n');
            buffer.append("caf=");
            properties.appendString(properties.calcAggFieldsName, buffer);
        }
        buffer.append('\n');
        buffer.append("rb=" + properties.rootBlock);
        if (properties.locale != null) {
            buffer.append('\n');
            buffer.append("l=");
            appendLocale(properties, buffer, properties.locale);
        }
        if (properties.storeClassName != null) {
            buffer.append('\n');
            buffer.append("sc=");
            properties.appendString(properties.storeClassName, buffer);
        }
        if (properties.blobRootBlock > 0) {
            buffer.append('\n');
            buffer.append("brb=" + properties.blobRootBlock);
        }
        buffer.append('\n');
        buffer.append("kc=" + properties.keyCount);
        buffer.append('\n');
        buffer.append((dataStore.version <= 10 ? "c=" : "c2=") + properties.columns.length);
        buffer.append('\n');
        writeColumns(properties, buffer, properties.columns, properties.type);
        // A remapped column map writes its dataset's columns and ordinals as the old columns.
        // Without a map, ordinals saved by createResult from earlier properties are written back.
        StoreTable map = properties.columnMap;
        if (map != null) {
            if (map.isRemapped()) {
                writeOldColumns(buffer, properties, ((ReadRow) map.dataSet).getColumns(), map.columnMap);
            }
        } else if (properties.savedOrdinals != null) {
            writeOldColumns(buffer, properties, properties.savedColumns, properties.savedOrdinals);
        }
        buffer.append('\n');
        buffer.append("vm=" + properties.viewMask);
        buffer.append('\n');
        buffer.append("ivm=" + properties.indexViewMask);
        if (properties.filterClassName != null) {
            buffer.append('\n');
            buffer.append("rf=");
            properties.appendString(properties.filterClassName, buffer);
        }
        if (DataStore.isTableStream(properties.type)) {
            buffer.append('\n');
            buffer.append("do=" + properties.internalCount);
        } else if (descriptor != null) {
            buffer.append('\n');
            buffer.append("s2=");
            properties.appendBoolean(properties.isUnique(), buffer);
            buffer.append(':');
            boolean[] descending = properties.descending;
            if (descending != null) {
                for (int i = 0; i < descending.length; i++) {
                    buffer.append(descending[i] ? 't' : 'f');
                }
            }
            buffer.append(':');
            properties.appendString(properties.indexName, buffer);
            // Stores before version 262144 have no "s3" line, so primary, unique or
            // sort-as-inserted options cannot be saved and are refused.
            if (dataStore.version < 262144) {
                if (properties.isPrimary() || properties.isUnique() || properties.isSortAsInserted()) {
                    DataStoreException.throwOlderVersion(((DataStoreConnection) dataStore).fileName);
                }
            } else {
                buffer.append('\n');
                buffer.append("s3=");
                appendInt(buffer, properties.options);
            }
            buffer.append('\n');
            buffer.append("s=");
            properties.appendBoolean(properties.isCaseInsensitive(), buffer);
            buffer.append(":0:");
            properties.appendString(properties.localeName, buffer);
        }
        return buffer.toString();
    }

    /**
     * loadProperties reads as many ordinals as the entry has current columns, so the ordinals
     * array must be that long.
     */
    private final void writeOldColumns(FastStringBuffer buffer, StreamProperties properties, Column[] columns,
            int[] ordinals) {
        buffer.append((dataStore.version <= 10 ? "oc=" : "oc2=") + columns.length);
        buffer.append('\n');
        appendInts(buffer, ordinals);
        writeColumns(properties, buffer, columns, properties.type);
    }

    final boolean hasBlobs(Column[] columns, RowCursor result) {
        return hasKeyColumns(0, columns) && result.getDetailCursor().getStoreRowCount() > 0;
    }

    /**
     * Types 12 and 17 always count; types 16 and 18 count unless their precision is fixed.
     */
    private final boolean hasKeyColumns(int start, Column[] columns) {
        for (int i = start; i < columns.length; i++) {
            switch (columns[i].getDataType()) {
            case 12:
            case 17:
                return true;
            case 16:
            case 18:
                if (!columns[i].isFixedPrecision()) {
                    return true;
                }
                break;
            default:
                break;
            }
        }
        return false;
    }

    /**
     * Plain entries have one key column and no sort descriptor, filter or node.
     */
    private final RowCursor createResultBasic(String name, StreamProperties sp, String tableName,
            String[] resolveOrder, String storeClass, Column[] columns, int resolvable, int streamType, int viewMask,
            int indexViewMask, DataStoreConnection conn, IndexListener listener) throws DataSetException {
        return createResult(name, sp, tableName, resolveOrder, storeClass, null, null, viewMask, indexViewMask,
                streamType, 1, columns, resolvable, null, conn, listener);
    }

    /**
     * Reuses the set's stored entry when it has properties; otherwise it creates a new one from
     * the table's name, columns and settings.
     */
    final RowCursor resultForSet(StorageDataSet table, BaseDataView node, int streamType, int viewMask,
            int indexViewMask, boolean force, DataStoreConnection conn, IndexListener listener)
            throws DataSetException {
        RowCursor result = openResult(table, node, streamType, force, conn, listener);
        if (result == null) {
            result = createResultBasic(table.getStoreName(), null, table.getTableName(), table.getResolveOrder(),
                    storeClassName(table), ((ReadRow) table).getColumns(), table.isResolvable() ? 1 : 0, streamType,
                    viewMask, indexViewMask, conn, listener);
        }
        return result;
    }

    final RowCursor getCatalog() {
        return catalog;
    }

    /**
     * Walks every catalog entry of the set's name and type. Types -16377 and -16381 become sorted
     * indexes and -16379 becomes extra matrices; other types are only counted. The result tells
     * whether any entry was found.
     */
    final synchronized boolean loadIndexes(StoreDataSet storeDataSet, int streamType) throws DataSetException {
        checkOpen();
        boolean hasNormal = false;
        String setName = ((BaseDataView) storeDataSet).name;
        for (StreamProperties properties = catalog.findStreamByType(storeDataSet.txHandle, setName, streamType);
                properties != null; properties = catalog.readNextProperties()) {
            properties.storeNode = storeDataSet.storeDescriptor;
            if (streamType != -16377 && streamType != -16381) {
                if (streamType == -16379) {
                    addIndexEntry(storeDataSet.storeDescriptor, storeDataSet, properties);
                }
            } else {
                addSortedIndex(storeDataSet.storeDescriptor, storeDataSet, properties, streamType);
            }
            hasNormal = true;
        }
        return hasNormal;
    }

    /**
     * Only acts while the file is open. The main store file also syncs the data store and drops
     * its pages from the cache. Raising targetOrdinal makes supportsLevel refuse the value callers
     * held before the close.
     */
    final void closeStore(boolean releaseCache) throws DataSetException {
        if (opened && opened) {
            if (storeAdapter != null) {
                closeDirectories();
            }
            if (catalog != null) {
                catalog.closeRow();
            }
            if (this == dataStore.storeFile) {
                dataStore.sync();
                pageFactory.discardPages(this, null);
            }
            currentPage = null;
            catalog = null;
            storeColumns = null;
            storeAdapter = null;
            ((TxOperation) this).txLog = null;
            opened = false;
            ((BaseKey) this).targetOrdinal++;
        }
    }

    /**
     * The data store's own connection is skipped; the others are opened.
     */
    final void openConnections() throws DataSetException {
        for (DataStoreConnection conn = this.connections; conn != null; conn = conn.masterConnection) {
            if (conn != dataStore) {
                conn.open();
            }
        }
    }

    /**
     * With deleteOnce the list is walked straight through. Otherwise the walk moves on only while
     * the closed connection is still the head, and restarts from the head after any change, so it
     * never follows a link from a connection closeAll removed.
     */
    final void closeConnections(boolean deleteOnce) throws DataSetException {
        DataStoreConnection conn = this.connections;
        while (conn != null) {
            conn.closeAll(deleteOnce, null);
            if (deleteOnce) {
                conn = conn.masterConnection;
                continue;
            }
            if (conn == this.connections) {
                conn = conn.masterConnection;
                continue;
            }
            conn = this.connections;
        }
    }

    /**
     * Null when no -16378 entry exists; an entry that cannot be parsed is reported as invalid.
     */
    final RowCursor openResultFor(String streamName, StoreDataSet storeDataSet) throws DataSetException {
        StreamProperties properties = catalog.findStreamByType(storeDataSet.txHandle, streamName, -16378);
        if (properties != null) {
            if (loadProperties(properties, -16378, storeDataSet.txHandle)) {
                return new RowCursor(properties, storeDataSet.txHandle);
            }
            DataStoreException.throwInvalidDirectory(streamName);
        }
        return null;
    }

    final RowCursor openResultForSet(StorageDataSet table, int keyCount, StoreDataSet storeDataSet)
            throws DataSetException {
        RowCursor result = openResultFor(table.getStoreName(), storeDataSet);
        if (result == null) {
            return createResultForSet(table, keyCount, -16378, storeDataSet);
        }
        return result;
    }

    final RowCursor createResultForSet(StorageDataSet table, int keyCount, int type, StoreDataSet storeDataSet)
            throws DataSetException {
        return createResult(table.getStoreName(), null, table.getTableName(), null, null, null, null, 14, 17, type,
                keyCount, ((ReadRow) table).getColumns(), -1, null, storeDataSet.connection, storeDataSet.txHandle);
    }

    private final void addIndexEntry(DataSetNode node, StoreDataSet storeDataSet, StreamProperties sp)
            throws DataSetException {
        // Entries that fail to parse are reported against the node's store name.
        if (loadProperties(sp, -16379, storeDataSet.txHandle)) {
            storeDataSet.addMatrix(sp.columns, sp.keyCount, new RowCursor(sp, storeDataSet.txHandle));
        } else {
            DataStoreException.throwInvalidDirectory(node.storeName);
        }
    }

    private final void addSortedIndex(DataSetNode node, StoreDataSet storeDataSet, StreamProperties sp,
            int streamType) throws DataSetException {
        if (loadProperties(sp, streamType, storeDataSet.txHandle)) {
            SortDescriptor descriptor = toSortDescriptor(sp);
            RowCursor resultState = new RowCursor(sp, storeDataSet.txHandle);
            storeDataSet.addIndex(new SortedIndex2(node, storeDataSet, resultState, sp.filterClassName, null,
                    descriptor, sp.viewMask, sp.indexViewMask), sp.viewMask);
        } else {
            DataStoreException.throwInvalidDirectory(node.storeName);
        }
    }

    /**
     * Rebuilds the sort descriptor of a sorted index. keyCount includes the trailing ordinal
     * column, and "_OrDeR#_" when sorting as inserted; unique indexes leave the ordinal out of the
     * count. With two sort keys, keyCount is 3 (minus 1), 4 (minus 2) or 2 unique (minus 0), all
     * giving two names. Too few keys give null.
     */
    final SortDescriptor toSortDescriptor(StreamProperties sp) {
        if (sp.keyCount < (sp.isUnique() ? 1 : 2)) {
            return null;
        }
        String[] resolveOrder = new String[sp.keyCount + (sp.isUnique() ? 0 : sp.isSortAsInserted() ? -2 : -1)];
        for (int i = 0; i < resolveOrder.length; ++i) {
            resolveOrder[i] = sp.columns[i].getColumnName();
        }
        int props = sp.options;
        return new SortDescriptor(sp.indexName, resolveOrder, sp.descending, sp.localeName, props);
    }

    /**
     * Creates the entry for a sorted index of a node. The transaction begins before this monitor
     * is taken. Key columns copy the node's column definitions, with precision 32 where it is not
     * positive. An optional int "_OrDeR#_" and a long "_OrDiNaL#_" column follow; unique indexes
     * count one key fewer.
     */
    final RowCursor createSortedResult(DataStoreConnection tc, DataSetNode node, SortDescriptor sd,
            RowFilterListener filter, int viewMask, int indexViewMask, int streamType, IndexListener resolver)
            throws DataSetException {
        if (tc != null) {
            tc.beginTransaction();
        }
        synchronized (this) {
            checkOpen();
            String[] sortKeys = sortKeys(sd);
            Column[] sortCols = new Column[sortKeys.length + (sd != null && sd.isSortAsInserted() ? 2 : 1)];
            int[] ordinalStore = new int[sortCols.length];
            node.loadColumns();
            int i;
            for (i = 0; i < sortKeys.length; ++i) {
                Column master = node.getColumn(sortKeys[i]);
                Column destColumn = new Column();
                destColumn.setPrecision(master.getPrecision() > 0 ? master.getPrecision() : 32);
                destColumn.setMaxInline(master.getMaxInline());
                destColumn.setScale(master.getScale());
                destColumn.setColumnName(sortKeys[i]);
                destColumn.setDataType(master.getDataType());
                sortCols[i] = destColumn;
            }
            if (sd != null && sd.isSortAsInserted()) {
                Column insertColumn = new Column();
                insertColumn.setColumnName("_OrDeR#_");
                insertColumn.setDataType(4);
                sortCols[i] = insertColumn;
                i++;
            }
            Column ordinalColumn = new Column();
            ordinalColumn.setColumnName("_OrDiNaL#_");
            ordinalColumn.setDataType(5);
            sortCols[i] = ordinalColumn;
            return createResult(node.storeName, null, null, null, null, sd,
                    filter == null ? null : filter.getClass().getName(), viewMask, indexViewMask, streamType,
                    sortCols.length + (sd != null && sd.isUnique() ? -1 : 0), sortCols, -1, node,
                    node.pendingTask.connection, node.pendingTask.txHandle);
        }
    }

    /**
     * Never returns null: no descriptor or no keys give an empty array.
     */
    static final String[] sortKeys(SortDescriptor sd) {
        String[] sortKeys = null;
        if (sd != null) {
            sortKeys = sd.getKeys();
        }
        if (sortKeys == null) {
            sortKeys = new String[0];
        }
        return sortKeys;
    }

    /**
     * Clears a fresh bitmap page for the given block, found in the cache or newly allocated. Block
     * numbers above 1 are shifted down by one, so block 32672 initialises page 32671. Bytes 1 up
     * to the second to last are zeroed, byte 9 is set to 1, and with a log the cleared range is
     * recorded.
     */
    private final void initBlock(int blockNo, IndexListener rowLog) throws DataSetException {
        if (blockNo > 1) {
            --blockNo;
        }
        PageBuffer page = pageFactory.find(blockNo, this, this);
        if (page == null) {
            page = pageFactory.allocate(blockNo, dataStore.blockSize, this, this);
        }
        page.setOwnerFlags();
        for (int i = 1; i < page.data.length - 1; ++i) {
            page.data[i] = 0;
        }
        page.data[9] = 1;
        page.clearLocked();
        if (rowLog != null) {
            ((TxOperation) this).txLog.txLog.logDelete(page, 9, page.data.length - 9 - 1);
        }
    }

    /**
     * False while any mode-0 connection is still on the list; otherwise true only when conn itself
     * is mode 0.
     */
    private final boolean isLastActive(DataStoreConnection conn) {
        if (connections != null && countActive() != 0) {
            return false;
        }
        return conn.connectionMode == 0;
    }

    /**
     * Lock order is data store first, then this. The connection is unlinked unless force is set on
     * the main file for a mode-0 connection. Detaching the data store itself shuts the store down
     * unless other connections still use it; so does detaching the last active connection of the
     * main file while no others are active. A sub store is dropped and closed when its last active
     * connection leaves.
     */
    final void detachConnection(DataStoreConnection conn, boolean force) throws DataSetException {
        synchronized (dataStore) {
            synchronized (this) {
                DataStoreConnection prev = this.connections;
                DataStoreConnection otherConn = this.connections;
                if (this.connections != null) {
                    if (!force || isSubStore || conn.connectionMode != 0) {
                        if (this.connections == conn) {
                            this.connections = conn.masterConnection;
                        } else {
                            // Walks to the connection's predecessor so the link can skip over it;
                            // a connection not on the list is left alone.
                            for (; otherConn != conn && otherConn != null; otherConn = otherConn.masterConnection) {
                                prev = otherConn;
                            }
                            if (otherConn != null) {
                                prev.masterConnection = otherConn.masterConnection;
                            } else if (conn != dataStore) {
                            }
                        }
                    }
                    if (conn == dataStore && !dataStore.closing && dataStore.activeConnectionCount() == 0) {
                        dataStore.shutdown(force);
                    } else if (!isSubStore && conn != dataStore && !dataStore.closing && isLastActive(conn)
                            && dataStore.activeConnectionCount() == 0) {
                        dataStore.shutdown(force);
                    } else if (isSubStore && isLastActive(conn)) {
                        dataStore.removeStoreFile(this);
                        closeStore(force);
                    }
                }
            }
        }
    }

    /**
     * Passes tc to the open streams' openForConnection, then closes datasets matching tc,
     * optionally dropping them and collecting them into saved.
     */
    final synchronized void closeAllFor(DataStoreConnection tc, boolean drop, Vector saved)
            throws DataSetException {
        if (streamMap != null) {
            streamMap.openForConnection(tc);
        }
        if (storeMap != null) {
            storeMap.closeMatching(tc, this, drop, saved);
        }
    }

    private final int countActive() {
        DataStoreConnection conn = this.connections;
        int count = 0;
        for (; conn != null; conn = conn.masterConnection) {
            if (conn.connectionMode == 0) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Pushes the connection onto the head of the list; a connection already on it is not added
     * twice.
     */
    final synchronized void registerConnection(DataStoreConnection connection) {
        if (!isConnected(connection)) {
            connection.masterConnection = this.connections;
            this.connections = connection;
        }
    }

    // Makes the allocation bitmap page covering the given block current.
    private final void selectBlock(int blockNo) throws DataSetException {
        // Block 0 maps to page 1 and any other block n to page n - 1, so the bitmap page for
        // blocks from k * blocksPerPage is read from block k * blocksPerPage - 1, or block 1 when
        // k is 0. The page is reloaded when it differs, belongs to another file, or has any of the
        // low two length bits set.
        if (blockNo > 0) {
            --blockNo;
        } else {
            blockNo = 1;
        }
        if (currentPage == null || blockNo != currentPage.pageNo || currentPage.pageFile != this
                || (currentPage.length & 3) != 0) {
            this.rootBlock = blockNo;
            currentPage = getOrLoadPage(blockNo, this);
            bitmap = currentPage.data;
        }
    }

    /**
     * Gives the bitmap page's block for the range holding block, with the same mapping as
     * selectBlock; blocks 0 to blocksPerPage - 1 give 1.
     */
    final int alignBlock(int block) throws DataSetException {
        if (blocksPerPage > 0) {
            int bitmapBlock = block / blocksPerPage * blocksPerPage;
            if (bitmapBlock > 0) {
                return bitmapBlock - 1;
            }
        }
        return 1;
    }

    /**
     * Writes the stamp to bytes 1 to 8 and clears flags 0x10 and 0x08. Bitmap pages take allocLock
     * because allocation writes them concurrently.
     */
    final void writeTimestamp(PageBuffer buffer, long stamp) {
        if (isBlockStart(buffer.pageNo)) {
            synchronized (allocLock) {
                Packer.writeLong(buffer.data, 1, stamp);
                buffer.flags &= ~0x18;
            }
        } else {
            Packer.writeLong(buffer.data, 1, stamp);
            buffer.flags &= ~0x18;
        }
    }

    /**
     * True exactly for the blocks that hold bitmap pages: block 1 and every block one below a
     * multiple of blocksPerPage, such as 32671 with 4096-byte blocks.
     */
    final boolean isBlockStart(int block) {
        return block == 1 || (block + 1) % blocksPerPage == 0;
    }

    final void clearTxLog() {
        ((TxOperation) catalog).txLog = null;
    }

    final void setTxLog() {
        ((TxOperation) catalog).txLog = createListener();
    }

    /**
     * Transactional, writable stores get a TxFileStream. A plain FileStream falls back to the data
     * store when no connection is given.
     */
    final FileStream newFileStream(DataStoreConnection dbConn, BlobStreamWriter owner) throws DataSetException {
        if (dataStore.isTransactional() && !isReadOnly()) {
            return new TxFileStream(dbConn, owner);
        }
        return new FileStream(dbConn == null ? dataStore : dbConn, owner);
    }

    final void openFor(DataStoreConnection dbConn) throws DataSetException {
        if (storeMap != null) {
            storeMap.openForConnection(dbConn);
        }
    }

    /**
     * Joins an existing file: the block count is the file length divided by the block size, so a 1
     * MiB file of 4096-byte blocks gives 256.
     */
    final void attach(DataStore connection) throws DataSetException {
        dataStore = connection;
        initFieldsFromStore();
        ensureCatalog();
        freeStart = 0;
        blockCount = (int) (new File(((DataStoreConnection) connection).fileName).length() / connection.blockSize);
        maxUsedBlock = 0;
        opened = true;
    }

    /**
     * Starts the free search at byte 11, the first bitmap byte of a page.
     */
    private final void initFieldsFromStore() {
        pageFactory = dataStore.bufferCache;
        super.rowCount = 0;
        freeSlot = 11;
        blocksPerPage = (dataStore.blockSize - 12) * 8;
    }

    /**
     * Formats a new file. Page 1 becomes the first bitmap page, and bit values 1 and 2 in byte 11
     * mark blocks 0 and 1 used. The catalog's first allocation then gets block 2, which
     * ensureCatalog reopens later. Two counter blocks are written with the same time stamp.
     */
    final void create(DataStore connection) throws DataSetException {
        dataStore = connection;
        initFieldsFromStore();
        freeStart = 0;
        maxUsedBlock = 0;
        blockCount = 2;
        initBlock(1, null);
        selectBlock(0);
        bitmap[11] = 3;
        initCatalog();
        long timeStamp = Variant.currentUTCTimeMillis();
        writeCounters(timeStamp, 0L);
        writeCounters(timeStamp, 0L);
        opened = true;
    }

    /**
     * Reopens the catalog from block 2, where create placed it, only if it is not open yet.
     */
    private final void ensureCatalog() throws DataSetException {
        if (catalog == null) {
            catalog = new StreamDeleter();
            catalog.reset(this, 2, createListener());
        }
    }

    void initCatalog() throws DataSetException {
        catalog = new StreamDeleter();
        catalog.initialize(this, allocBlock(this, null), null);
    }

    /**
     * Reading the header through getPage moves pageIndex, so it is saved and restored. The page is
     * written out at once through the main store file's prepare under the cache lock.
     */
    private final void writeHeader(int header, TxSettings requestInfo) throws DataSetException {
        int saveIndex = this.pageIndex;
        try {
            PageBuffer buffer = getPage(header);
            buffer.setOwnerFlags();
            buffer.flags &= ~8;
            TransactionBlockStore.packHeader(buffer.data, requestInfo);
            synchronized (dataStore.bufferCache) {
                dataStore.storeFile.prepare(buffer);
            }
        } finally {
            this.pageIndex = saveIndex;
        }
    }

    /**
     * Both header copies are written before the file is synced, so one copy stays whole while the
     * other is being written.
     */
    final void writeHeaders(TxSettings requestInfo) throws DataSetException {
        writeHeader(4, requestInfo);
        writeHeader(5, requestInfo);
        dataStore.blockFile.syncFile();
    }

    /**
     * Any failure to read or unpack a header copy yields null rather than an exception.
     */
    private final TxSettings readHeader(int headerNo) {
        int saveIndex = this.pageIndex;
        TxSettings none = null;
        try {
            TxSettings header = new TxSettings();
            TransactionBlockStore.unpackHeader(getPage(headerNo).data, header);
            return header;
        } catch (Exception e) {
            return none;
        } finally {
            super.index.pageIndex = saveIndex;
        }
    }

    /**
     * Prefers the copy with the later access time and marks it newest. When one copy fails only
     * the other is returned; on equal times header 4 comes back without the mark.
     */
    final TxSettings getHeaderInfo() throws DataSetException {
        TxSettings header4 = readHeader(4);
        TxSettings header5 = readHeader(5);
        if (header4 == null && header5 == null) {
            return null;
        }
        if (header4 == null) {
            return header5;
        }
        if (header5 == null) {
            return header4;
        }
        if (header4.accessTime > header5.accessTime) {
            header4.newest = true;
            return header4;
        }
        if (header5.accessTime > header4.accessTime) {
            header5.newest = true;
            return header5;
        }
        return header4;
    }

    /**
     * A page with byte 64 equal to 1 counts as 0; otherwise the count is the long at byte 19,
     * which writeCounters writes.
     */
    private final long readCount(int blockNo) throws DataSetException {
        PageBuffer buffer = getPage(blockNo);
        if (buffer.data[64] == 1) {
            pageIndex = -1;
            return 0L;
        }
        long count = Packer.readLong(buffer.data, 19);
        pageIndex = -1;
        return count;
    }

    /**
     * Stores before version 196623 keep no counters and report no transactions.
     */
    final boolean hasTransactions() throws DataSetException {
        if (dataStore.version >= 196623) {
            return readCount(4) != 0 || readCount(5) != 0;
        }
        return false;
    }

    /**
     * Allocates a new block, zeroes it and sets the high bit of byte 10, which markIfOld and
     * canUpdate check to exempt such pages. The time stamp goes to byte 11 and the value to byte
     * 19.
     */
    private final void writeCounters(long timeStamp, long value) throws DataSetException {
        PageBuffer buffer = getOrLoadPage(allocBlock(this, null), this);
        int last = buffer.data.length - 1;
        byte[] data = buffer.data;
        for (int i = 1; i < last; i++) {
            data[i] = 0;
        }
        buffer.data[9] = 0;
        buffer.data[10] = -128;
        Packer.writeLong(buffer.data, 11, timeStamp);
        Packer.writeLong(buffer.data, 19, value);
    }

    /**
     * Pages stamped before lastChange are marked with length bit 8 under the cache lock, unless
     * byte 10's high bit exempts them. canUpdate holds marked dirty pages back.
     */
    private final void markIfOld(PageBuffer buffer, long stamp) {
        if (stamp < getLastChange() && (buffer.data[10] & 0x80) == 0) {
            synchronized (pageFactory) {
                buffer.length |= 8;
            }
        }
    }

    /**
     * Reads the block at blockNo * blockSize into a fresh cache page. In transactional stores the
     * page's stamp at byte 1 is checked by markIfOld.
     */
    final PageBuffer loadPage(int blockNo, BaseKey data) throws DataSetException {
        PageBuffer page = pageFactory.allocate(blockNo, dataStore.blockSize, this, data);
        dataStore.blockFile.readVerified((long) blockNo * dataStore.blockSize, page.data, 0, dataStore.blockSize);
        page.clearLocked();
        if (dataStore.isTransactional()) {
            markIfOld(page, Packer.readLong(page.data, 1));
        }
        return page;
    }

    // Sets or clears a block's bit in the allocation bitmap.
    private final void updateBit(int pos, IndexListener rowLog, boolean free) throws DataSetException {
        // Example with 32672 blocks per page: pos 20 gives index 0, bit 20, byte 11 + 2 = 13 and
        // mask 1 << 4. Freeing moves freeStart and freeSlot back when needed, so the next search
        // finds the block. Allocations and frees are logged except in sub stores.
        synchronized (allocLock) {
            int index = pos / blocksPerPage * blocksPerPage;
            int mapBit = pos - index;
            int mapIndex = 11 + mapBit / 8;
            ((TxOperation) this).txLog = rowLog;
            dataStore.modified = true;
            writing = true;
            selectBlock(index);
            currentPage.setOwnerFlags();
            if (free) {
                if (rowLog != null) {
                    rowLog.txLog.setBit(pos);
                }
                bitmap[mapIndex] &= ~(1 << mapBit % 8);
                if (index == freeStart) {
                    if (freeSlot > mapIndex) {
                        freeSlot = mapIndex;
                    }
                } else if (index < freeStart) {
                    freeStart = index;
                    freeSlot = mapIndex;
                }
                if (rowLog != null && !isSubStore) {
                    rowLog.txLog.logDeleteBlock(currentPage, pos);
                }
            } else {
                bitmap[mapIndex] |= 1 << mapBit % 8;
                if (rowLog != null && !isSubStore) {
                    rowLog.txLog.logAllocBlock(currentPage, pos);
                }
            }
            writing = false;
        }
    }

    /**
     * Sets a block's bit as a log record requires, but only when the bitmap page's stamp predates
     * changed. The change sits between logInsert and logDelete records over the page body. A
     * purged block that is not in the cache gets a zeroed cache page stamped changed and flagged
     * 6; a failed read prints its trace and counts as not cached.
     */
    final void updateBlockState(LogCursor store, int block, long changed, boolean purged) throws DataSetException {
        synchronized (allocLock) {
            int base = block / blocksPerPage * blocksPerPage;
            writing = true;
            selectBlock(base);
            if (Packer.readLong(currentPage.data, 1) < changed) {
                currentPage.setOwnerFlags();
                store.logInsert(currentPage, 9, currentPage.data.length - 10);
                if (purged) {
                    setBlockUsed(block, null);
                } else {
                    setBlockFree(block, null);
                }
                store.logDelete(currentPage, 9, currentPage.data.length - 10);
            }
            writing = false;
        }
        if (purged) {
            synchronized (pageFactory) {
                PageBuffer buffer = null;
                try {
                    buffer = getPage(block);
                } catch (DataSetException e) {
                    e.printStackTrace();
                } finally {
                    pageIndex = -1;
                }
                if (buffer == null) {
                    PageBuffer fresh = pageFactory.allocate(block, dataStore.blockSize, this, this);
                    for (int i = 9; i < fresh.data.length - 1; i++) {
                        fresh.data[i] = 0;
                    }
                    Packer.writeLong(fresh.data, 1, changed);
                    fresh.flags |= 6;
                    fresh.clearLocked();
                }
            }
        }
    }

    final void setBlockUsed(int pos, IndexListener rowLog) throws DataSetException {
        updateBit(pos, rowLog, false);
    }

    final void setBlockFree(int pos, IndexListener rowLog) throws DataSetException {
        updateBit(pos, rowLog, true);
    }

    /**
     * Undoes the owner count that allocBlock raised. A cached page is reinitialised under the
     * owner's log and handed back to this file before its bit is cleared.
     */
    final void freeBlock(int block, BaseKey pageOwner) throws DataSetException {
        PageBuffer buffer;
        synchronized (pageFactory) {
            pageOwner.sourceOrdinal--;
            buffer = pageFactory.find(block, this, pageOwner);
        }
        if (buffer != null) {
            buffer.initialize(((TxOperation) pageOwner).txLog);
            buffer.pageFile = this;
        }
        updateBit(block, ((TxOperation) pageOwner).txLog, true);
    }

    /**
     * Looks in the cache without the lock, then again under it to catch a page that another thread
     * just added; only then is the page read. Sub stores take the page version from logCursor and
     * flag it 0x20.
     */
    final PageBuffer getOrLoadPage(int blockNo, BaseKey data) throws DataSetException {
        PageBuffer page = pageFactory.find(blockNo, this, data);
        if (page == null) {
            synchronized (pageFactory) {
                page = pageFactory.find(blockNo, this, data);
            }
            if (page == null) {
                if (isSubStore) {
                    page = logCursor.findVersion(blockNo, this, data);
                    page.flags |= 0x20;
                } else {
                    page = loadPage(blockNo, data);
                }
            }
        }
        return page;
    }

    /**
     * Takes a free block and prepares its cache page. A new page is flagged dirty with bit 2 and
     * counted in rowCount, which prepare lowers once the page is written; a cached page is cleared
     * and reassigned to the handle. The stamp bytes 1 to 8 and bytes 9 and 10 are zeroed, and with
     * a log the page is checked by markIfOld against the transaction's start time.
     */
    final int allocBlock(BaseKey handle, IndexListener rowLog) throws DataSetException {
        int block = allocateBlock(rowLog);
        PageBuffer page;
        synchronized (pageFactory) {
            page = pageFactory.find(block, this, handle);
            handle.sourceOrdinal++;
            if (page == null) {
                page = pageFactory.allocate(block, dataStore.blockSize, this, handle);
                page.setOwnerFlags();
                page.flags |= super.accessMode | 2;
                super.rowCount++;
            } else {
                page.clear();
                page.pageOwner = this;
                page.pageFile = handle;
                page.offset = handle.targetOrdinal;
                page.setOwnerFlags();
            }
            for (int i = 1; i < 9; i++) {
                page.data[i] = 0;
            }
        }
        if (rowLog != null) {
            markIfOld(page, rowLog.txLog.txStartTime);
        }
        page.data[9] = 0;
        page.data[10] = 0;
        return block;
    }

    final boolean isAvailable(int blockNo, boolean b) throws DataSetException {
        return true;
    }

    // Scans the allocation bitmap for a clear bit, marks it and returns its block.
    private final int findFreeBit(IndexListener rowLog) throws DataSetException {
        // Within one bitmap page freeSlot cycles from 11 up to blockSize - 2, then wraps to 11. A
        // full last byte moves the search to the next bitmap page. The top bit of that byte is the
        // block holding the next bitmap page (32671 with 4096-byte blocks), so when it is still
        // clear it is claimed and that page initialised. Blocks for which the lock manager reports
        // a handle from this log are skipped.
        int block = freeStart;
        int maxByte = dataStore.blockSize - 1;
        ((TxOperation) this).txLog = rowLog;
        selectBlock(block);
        while (true) {
            if (bitmap[freeSlot] != 255) {
                int bits = bitmap[freeSlot] & 0xff;
                int mapBit = 0;
                int mask;
                for (mask = 1; (bits & mask) != 0 && mask < 256; mask <<= 1) {
                    mapBit++;
                }
                if (freeSlot == maxByte - 1) {
                    if (mask == 256) {
                        block += blocksPerPage;
                        selectBlock(block);
                    } else if (mask == 64 && (bits & 0x80) == 0) {
                        bitmap[freeSlot] |= 0x80;
                        initBlock(block + blocksPerPage, rowLog);
                    }
                }
                if (mask != 256) {
                    int offset = block + (freeSlot - 11) * 8 + mapBit;
                    if (dataStore.lockManager == null || rowLog == null
                            || !dataStore.lockManager.hasHandle(offset, rowLog.txLog)) {
                        currentPage.setOwnerFlags();
                        bitmap[freeSlot] |= mask;
                        return offset;
                    }
                }
            }
            if (++freeSlot == maxByte) {
                freeSlot = 11;
            }
        }
    }

    /**
     * Extends the file by 64 zeroed blocks: 256 blocks grow to 320.
     */
    final void growBlocks() throws DataSetException {
        byte[] empty = BufferCache.newBuffer(dataStore.blockSize);
        synchronized (allocLock) {
            dataStore.blockFile.writeBytes(empty, dataStore.blockSize, (long) dataStore.blockSize * blockCount,
                    dataStore.blockSize * 64);
            blockCount += 64;
        }
    }

    /**
     * Before allocating, the catalog may finish a pending delete. Transactional stores grow the
     * file when the block lies within 64 blocks of its end. Unless this is a sub store, the
     * allocation is logged against the bitmap page.
     */
    private final int allocateBlock(IndexListener rowLog) throws DataSetException {
        catalog.tryDeleteNext(rowLog, false);
        int offset;
        synchronized (allocLock) {
            int end = freeStart + freeSlot * 8 + 8;
            dataStore.modified = true;
            writing = true;
            offset = findFreeBit(rowLog);
            if (dataStore.isTransactional() && offset > blockCount - 64) {
                growBlocks();
            }
            if (offset > maxUsedBlock) {
                maxUsedBlock = offset;
            }
            if (rowLog != null && !isSubStore) {
                rowLog.txLog.logAllocBlock(currentPage, offset);
            }
            writing = false;
        }
        if (offset > maxUsedBlock) {
            catalog.tryDeleteNext(rowLog, false);
        }
        return offset;
    }

    /**
     * Only moves the search position back within the current range; the bitmap bit and freeStart
     * are left as they are.
     */
    final void markFree(int pos) {
        synchronized (allocLock) {
            int index = pos / blocksPerPage * blocksPerPage;
            int delta = pos - index;
            int slot = 11 + delta / 8;
            if (slot < freeSlot) {
                freeSlot = slot;
            }
        }
    }

    public final boolean isOpen() {
        return opened;
    }

    /**
     * Writes the page back to its block unless the store is read-only. Pages flagged new (bit 2)
     * leave the rowCount of dirty new pages, and bits 2 and 4 are always cleared afterwards.
     */
    void prepare(PageBuffer page) throws DataSetException {
        TxOperation owner = page.pageFile;
        if (!isReadOnly()) {
            byte[] data = page.data;
            dataStore.blockFile.writeVerified((long) page.pageNo * dataStore.blockSize, page.data, 0, dataStore.blockSize);
            if ((page.flags & 2) != 0) {
                super.rowCount--;
            }
        }
        page.flags &= ~6;
    }

    /**
     * Marks the block as being read, so canWrite refuses it until the caller resets pageIndex to
     * -1.
     */
    private final PageBuffer getPage(int blockNo) throws DataSetException {
        ((BaseKey) this).targetOrdinal++;
        this.pageIndex = blockNo;
        return getOrLoadPage(blockNo, this);
    }

    @Override
    final boolean canUpdate(PageBuffer buffer) throws DataSetException {
        // Decides whether a dirty page (flag 2 or 4) may be written now. Flag 0x10 and the length
        // mark from markIfOld hold it back. Pages with byte 10's high bit always pass. In a
        // transactional main store, a page stamped at or after the log's commit position makes the
        // log flush and refuses the page this time, so the log reaches disk first.
        if ((buffer.flags & 6) != 0) {
            if ((buffer.flags & 0x10) != 0) {
                return false;
            }
            if ((buffer.length & 8) != 0 && (buffer.flags & 6) != 0) {
                return false;
            }
            // A page that is not newly allocated waits behind new ones: while any remain, the
            // cache scans them first.
            if ((buffer.flags & 2) == 0 && super.rowCount > 0) {
                pageFactory.scanPages(this, super.rowCount, 6);
            }
            if ((buffer.data[10] & 0x80) != 0) {
                return true;
            }
            if (dataStore.isTransactional() && !isSubStore) {
                TxContext cxt = dataStore.txManager.logManager;
                if (cxt != null && Packer.readLong(buffer.data, 1) >= cxt.getCommitPos()) {
                    cxt.flush();
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    boolean supportsLevel(int targetOrdinal) {
        if (targetOrdinal == ((BaseKey) this).targetOrdinal) {
            return true;
        }
        return false;
    }

    @Override
    final boolean canDelete(PageBuffer buffer) throws DataSetException {
        // A page whose file refuses to write it cannot be removed; otherwise canUpdate decides.
        if (buffer.pageFile != null && !buffer.pageFile.canWrite(buffer)) {
            return false;
        }
        if (canUpdate(buffer)) {
            return true;
        }
        return false;
    }

    void applyUpdate(PageBuffer buffer) throws DataSetException {
    }

    @Override
    final void flushBuffers() throws DataSetException {
    }

    @Override
    boolean canCommit(PageBuffer buffer) {
        return false;
    }

    /**
     * The page being read is never written. Bitmap pages are refused while an allocation is in
     * progress, and other pages while they carry flag 8.
     */
    final boolean canWrite(PageBuffer buffer) {
        if (buffer.pageNo != pageIndex) {
            if (isBlockStart(buffer.pageNo)) {
                return !writing;
            }
            return (buffer.flags & 8) == 0;
        }
        return false;
    }

    final boolean accepts(BaseKey pageOwner, PageBuffer buffer) {
        // Drops the reference to the current bitmap page once the cache reassigns it, so
        // selectBlock reloads it instead of writing into a page now used for something else.
        if (pageOwner == this && buffer.pageNo != pageIndex && currentPage != null
                && buffer.pageNo == currentPage.pageNo) {
            currentPage = null;
        }
        return true;
    }

    final boolean canRead(PageBuffer buffer) {
        return canWrite(buffer);
    }

    private final void checkOpen() throws DataSetException {
        if (!opened) {
            DataStoreException.throwNotOpen(((DataStoreConnection) dataStore).fileName,
                    ((DataStoreConnection) dataStore).getUserName());
        }
    }

    final void initWith(DataStore store, StoreFile index, StoreFile parent, boolean isSubStore) {
        // pageIndex starts at -1, meaning no page is being read.
        pageIndex = -1;
        dataStore = store;
        super.index = index;
        this.isSubStore = isSubStore;
    }

    StoreFile() {
        readLock = new Object();
    }

    EventMulticaster getEventMulticaster() {
        return dataStore.responseDispatcher;
    }

    String describe() {
        return ((DataStoreConnection) dataStore).fileName;
    }

    /**
     * For the store file of a read-only transaction: the log position its view of the data was
     * taken at, and the transactions that were open then.
     */
    long position;
    TxNode txHelper;

    final void flushLog(DataStoreConnection conn, int mode) throws DataSetException {
        if (conn.txLog != null) {
            conn.txLog.flushIfFull();
        }
    }

    /**
     * The block as the file holds it, cached for this (sub) store: the base that
     * LogCursor.findVersion rolls to a read-only transaction's view when no cached copy serves.
     */
    final PageBuffer newPage(int blockNo, BaseKey owner) throws DataSetException {
        PageBuffer page = pageFactory.allocate(blockNo, dataStore.blockSize, this, owner);
        dataStore.blockFile.readVerified((long) blockNo * dataStore.blockSize, page.data, 0, dataStore.blockSize);
        page.clearLocked();
        return page;
    }

    /**
     * Stamps the page with the log position of the record that changed it last. The cache writes
     * it later, once the log is on disk up to there (canUpdate).
     */
    final void flushPage(PageBuffer page, long lsn) throws DataSetException {
        // Sets the stamp at byte 1 that canUpdate compares with the log's commit position.
        writeTimestamp(page, lsn);
    }

    /**
     * Forgets the open transactions recorded under the given commit id.
     */
    final synchronized void dropHandles(int tid) {
        // Removes every node with the id; prev stays put after a removal, so adjacent matches are
        // removed as well.
        TxNode prev = null;
        for (TxNode node = txHelper; node != null; node = node.next) {
            if (node.key == tid) {
                if (prev == null) {
                    txHelper = node.next;
                } else {
                    prev.next = node.next;
                }
            } else {
                prev = node;
            }
        }
    }
}
