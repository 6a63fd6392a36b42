/*
 * Keeps a tree of row blocks for one stream of the store and moves a cursor over it by position or
 * by key. The root block is `currentRow`, and its header holds the row count at offset 35, the
 * base key at 39 and the depth at 47. Navigation starts either at the root or at the cached block
 * (`blockPos`/`blockStart`) and descends through non-compact blocks to compact ones. The result is
 * cached in `cursorPos` and `cachedKey`, and that cache stays valid while `cachedStamp` equals
 * `modCount`. Each mutation starts with `ensureIdle`, which refuses re-entry through `modified`,
 * and clears `modified` when it ends. Header changes go to `txLog` before the bytes are written.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;

/** RowCursor provides a key-based index manager for a tablespace.
 */
class RowCursor extends BaseKey {
    /**
     * Set by `markModified`, `openRowAccess`, `insertRow` and `doInsert`; cleared by `flushRow`
     * after `store.syncTimes` and by `refreshRow`.
     */
    private boolean dirty;              // True if the tablespace is dirty
    /**
     * `ensureIdle` throws if this is already set, so two mutations cannot overlap; `canRead` lets
     * other keys read blocks this cursor holds only while it is false.
     */
    private boolean modified;           // True while an operation holds the cursor
    int modCount;                   // Value incremented on data/status changes
    /**
     * Any change to `modCount`, or setting this to `modCount - 1`, makes `getCachedPos`,
     * `matchesKey`, `moveTo` and `seekPosition` ignore the cached position.
     */
    private int cachedStamp = -1;       // Value of modCount when cachedKey set
    long cachedKey;                    // The key value at the cached position
    private int cachedSource;           // Source of the cached key
    int cursorPos;                  // Logical position of the cursor
    BufferCache keyIndex;          // Page cache of the store
    PackedBuffer indexCache;
    RecordBuffer rowIterator;           // Used for reading rows blocks
    int lastIndex;
    /**
     * Together with `blockStart`, lets `moveTo` and `seekPosition` start scanning from this block
     * instead of descending from the root.
     */
    int blockPos;                   // The current row block number
    int blockStart;                 // The absolute position of the row block
    RecordBlock rowBuffer;              // Manages row updates and reorganization
    CachedRowCursor valueCursor;        // Buffered to read column values
    CachedRowCursor cursor;             // A copy used for row locations
    private boolean inBatch;            // True inside a batch pass
    private int lastResult;             // Result of the last batch pass
    private boolean isNew;              // True if the row is being inserted
    private boolean inFetch;            // True when fetching multiple rows
    int currentRow;                 // The root block of the tablespace
    int lastKey;
    StoreFile store;                    // The parent storage containing the tablespace
    boolean hasEmpty;
    int openMode;
    int storeType;

    boolean hasPending;

    StoreDataSet tableRef;
    private int pendingCount;           // The number of rows being inserted or removed
    private long baseKey;               // The first key in a range of records
    int depth;                      // The current depth of the row hierarchy
    /**
     * Keys handed out by `nextKey` and `storeVariantRow` are `baseKey` plus this offset;
     * `flushAdjust` later folds the offset into `baseKey` and the header.
     */
    private int pendingOffset;          // The next value to assign to a key
    private boolean deferredInsert;
    boolean isCompact;
    private int size;                   // The number of records in the tablespace
    private boolean useVarLength;
    boolean lazyMode;
    int visitCount;
    int pageLimit;

    /**
     * The casts need the key cursor to be a `Cursor`; a detail reader's changes count only when it
     * has a `rowStore`.
     */
    final boolean hasChanges() {
        return modified || ((Cursor) cursor).reader != null
               && ((Cursor) cursor).reader.rowStore != null &&
               ((Cursor) cursor).reader.rowStore.hasChanges();
    }

    final int getCachedPos() {
        // Returns -1 whenever the cache is stale, so callers can't use a position from before the
        // last change.
        return (modCount == cachedStamp) ? cursorPos : -1;
    }

    final Column[] getColumns() {
        return tableRef.getStoreColumns();
    }

    final int getCurrentRow() {
        return currentRow;
    }

    final IndexInfo getDetailCursor() {
        return ((Cursor) cursor).reader;
    }

    final int getStorageSize() {
        return rowBuffer.getCapacity();
    }

    private final void ensureRowLoaded() throws DataSetException {
        // Either mismatch reloads the root: the buffer may name the root while holding another
        // page, or the reverse.
        if (rowBuffer.blockId != currentRow ||
            rowBuffer.block.pageNo != currentRow) {
            rowBuffer.loadBlock(currentRow);
        }
    }

    /** Adjusts the depth stored in the root block. */
    private final void adjustDepth(int i) throws DataSetException {
        // The header write below goes into `rowBuffer.data`, so the root must be the loaded block.
        ensureRowLoaded();
        // The new depth is logged in full before the in-memory bytes change.
        if (this.txLog != null)
            this.txLog.txLog.logUpdateShort(this.rowBuffer.block, 47,
                              (short) (this.depth + i));
        // Only the low byte at 48 is rewritten when no carry or borrow occurs; for example, depth
        // 2 plus 1 gives j = 3 and writes one byte, while a result of 0 or 255 repacks the whole
        // short at 47.
        int j = (this.depth & 255) + i;
        this.depth += i;
        if (j < 255 && j > 0) {
            this.rowBuffer.data[48] = (byte) j;
        } else {
            Packer.packShort(this.rowBuffer.data, 47, this.depth);
        }
    }

    /** Writes a new status for the row with the given key.
     *  @param key the key of the row
     *  @param status the new status flags for the row
     *  @exception DataSetException
     */
    final void applyRowUpdate(long key, int status) throws DataSetException {
        // Does nothing on an empty stream. Otherwise it finds the row by key and overwrites its
        // status through the key cursor.
        if (size > 0) {
            ensureIdle();
            try {
                moveToKey(key);
                markModified();
                cursor.writeShort(txLog, rowBuffer.block, (short) status);
            } finally {
                modified = false;
            }
        }
    }

    final long nextKey() throws DataSetException {
        // Post-increment: with `baseKey` 100 and `pendingOffset` 2 this returns 102 and leaves the
        // offset at 3. The header is not updated until `flushAdjust`.
        return baseKey + (long) this.pendingOffset++;
    }

    final long storeVariantRow(RowVariant[] variant, short status) throws DataSetException {
        // The row is written under the same key that the next line returns before it advances
        // `pendingOffset`.
        this.cursor.setRowWithStatus(this.baseKey + (long) this.pendingOffset, status, variant);
        return this.baseKey + (long) this.pendingOffset++;
    }

    /**
     * Called by `doInsert` with `pendingCount`. It grows the row count in the root header and
     * commits any keys handed out since the last flush.
     */
    private final void flushAdjust(int i) throws DataSetException {
        markModified();
        byte[] header = rowBuffer.data;
        // Taken from the old size, so the one-byte shortcut applies only when the low byte of size
        // + i stays within 1..254.
        int j = (size & 255) + i;
        if (txLog != null)
            if (i == 1) {
                txLog.txLog.logIncRow(rowBuffer.block);
            } else {
                txLog.txLog.logUpdateInt(rowBuffer.block, 35,
                                   size, size + i);
            }
        size += i;
        if (j < 255 && j > 0) {
            header[38] = (byte) j;
        } else {
            Packer.packInt(header, 35, size);
        }
        // Only variable-length-key streams keep a persisted base key, and nothing is written
        // unless keys were handed out.
        if (useVarLength && pendingOffset > 0) {
            if (txLog != null)
                if (pendingOffset == 1) {
                    txLog.txLog.logIncKey(rowBuffer.block);
                } else {
                    txLog.txLog.logUpdateLong(rowBuffer.block, 39,
                                       baseKey + (long) pendingOffset);
                }
            // Byte 46 is the last byte of the long at 39. For example, `baseKey` 100 with
            // `pendingOffset` 3 gives j = 100 < 252, so byte 46 becomes 103 and `baseKey` becomes
            // 103.
            j = (int) baseKey & 255;
            if (j < 255 - pendingOffset && j > 0) {
                header[46] = (byte) (j + pendingOffset);
            } else {
                Packer.packLong(header, 39, baseKey + (long) pendingOffset);
            }
            baseKey += (long) pendingOffset;
            pendingOffset = 0;
        }
    }

    /**
     * Same size update as in `flushAdjust`, but it first makes sure the root is loaded and never
     * touches the base key.
     */
    private final void adjustSizeSimple(int i) throws DataSetException {
        ensureRowLoaded();
        if (this.txLog != null) {
            if (i == 1) {
                this.txLog.txLog.logIncRow(this.rowBuffer.block);
            } else {
                this.txLog.txLog.logUpdateInt(this.rowBuffer.block, 35,
                                      this.size, this.size + i);
            }
        }
        int j = (this.size & 255) + i;
        this.size += i;
        if (j < 255 && j > 0) {
            this.rowBuffer.data[38] = (byte) j;
        } else {
            Packer.packInt(this.rowBuffer.data, 35, this.size);
        }
    }

    final void setRowCount(int i) throws DataSetException {
        // Converts an absolute count into a delta; for example, size 7 set to 3 calls
        // `adjustSizeSimple(-4)`, where j = 3 and only byte 38 is written.
        adjustSizeSimple(i - size);
    }
    final int getSize() {
        return size;
    }

    /**
     * Runs one `insertRow` in batch mode. There, `processRowTree` records the `storeAll` result in
     * `lastResult`, and the size drops by that amount.
     */
    private final void processRowBatch() throws DataSetException {
        // `targetOrdinal` is increased on entry here and in most navigation and mutation methods.
        targetOrdinal++;
        visitCount = 0;
        lastResult = 0;
        inBatch = true;
        try {
            insertRow();
        }
        finally {
            inBatch = false;
        }
        // Runs after the finally block, so `adjustSizeSimple` is reached only when the batch pass
        // did not throw.
        adjustSizeSimple( -lastResult);
    }

    final void fetchRows(RowVariant[] values, int i, boolean batch) throws
            DataSetException {
        // Batch passes repeat while a pass reports a nonzero `lastResult`, rewriting the values
        // into the key cursor each time.
        if (batch) {
            do {
                cursor.writeVariants(values, 0, i);
                isNew = false;
                processRowBatch();
            } while (lastResult != 0);

        }
        try {
            inFetch = true;
            // Repeats while the insert split a block, with `inFetch` set so `processRowTree` also
            // visits the 513 child after the 768 result bits.
            do {
                cursor.writeVariants(values, 0, i);
                insertRow();
            } while (rowBuffer.split);

        } finally {
            inFetch = false;
        }
    }

    /**
     * The detail reader's store is removed first, because `closeRow` clears `reader` and drops
     * `rowBuffer`.
     */
    final void removeRow() throws DataSetException {
        IndexInfo reader = ((Cursor) cursor).reader;
        if (reader != null) {
            reader.ensureOpen();
            reader.rowStore.removeRow();
        }
        closeRow();
        // The root block is freed last, after `closeRow` has released this cursor's buffers.
        store.freeBlock(currentRow, this);
    }

    /**
     * Trees of depth 0 or 1 are emptied in place; deeper trees are only positioned at row 0. The
     * row at that position is then re-inserted in batch mode, or the call is passed to the detail
     * reader's `postRow`.
     */
    final boolean postRow() throws DataSetException {
        boolean posted = false;
        targetOrdinal++;
        if (depth <= 1) {
            ensureIdle();
            rowBuffer.loadBlock(currentRow);
            markModified();
            if (txLog != null)
                txLog.txLog.logInsert(rowBuffer.block, 9,
                                   rowBuffer.dataEnd - 9);
            // With depth 1 the root indexes leaf blocks, so the last offset and every child key
            // read by `rowIterator` are freed before the root is reset.
            if (depth == 1) {
                store.freeBlock(rowBuffer.getLastOffset(), this);
                while (rowIterator.advance()) {
                    store.freeBlock(rowIterator.getCurrentKey(), this);
                }
            }
            rowBuffer.resetBlock(currentRow, true, true);
            // Negative deltas zero the header through the logged paths; for example, depth 1 gives
            // j = 0, which fails `j > 0`, so the whole short is repacked as 0.
            adjustDepth( -depth);
            adjustSizeSimple( -size);
            modified = false;
        } else {
            moveTo(0);
        }
        if (depth > 0 && rowBuffer.blockId != currentRow) {
            cursor.copyRowFrom(cursor, true);
            isNew = true;
            processRowBatch();
            // `rowCount` comes from the stream properties in `init`.
            if (rowCount > 1) {
                dirty = true;
            }
        } else if (((Cursor) cursor).reader != null) {
            IndexInfo reader = ((Cursor) cursor).reader;
            reader.ensureOpen();
            posted = reader.rowStore.postRow();
        } else
            posted = true;
        return posted;
    }

    /**
     * Descends by the key already written into `cursor`, summing row counts into `cursorPos`.
     * Result 513, the 768 bits, or (with `flag`) the 257 bits mark a hit whose key is cached; any
     * other result is returned without refreshing the cache.
     */
    final int findRow(boolean flag) throws DataSetException {
        targetOrdinal++;
        if (size > 0) {
            cursorPos = 0;
            int i = readRowType(currentRow);
            if (i == 513 ||
                (i & 768) == 768 ||
                flag && (i & 257) == 257)
            {
                cachedKey = cursor.readRowKey(cursorPos);
                cachedSource = rowIterator.start;
                cachedStamp = modCount;
            }
            return i;
        } else {
            // An empty stream reports 0 with position and key reset, and the root is never read.
            cachedKey = 0L;
            cursorPos = 0;
            return 0;
        }
    }

    final boolean matchesKey(long key) {
        // True only when the key matches and nothing has changed since it was cached.
        return cachedKey == key && modCount == cachedStamp;
    }

    /**
     * `rowBuffer.slack` is the target's offset inside the compact block, and `cursorPos` is its
     * absolute position. The loop skips ahead and compares keys only in the window `cursorPos-2`
     * .. `cursorPos+2`. For example, with slack 5 the counter j goes 5, 4, 3, 2, 1, 0, -1, -2, and
     * keys are read for j from 2 down.
     */
    private void seekRow(int i,
                         CachedRowCursor cursor,
                         long key) throws
            DataSetException {
        rowBuffer.loadBlock(i);
        if (rowBuffer.compact) {
            blockPos = i;
            blockStart = cursorPos - rowBuffer.slack;
            int j = rowBuffer.slack + 1;
            boolean firstCheck = useVarLength;
            while (rowIterator.advance() && --j > -3) {
                if (firstCheck) {
                    firstCheck = false;
                    long firstKey = cursor.readRowKey(cursorPos - j);
                    // With variable-length keys, the first key is checked against the range firstKey ..
                    // firstKey + 2j. If the target is outside it, the cursor stops there and the caller
                    // falls back to a search by key.
                    if (firstKey > key || firstKey + (long) (j * 2) < key) {
                        cachedSource = rowIterator.start;
                        cachedKey = firstKey;
                        cursorPos -= j;
                        return;
                    }
                }
                // On a match `cursorPos` moves to that row. Otherwise `cursorPos` is left as it
                // was and `cachedKey` holds the key at j == 0, which the caller compares with the
                // target.
                if (j < 3) {
                    long rowKey = cursor.readRowKey(cursorPos - j);

                    cachedSource = rowIterator.start;
                    if (rowKey == key) {
                        cachedKey = rowKey;
                        cursorPos -= j;
                        return;
                    }
                    if (j == 0)
                        cachedKey = rowKey;
                }
            }
        } else {
            // Non-compact blocks are descended by the child covering the key cursor's value.
            int k = rowBuffer.childFor(cursor);
            k = skipBack(k, rowBuffer, false);
            seekRow(k, cursor, key);
        }
    }

    /**
     * `i` is a position hint. Returns at once if the cached row already has the key. It clamps the
     * hint to `size` (hint 12 with size 10 becomes 10), scans from the cached block when the hint
     * lies after `blockStart` and before `cursorPos + 3`, and from the root otherwise.
     */
    final void seekPosition(long key, int i) throws DataSetException {
        if (size < 1) {
            cursorPos = 0;
            cachedKey = 0;
            return;
        } else {
            targetOrdinal++;
            int currentSource;
            if (cachedStamp == modCount) { // positioned
                if (key == cachedKey) { // on the target row
                    return;
                }
                if (i > size) {
                    i = size;
                }
                if (i > blockStart && i < cursorPos + 3) {
                    currentSource = blockPos;
                    rowBuffer.slack = i - blockStart;
                } else {                    // search from the root
                    currentSource = currentRow;
                    rowBuffer.slack = i;
                }
            } else {                        // cursor was reset
                currentSource = currentRow;
                rowBuffer.slack = i;
            }
            cursorPos = i;
            ((Cursor) cursor).generation++;
            seekRow(currentSource, cursor, key);
            // Only variable-length keys fall back to a key search; if that also misses, `moveTo`
            // positions by the hint alone.
            if (useVarLength && cachedKey != key) { // search by key instead
                cursor.writeAsciiLong(key, 0);
                findRow(false);
                if (cachedKey != key) { // fall back if it cant be found
                    moveTo(i);
                }
            }
            // Marks the resulting position as current even when the key was not found.
            cachedStamp = this.modCount;
        }
    }

    /**
     * Positions at absolute row `i`. An empty stream resets and returns. A valid cache with `i` in
     * [`blockStart`, `cursorPos + 32`) walks forward from the cached block; any other case
     * descends from the root.
     */
    final void moveTo(int i) throws DataSetException {
        targetOrdinal++;
        if (size < 1) {
            cachedKey = 0;
            cursorPos = 0;
            return;
        }
        if (modCount == cachedStamp) { // we are positioned
            if (i == cursorPos) { // this is a no-op
                return;
            }
            // For example, with `blockStart` 40 and `cursorPos` 45, targets 40..76 are reached by
            // walking, while 39 or 77 descend from the root.
            if (i >= blockStart && i < cursorPos + 32) { // search from the current location
                // A target behind the cursor, or a buffer no longer at the cached block or
                // iterator start, restarts the walk at the block's first row.
                if (cursorPos > i || cachedSource != rowIterator.start ||
                    !rowBuffer.isBlockLoaded(blockPos)) {
                    rowBuffer.loadBlock(blockPos);
                    cursorPos = blockStart - 1;
                } else if (cursorPos == i) {
                    return;
                }

                // Each record read moves `cursorPos` by one. When the walk crosses into another
                // block, that block's id and first position become the new cache base.
                while (rowBuffer.hasMoreRecords()) {
                    ++cursorPos;
                    if (cursorPos < i) { // search for the absolute position
                        if (rowBuffer.blockId != blockPos) {
                            blockPos = rowBuffer.blockId;
                            blockStart = cursorPos;
                        }
                    } else {
                        break;
                    }
                }

                cachedSource = rowIterator.start;
                cachedKey = cursor.readRowKey(cursorPos);
                return;
            }
        }

        // Full descent: `slack` starts as the absolute position, and `locateRow` reduces it level
        // by level to the offset within the leaf.
        cursorPos = i;
        rowBuffer.slack = i;
        locateRow(currentRow, cursor);
        cachedSource = rowIterator.start;
        cachedKey = cursor.readRowKey(cursorPos);
        cachedStamp = modCount;
    }

    final void moveToRow(int i) throws DataSetException {
        // At an unchanged position, decrementing `cachedStamp` forces `moveTo` to reposition when
        // the block was evicted or the iterator moved.
        if (i != cursorPos) {
            moveTo(i);
        } else if (!rowBuffer.isBlockLoaded(blockPos)
                   || rowIterator.start != cachedSource) {
            cachedStamp--;
            moveTo(i);
        }
    }
    final void moveToKey(long key) throws DataSetException {
        // The current position serves as the hint; the result is then checked against the key
        // actually stored at that position.
        if (size > cursorPos) {
            seekPosition(key, cursorPos);
        }
        if (cachedKey != key || !rowBuffer.isBlockLoaded(blockPos) ||
            key != cursor.readRowKey(cursorPos)) {
            // The key is written into the key cursor as the search target, and an unmatched key
            // raises row-not-found instead of leaving the cursor on a wrong row.
            cursor.writeAsciiLong(key, 0);
            findRow(false);
            if (cachedKey != key) {
                DataStoreException.throwRowNotFound(key);
            }
        }
    }

    int getRowIndex(int i) {
        return -1;
    }

    /**
     * Returns -1 on an empty stream. When `j` has any of the 68 bits, it scans the rows of the
     * current block up to `i` with `ix.compareRow`, keeping the last exact match, and can continue
     * into earlier blocks. Otherwise it scans forward from `i` until a match, a -2 result, or the
     * end of the blocks.
     */
    int resolveRow(CachedRowCursor lastKey, int i,
                                           int j, SortedIndex ix) throws
            DataSetException {
        if (size < 1) {
            return  -1;
        }
        moveTo(i);
        if ((j & 68) != 0) {
            int k = -1;

            rowBuffer.loadBlock(blockPos);
            int l = blockStart - 1;
            boolean searchEarlier = true;
            // The scan moves the iterator away from the cached row, so the cache is invalidated
            // first.
            cachedStamp = modCount - 1;
            while (rowIterator.advance() && ++l <= i) {
                int cmp = ix.compareRow(rowIterator);
                if (cmp == 0) {
                    k = l;
                } else if (cmp == -2) {
                    searchEarlier = false;
                }
            }
            if (k != -1) {
                return k;
            }
            // A -2 comparison in the scanned rows stops the search into earlier blocks.
            if (searchEarlier) {
                if (rowBuffer.hasPrevBlock()) {
                    int k1 = blockStart - 1;
                    int i2 = 0;
                    // `k1` is the absolute position just before the block being scanned, and `i2`
                    // counts its rows from 1. For example, with `k1` 39, 5 rows and a match at k =
                    // 3, the result is 39 - (5 - 3) = 37.
                    do {
                        if (rowIterator.advance()) {
                            i2++;
                            int cmp = ix.compareRow(rowIterator);
                            if (cmp == 0) {
                                k = i2;
                            } else if (cmp == -2) {
                                searchEarlier = false;
                            }
                        } else if (k != -1) {
                            if (k != -1) {
                                return k1 - (i2 - k);
                            }
                        } else {
                            if (!searchEarlier) {
                                break;
                            }
                            if (rowBuffer.hasPrevBlock()) {
                                // Moving one block further back shifts the base by that block's
                                // row count, and the counter restarts.
                                k1 -= i2;
                                i2 = 0;
                            } else
                                break;
                        }
                    } while (true);
                }
            }
        } else {
            // Makes sure the iterator is on row `i` before comparing; a match returns `i` and
            // caches its key read through the `lastKey` cursor.
            moveToRow(cursorPos);
            int j2 = 1;
            while (true) {
                int cmp = ix.compareRow(rowIterator);
                if (cmp == 0) {
                    cursorPos = i;
                    cachedKey = lastKey.readRowKey(i);
                    cachedSource = rowIterator.start;
                    return i;
                }
                if (cmp == -2) {
                    cachedStamp = modCount - 1;
                    return  -1;
                }
                i++;
                if (!rowIterator.advance()) {
                    targetOrdinal++;
                    // Crossing into the next block records its id and first position so later
                    // `moveTo` calls can walk from it.
                    if (rowBuffer.hasNextBlock()) {
                        blockPos = rowBuffer.blockId;
                        blockStart = i;
                    } else {
                        cachedStamp = modCount - 1;
                        return  -1;
                    }
                    if (!rowIterator.advance()) {
                        cachedStamp = modCount - 1;
                        return  -1;
                    }
                }
            }
        }
        return  -1;
    }

    final int getRowBytesAt(long key) throws DataSetException {
        moveToKey(key);
        // Validates the bytes of the row just located, using the iterator's current data offset
        // and start.
        return valueCursor.validateRow(rowBuffer.data, rowIterator.dataOffset, rowIterator.start);
    }

    final boolean hasNextRow() throws
            DataSetException {
        targetOrdinal++;
        // The call below moves the iterator, so the cached position is invalidated.
        cachedStamp = modCount - 1;
        return rowBuffer.hasMoreRecords();
    }

    final int removeNextRow() throws DataSetException {
        targetOrdinal++;
        cursor.resetCompare();
        // Resets the compare state and the cache before `storeAll` runs from the current iterator
        // position.
        cachedStamp = modCount - 1;
        return rowBuffer.storeAll(cursor, null, 0, false);
    }

    /**
     * Descends to the compact block that holds row `cursorPos`. For example, with `cursorPos` 50
     * and `slack` 2 in a 10-row block, `blockStart` is 48 and the iterator stops on the third row
     * with `slack` 0. When the block runs out first, the leftover `slack` is taken off
     * `cursorPos`.
     */
    private void locateRow(int i, CachedRowCursor cursor) throws
            DataSetException {
        rowBuffer.loadBlock(i);
        if (rowBuffer.compact) {
            blockPos = rowBuffer.blockId;
            blockStart = cursorPos - rowBuffer.slack;
            while (rowIterator.advance() && rowBuffer.slack > 0) {
                rowBuffer.slack--;
            }
            cachedSource = rowIterator.start;
            cursorPos -= rowBuffer.slack;
        } else {
            i = rowBuffer.childFor(cursor);
            i = skipBack(i, rowBuffer, false);
            locateRow(i, cursor);
        }
    }

    /**
     * Searches block `i` with the key cursor and adds the rows before the hit to `cursorPos` at
     * every level. A compact result of 2 continues into the next block via `getNextBlockId`
     * (adding one more position) until that id is 0. Otherwise the hit's block and first position
     * are cached.
     */
    private final int readRowType(int i) throws DataSetException {
        int j;

        rowBuffer.loadBlock(i);
        j = rowBuffer.search(cursor);
        if (rowBuffer.compact) {
            if (j == 2) {
                i = rowBuffer.getNextBlockId();

                cursorPos += rowBuffer.countTo(j, cursor);
                if (i == 0) {
                    return j;
                }
                cursorPos++;
                return readRowType(i);
            } else {
                blockPos = i;
                blockStart = cursorPos;
                cachedSource = rowIterator.start;
                cursorPos += rowBuffer.countTo(j, cursor);
            }
            return j;
        } else {
            cursorPos += rowBuffer.countTo(j, cursor);
            // The closed flag of the key cursor is passed as `preferCursor`, so it decides the
            // child only when the 768 bits are set.
            i = skipBack(j, rowBuffer, ((Cursor) cursor).closed);
            return readRowType(i);
        }
    }

    /**
     * Returns the result code from the compact block reached by descending with the key cursor.
     */
    private int findRowEntry(int i,
                             CachedRowCursor cursor) throws
            DataSetException {
        rowBuffer.loadBlock(i);
        int j = rowBuffer.search(cursor);
        if (rowBuffer.compact) {
            return j;
        }
        int k = findRowEntry(skipBack(j, rowBuffer, false), cursor);
        // If the deeper search did not hit but this level's result had the 768 bits, the block is
        // searched again and descent retries through the child chosen for result 513.
        if (k != 513 && (k & 768) != 768 && (j & 768) == 768) {
            rowBuffer.loadBlock(i);
            rowBuffer.search(cursor);
            k = findRowEntry(skipBack(513, rowBuffer, false), cursor);
        }
        return k;
    }

    final int beginRowAddCursor(CachedRowCursor cursor) throws
            DataSetException {
        targetOrdinal++;
        return findRowEntry(currentRow, cursor);
    }

    private void setPackedValue(int i, int j) throws DataSetException {
        rowBuffer.cursor.addToCounter(i, j);
    }

    /**
     * Picks the counter index for the child taken by search result `i`: 31 for the 260 bits, the
     * iterator's end index for 256, else the current record start. Adds `j` there and returns the
     * index so the caller can correct it after the child is processed.
     */
    private int allocateSlot(int i, int j) throws DataSetException {
        int k;

        if ((i & 260) == 260) {
            k = 31;
        } else if ((i & 256) == 256) {
            k = rowIterator.getEndIndex();
        } else
            k = rowIterator.recordStart;
        rowIterator.addToCounter(k, j);
        return k;
    }

    static int skipBack(int i, RecordBlock block,
                                 boolean preferCursor) {
        // The child is picked from the bits of the search result. The preferCursor flag only matters when the
        // 768 bits are set, and then it selects getCursorOffset over getLastOffset.
        if ((i & 260) == 260) {
            // Checked first, so a result with both 260 bits always goes to `getLeafCount`,
            // whatever `preferCursor` says.
            return block.getLeafCount();
        }
        if ((i & 256) == 256 && (!preferCursor || (i & 768) != 768)) {
            return block.getLastOffset();
        }
        return block.getCursorOffset();
    }

    /**
     * The kind returned here is passed down as the store mode of the child level: 1 for the 260
     * bits, 3 when the buffer cursor has reached the data end, otherwise 2.
     */
    private final int getSlotKind(int i) {
        if ((i & 260) == 260) {
            return 1;
        }
        if (rowBuffer.cursor.getEnd() >= rowBuffer.dataEnd) {
            return 3;
        }
        return 2;
    }

    /**
     * Inserts the key cursor's row at tree level `j`. Compact blocks store it directly.
     * Non-compact blocks pre-adjust the child's counter, recurse, and then repair the counter or
     * absorb a split child. Outside batch mode, the -1 taken at `allocateSlot` is given back with
     * +1 when no split occurred or when the split left pending data.
     */
    private void processRowTree(int i, int j) throws DataSetException {
        if (rowBuffer.compact) {
            rowBuffer.store(cursor, valueCursor, i);
        } else {
            markModified();
            // In batch mode the level just above the leaves stores the whole batch at once, and
            // `lastResult` carries its result back up.
            if (inBatch && j == depth - 1) {
                lastResult = rowBuffer.storeAll(cursor, valueCursor, i, isNew);
            } else {
                // `k` remembers this block so it can be reloaded after the recursion has replaced
                // the buffer contents.
                int k = rowBuffer.blockId;
                int slot = -1;
                int j1 = 0;
                int searchResult = rowBuffer.search(cursor);
                int kind = getSlotKind(searchResult);
                if (inBatch) {
                    slot = allocateSlot(searchResult, 0);
                } else {
                    slot = allocateSlot(searchResult, -1);
                }

                rowBuffer.loadBlock(skipBack(searchResult, rowBuffer, false));
                processRowTree(kind, j + 1);

                // During fetches, a result with the 768 bits inserts again into the 513 child when
                // that child exists.
                if (!rowBuffer.split && inFetch && (searchResult & 768) == 768) {
                    rowBuffer.loadBlock(k);
                    setPackedValue(slot, 1);
                    rowBuffer.search(cursor);
                    int child = skipBack(513, rowBuffer, false);
                    if (child > 0) {
                        slot = allocateSlot(513, -1);
                        kind = getSlotKind(513);
                        rowBuffer.loadBlock(child);
                        processRowTree(kind, j + 1);
                    }
                }
                // Batch results are charged to this level's child counter as `-lastResult`.
                if (inBatch && lastResult != 0) {
                    rowBuffer.loadBlock(k);
                    setPackedValue(slot, - lastResult);
                }
                // A split below leaves a separator in the key cursor to store here. Pending
                // value-cursor data is written as a second record into block `k` after the store.
                if (rowBuffer.split) {
                    if (cursor.hasPending()) {
                        rowBuffer.loadBlock(k);
                        if (!inBatch) {
                            setPackedValue(slot, 1);
                        }
                        if (cursor.pendingCount2 > 0) {
                            rowBuffer.updateRecordOffset(cursor.fieldCount, cursor.pendingCount2);
                            cursor.pendingCount2 =  0;
                        }
                        if (valueCursor.hasPending()) {
                            rowBuffer.store(cursor, null, 0);
                            rowBuffer.loadBlock(k);
                            rowBuffer.writeRecord(valueCursor, valueCursor, false);
                        } else
                            rowBuffer.store(cursor, valueCursor, i);
                    }
                } else if (!inBatch) {
                    rowBuffer.loadBlock(k);
                    setPackedValue(slot, 1);
                }
            }
        }
    }

    /**
     * Inserts the key cursor's row from the root. It bumps `modCount` to invalidate cached
     * positions, and it requires that no other operation holds the cursor.
     */
    final void insertRow() throws DataSetException {
        lazyMode = false;
        modCount++;
        targetOrdinal++;
        valueCursor.clearData();
        cursor.pendingCount2 = 0;
        ensureIdle();
        rowBuffer.loadBlock(currentRow);
        rowBuffer.split = false;
        processRowTree(0, 0);
        // The code reduces the recorded size by one when a non-batch insert split a block.
        if (!inBatch && rowBuffer.split) {
            adjustSizeSimple( -1);
        }
        rowBuffer.loadBlock(currentRow);
        // An empty non-compact root with one remaining child is collapsed: the child's contents
        // are copied into the root, the child is freed, and the depth drops by one.
        if (rowBuffer.dataEnd == rowBuffer.dataStart && !rowBuffer.compact) {
            rowBuffer.loadBlock(rowBuffer.getLeafCount());
            if (txLog != null)
                txLog.txLog.logInsert(rowBuffer.block, 9,
                                   rowBuffer.dataEnd - 9);
            rowBuffer.copyToBlock(currentRow);
            store.freeBlock(rowBuffer.blockId, this);
            adjustDepth( -1);
        }
        dirty = true;
        modified = false;
    }

    final void insertAt(int i) throws DataSetException {
        moveTo(i);
        // Copies the row at position `i` into the key cursor before inserting it.
        cursor.copyRowFrom(cursor, true);
        insertRow();
    }

    final void seekAndInsert(long key) throws DataSetException {
        // Writes the key into the key cursor as the insert target.
        cursor.writeAsciiLong(key, 0);
        insertRow();
    }

    /**
     * Stores every entry at or after row offset `i` of the subtree in the loaded block. In
     * non-compact blocks the int at 31 counts the rows under the leaf-count child, and each
     * entry's value counts the rows of its child. For example, with that count 4, `i` = 6 and a
     * first entry of 3 rows, the count reaches 7 > 6, so the child is visited with offset 6 - 4 =
     * 2.
     */
    private void walkRows(int i) throws DataSetException {
        markModified();

        if (!rowBuffer.compact) {
            int k = rowBuffer.blockId;
            int count = Packer.unpackInt(rowBuffer.data, 31);
            int first = count;

            rowBuffer.loadBlock(rowBuffer.getLeafCount());
            if (first > i) {
                walkRows(i);
            }
            rowBuffer.loadBlock(k);
            cursor.resetCompare();
            rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);
            while (rowIterator.advance()) {
                int childRows = rowIterator.getCurrentValue();

                if (count > i) {
                    rowBuffer.store(cursor, null, 0);
                }
                count += childRows;
                if (count > i) {
                    int savedBlock = rowBuffer.blockId;
                    int savedOffset = rowIterator.offset;

                    rowBuffer.loadBlock(rowBuffer.getCursorOffset());
                    walkRows(i - (count - childRows));
                    rowBuffer.loadBlock(savedBlock);
                    // Stops when the recursion returned from the block's last entry; otherwise the
                    // iterator resumes after it.
                    if (savedOffset == rowBuffer.dataEnd) {
                        break;
                    }
                    rowIterator.positionAt(savedOffset);
                }
            }
        } else {
            rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);
            while (rowIterator.advance()) {
                // Compact blocks skip the first `i` rows; for example, with `i` = 2 rows 0 and 1
                // are skipped and rows 2 onward are stored.
                if (--i < 0) {
                    rowBuffer.store(cursor, null, 0);
                }
            }
        }
    }

    /**
     * Walks from the root to store every row from offset `i` onward, holding the operation flag
     * for the whole walk.
     */
    final void skipRows(int i) throws DataSetException {
        modCount++;
        targetOrdinal++;
        ensureIdle();
        rowBuffer.loadBlock(currentRow);
        walkRows(i);
        modified = false;
    }

    /**
     * Adds `pendingCount` to each counter along the key cursor's search path, from the loaded
     * block down to the compact block.
     */
    private void clearRowChainInner() throws DataSetException {
        if (!rowBuffer.compact) {
            markModified();

            int i = rowBuffer.search(cursor);
            int j = skipBack(i, rowBuffer, false);
            allocateSlot(i, pendingCount);
            rowBuffer.loadBlock(j);
            clearRowChainInner();
        }
    }

    /**
     * Takes the first record of the block `rowBuffer` holds at entry as the key to follow. It then
     * adds `i` to every counter on that key's path from the root and to the header size.
     * `modified` is cleared before `adjustSizeSimple`, which does not need it.
     */
    final void prepareRows(int i) throws DataSetException {
        modCount++;
        targetOrdinal++;
        pendingCount = i;
        rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);
        rowIterator.advance();
        cursor.setRowBytes(true, rowBuffer.data, rowIterator.dataOffset, rowIterator.valueLength);
        ensureIdle();
        rowBuffer.loadBlock(currentRow);
        clearRowChainInner();
        modified = false;
        adjustSizeSimple(i);
    }

    /**
     * Writes the source row down from the loaded block. Non-compact levels add `pendingCount` to
     * the chosen child's counter, and in lazy mode they take the child from `resetCursor` instead
     * of a key search. With `deferredInsert` the recursion stops below level `depth - 1`.
     */
    private void writeRow(CachedRowCursor source, CachedRowCursor target, int level) throws DataSetException {
        if (rowBuffer.compact) {
            // The raw record is logged only when the buffer flags have bit 16 and the stream is
            // not compact.
            if (txLog != null && (rowBuffer.flags & 16) != 0 &&
                !isCompact) {
                txLog.txLog.logRawRecord(17, currentRow, ((Cursor) source).rowBytes, ((Cursor) source).rowPos);
            }
            rowBuffer.writeRecord(source, target, lazyMode);
        } else {
            markModified();
            int j = rowBuffer.blockId;
            int k = 0;
            if (lazyMode) {
                k = rowBuffer.resetCursor();
            } else {
                k = rowBuffer.search(source);
            }
            int child = skipBack(k, rowBuffer, false);
            int slot = allocateSlot(k, pendingCount);
            rowBuffer.loadBlock(child);
            if (!deferredInsert || level < depth - 1) {
                writeRow(source, target, level + 1);
            }
            // A split below leaves a separator in `target`; its `lastIndex` is taken from the
            // counter and the separator is written into this block. Without a split the count
            // added at `allocateSlot` is removed again.
            if (target.hasPending()) {
                rowBuffer.loadBlock(j);
                setPackedValue(slot, -target.lastIndex);
                rowBuffer.writeRecord(target, target, false);
            } else if (!rowBuffer.split) {
                rowBuffer.loadBlock(j);
                setPackedValue(slot, -pendingCount);
            }
        }
    }

    /**
     * Follows the `resetCursor` child at each level until a compact block is reached, and returns
     * that block's id; a compact root returns itself.
     */
    final int getEndIndex() throws DataSetException {
        targetOrdinal++;
        rowBuffer.loadBlock(currentRow);
        int i;

        if (!rowBuffer.compact) {
            do {
                rowBuffer.resetCursor();
                i = rowIterator.getCurrentKey();
                rowBuffer.loadBlock(i);
            } while (!rowBuffer.compact);
        } else
            i = currentRow;
        return i;
    }

    /**
     * Counts the rows held under the root, directly in a compact root or as record count plus
     * child values otherwise. It then relocates the root's contents through the value cursor and
     * deepens the tree by one level.
     */
    private void scanRowCount() throws DataSetException {
        rowBuffer.loadBlock(currentRow);
        int i;

        if (rowBuffer.compact) {
            for (i = 0; rowIterator.advance(); i++)
                ;
        } else {
            i = rowBuffer.getRecordCount();
            while (rowIterator.advance()) {
                i += rowIterator.getCurrentValue();
            }
        }
        rowBuffer.relocate(valueCursor, i);
        adjustDepth(1);
    }

    /**
     * Adds `pendingCount` to the size and flushes pending keys before writing. With no split the
     * size change is taken back and the result is false. After a split the pending separator grows
     * the tree through `scanRowCount`, and the result is true.
     */
    private final boolean doInsert(CachedRowCursor source) throws DataSetException {
        modCount++;
        targetOrdinal++;
        cursor.bumpGeneration();
        ensureIdle();
        rowBuffer.loadBlock(currentRow);
        rowBuffer.split = false;
        flushAdjust(pendingCount);
        writeRow(source, valueCursor, 0);
        dirty = true;
        if (!rowBuffer.split) {
            adjustSizeSimple( -pendingCount);
            modified = false;
            return false;
        } else {
            if (valueCursor.hasPending()) {
                scanRowCount();
            }
            modified = false;
            return true;
        }
    }

    final void ensureIdle() throws DataStoreException {
        if (modified) {
            DataStoreException.throwUpdateFailed();
        }
        // Forces the next `loadBlock` to read from the store, because the buffer may hold a page
        // changed by someone else.
        rowBuffer.blockId =  -1;
        modified = true;
    }

    /**
     * Takes the first record of the loaded block as both key and value. It marks the value cursor
     * at `i` with `lastIndex` `j` and inserts with `deferredInsert` set. `modified` must be false
     * before the call, because `doInsert` calls `ensureIdle`.
     */
    final void beginUpdate(int i, int j) throws DataSetException {
        this.lazyMode = false;
        pendingCount = j;
        deferredInsert = true;
        rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);
        rowIterator.advance();
        cursor.setRowBytes(true, rowBuffer.data, rowIterator.dataOffset, rowIterator.valueLength);
        valueCursor.setRowBytes(true, this.rowBuffer.data, rowIterator.dataOffset, rowIterator.valueLength);
        valueCursor.setMark(i);
        valueCursor.lastIndex = j;
        modified = false;
        doInsert(cursor);
    }

    final boolean beginRowAdd(CachedRowCursor source, boolean lazy) throws DataSetException {
        // Non-lazy adds search for the key at each level, unlike `beginAppend`, which follows
        // `resetCursor`.
        lazyMode = lazy;
        pendingCount = 1;
        deferredInsert = false;
        valueCursor.clearData();
        return doInsert(source);
    }

    final boolean beginAppend(CachedRowCursor source) throws DataSetException {
        lazyMode = true;
        pendingCount = 1;
        deferredInsert = false;
        valueCursor.clearData();
        return doInsert(source);
    }

    final CachedRowCursor getValueCursor() {
        return valueCursor;
    }

    final CachedRowCursor getKeyCursor() {
        return cursor;
    }

    final boolean accepts(BaseKey key, PageBuffer page) {
        // Invalidates the buffer when the page it names is handed to another key, and accepts
        // every page.
        if (rowBuffer != null && page.pageNo == rowBuffer.blockId) {
            rowBuffer.blockId =  -1;
        }
        return true;
    }
    
    final boolean canRead(PageBuffer page) {
        // Pages with any of the 72 flag bits are refused outright.
        if ((page.flags & 72) != 0) {
            return false;
        }
        // A page held by this cursor can still be read while no operation holds the cursor.
        return canWrite(page) || !modified;
    }
    
    final void clearChanged() {
        modified = false;
    }

    boolean isReadable() {
        return modified;
    }

    final boolean canCommit(PageBuffer page) throws DataSetException {
        if(rowBuffer==null) return true;
        // With buffer flag 16 the decision is left to the store. Otherwise pending changes
        // invalidate the cached positions and allow the commit.
        if ((rowBuffer.flags & 16) != 0) {
            return store.canCommit(page);
        } else if (hasPending) {
            targetOrdinal++;
            modCount++;
            return true;
        } else
            return false;
    }

    final boolean canWrite(PageBuffer page) {
        RecordBlock recordBlock;
        recordBlock = rowBuffer;
        int i = page.pageNo;
        // Refuses the buffered block and the block locked by `openRowAccess`; with no buffer every
        // page is writable.
        return recordBlock == null ||
                i != recordBlock.blockId && i != recordBlock.lockedKey;
    }

    final boolean isOpen() {
        return rowBuffer != null;
    }

    final PageBuffer openRowAccess(int i) throws DataSetException {
        dirty = true;
        // The lock stays until the caller resets `lockedKey`, as `writeKey` does.
        rowBuffer.lockedKey = i;
        PageBuffer page = store.getOrLoadPage(i, this);
        page.setOwnerFlags();
        return page;
    }

    final void markModified() {
        dirty = true;
        rowBuffer.block.setOwnerFlags();
    }

    /**
     * Skipped for attached cursors. For non-compact streams, or storeType 8192, with a label, it
     * syncs the store's times when this stream or the reader's row store is dirty, flushing a full
     * log first.
     */
    private final void flushRow(boolean closeReader) throws DataSetException {
        if (((Cursor) cursor).attached) {
            return;
        }
        IndexInfo reader = ((Cursor) cursor).reader;
        if (reader != null && closeReader) {
            reader.close(false);
        }
        if ((!isCompact || (storeType == 8192))) {
            if (label == null)
                return;
            if (dirty || reader != null &&
                reader.rowStore != null &&
                ((RowCursor)reader.rowStore).dirty)
            {
                if (txLog != null)
                    txLog.txLog.flushIfFull();
                store.syncTimes(txLog, this);
                dirty = false;
            }
        }
    }

    final void closeRow() throws DataSetException {
        // Runs only once, because `rowBuffer` is nulled here; `isOpen` is false afterwards.
        if (rowBuffer != null) {
            rowBuffer.blockId = -1;
            rowBuffer = null;
            // The flush is skipped when the key cursor's flags have bit 1.
            if ((((Cursor) cursor).flags & 1) == 0) {
                flushRow(true);
            }
            targetOrdinal++;
            ((Cursor) cursor).reader = null;
            ((Cursor) valueCursor).reader = null;
            cursor = null;
            valueCursor = null;
            rowIterator = null;
            indexCache = null;
            tableRef = null;
        }
    }

    final long getStorageValue() {
        // Shows the next key without consuming it, unlike `nextKey`.
        return baseKey + (long) pendingOffset;
    }
    /**
     * Sets the persisted base key and discards unflushed offsets. The operation flag is taken only
     * if no operation already holds it, and it is restored afterwards.
     */
    final void writeKey(long key) throws DataSetException {
        boolean wasModified = modified;

        pendingOffset = 0;
        if (!wasModified) {
            ensureIdle();
        }
        // openRowAccess locks the root block, so canWrite refuses it to others until lockedKey
        // is reset below.
        PageBuffer page = openRowAccess(currentRow);
        if (txLog != null) {
            txLog.txLog.logUpdateLong(page, 39, key);
            txLog.txLog.commitIfNeeded();
        }
        baseKey = key;
        Packer.packLong(page.data, 39, key);
        rowBuffer.lockedKey =  -1;
        if (!wasModified) {
            modified = false;
        }
    }
    final void bindIndex(int i) throws DataSetException {
        for (PageBuffer page = keyIndex.find(i, store, this);
             page != null;
             page = page.nextPage)
        {
        }
    }
    
    final int getCursorFlags() {
        return ((Cursor) cursor).flags;
    }
    
    /**
     * Builds buffers and cursors from the stream properties. `i` sums the codec lengths of the key
     * columns and `keyLength` adds the rest; for example, key count 2 with lengths 4, 8, 6 gives i
     * = 12 and keyLength = 18. Rows wider than the page allows throw.
     */
    protected void init(StreamProperties streamProperties,
			IndexListener tx) throws DataSetException,
			DataStoreException {
		txLog = tx;
		this.targetOrdinal++;
		store = streamProperties.storeFile;
		label = streamProperties.name;
		descriptor = streamProperties;
		this.rowCount = streamProperties.rowCount;
		this.openMode = streamProperties.type;
		this.storeType = streamProperties.type;
		useVarLength = DataStore.isVarLength(storeType);
		currentRow = streamProperties.rootBlock;
		KeyElement[] codecs = streamProperties.codecs;
		keyIndex = store.pageFactory;
		int pageSize = store.getBlockLength();
		pageLimit = pageSize - 1;
		int i = 0;
		int j;
		for (j = 0; j < streamProperties.keyCount; j++) {
			i += codecs[j].computeLength();
		}
		int keyLength = i;
		j = streamProperties.keyCount;
		for (; j < codecs.length; j++) {
			keyLength += codecs[j].computeLength();
		}
		this.isCompact = (streamProperties.flags & 8) != 0;
		if (keyLength > DataStore.maxKeyLength(pageSize, this.isCompact)) {
			DataStoreException.throwRowTooWide();
		}
		hasEmpty = !useVarLength && storeType != -16379
				&& (streamProperties.flags & 40) == 0;
		rowIterator = new RecordBuffer(i, keyLength, hasEmpty);
		this.indexCache = new PackedBuffer(i, keyLength, storeType == -16377
				|| storeType == -16381, streamProperties.hasRowId(), hasEmpty);
		rowBuffer = new RecordBlock(streamProperties, this, rowIterator,
				indexCache, pageLimit);
		if (!this.isCompact && streamProperties.blobWriter != null) {
			streamProperties.blobWriter.setKeyInfo(this);
		}
		if (storeType == -16377
				&& streamProperties.dataSet != null) {
			// The last codec, and with a row id the one before it too, gets no column ordinal.
			int k = codecs.length - 1;
			if (streamProperties.hasRowId()) {
				k--;
			}
			for (j = 0; j < k; j++) {
				codecs[j].setTypeCode(streamProperties.dataSet.getColumn(
						streamProperties.columns[j].getColumnName()).getOrdinal());
			}
		} else {
			for (j = 0; j < codecs.length; j++) {
				codecs[j].setTypeCode(j);
			}
		}
		StringEncoder stringEncoder = new StringEncoder();
		StringDecoder stringDecoder = new StringDecoder(!this.useVarLength);
		valueCursor = new CachedRowCursor(this, i,
				streamProperties.keyCount, codecs,
				streamProperties.options, rowIterator, keyLength,
				streamProperties.blobWriter, stringEncoder, stringDecoder,
				storeType, streamProperties.internalCount);
		// The key cursor is built from the value cursor and shares its buffer.
		cursor = new CachedRowCursor(valueCursor,
				((Cursor) valueCursor).buffer);
	}

    /**
     * Resets the size and base key in the root header without logging and truncates the data to
     * byte 49, just past the depth byte at 48. The reader is flushed even for an empty stream.
     */
    final void clearRows() throws DataSetException {
		if (size > 0) {
			rowBuffer.loadBlock(this.currentRow);
			size = 0;
			baseKey = 0;
			Packer.packInt(rowBuffer.data, 35, 0);
			Packer.packLong(rowBuffer.data, 39, 0L);
			rowBuffer.block.setOwnerFlags();
			rowBuffer.setDataEnd(49);
		}
		if (((Cursor) cursor).reader != null)
			((Cursor) cursor).reader.flush();
	}

	void openStream(StreamProperties properties,
			IndexListener tx) throws DataSetException {
		// The properties' base key is kept only for fixed-length keys; variable-length streams
		// reset it to 0 below.
		baseKey = properties.baseKey;
		dirty = true;
		init(properties, tx);
		ensureIdle();
		rowBuffer.setSequenceAndRevision(properties.firstBlock, properties.sequence);
		// Formats a fresh root, then logs and writes zero size and depth so a replay sees an empty
		// tree.
		rowBuffer.resetBlock(currentRow, true, true);
		if (tx != null) {
			tx.txLog.logSetInt(rowBuffer.block, 35, 0);
			tx.txLog.logUpdateShort(rowBuffer.block, 47, (short) 0);
		}
		size = 0;
		depth = 0;
		Packer.packInt(rowBuffer.data, 35, 0);
		Packer.packShort(rowBuffer.data, 47, 0);
		if (useVarLength) {
			if (tx != null)
				tx.txLog.logUpdateLong(rowBuffer.block, 39, 0L);
			Packer.packLong(rowBuffer.data, 39, 0L);
			baseKey = 0;
		}
		rowBuffer.block.setOwnerFlags();
		rowBuffer.block.clearLocked();
		// `ensureIdle` set the flag for the formatting, and clearing it here lets later mutations
		// start.
		modified = false;
	}

    final void flushBuffers() throws DataSetException {
        if(rowBuffer!=null)
        rowBuffer.blockId =  -1;
        targetOrdinal++;
        // Bumping `modCount` invalidates every cached position, and `cachedKey` -1 makes key
        // matches fail.
        modCount++;
        cachedKey =  -1;
    }

    void handleEvent(int type) throws DataSetException {
        switch (type) {
        default:
            break;
        // Types 1 and 2 flush times for an open stream; types 3 and 4 reload the header and reread
        // times unless attached.
        case 1:
        case 2:
            if (rowBuffer != null) {
                flushRow(false);
            }
            break;
        case 3:
        case 4:
            refreshRow(type);
            if (!((Cursor) cursor).attached) {
                store.readTimes(txLog, this);
            }
            break;
        }
    }

    final void refreshRow(int type) throws DataSetException {
        // Rereads the header from the root, drops all caches, and passes the same event on to the
        // detail reader's row store.
        rowBuffer.loadBlock(currentRow);
        readHeader(rowBuffer.data);
        flushBuffers();
        dirty = false;
        IndexInfo reader = ((Cursor) cursor).reader;
        if (reader != null && reader.rowStore != null)
            reader.rowStore.handleEvent(type);
    }

    private final void readHeader(byte[] header) {
        size = Packer.unpackInt(header, 35);
        depth = Packer.unpackShort(header, 47);
        // Only variable-length-key streams store a base key in the header.
        if (useVarLength) {
            baseKey = Packer.unpackLong(header, 39);
        }
    }

    void restore(StreamProperties streamProperties,
                 IndexListener txLog) throws DataSetException {
        dirty = false;
        init(streamProperties, txLog);
        // The root block's header supplies the row count, depth, base key, and the sequence and
        // revision at offsets 11 and 15.
        sourceOrdinal = streamProperties.lengthBlocks;
        rowBuffer.loadBlock(streamProperties.rootBlock);
        readHeader(rowBuffer.data);
        rowBuffer.setSequenceAndRevision(Packer.unpackInt(rowBuffer.data, 11),
                       Packer.unpackShort(rowBuffer.data, 15));
    }

    RowCursor(StreamProperties streamProperties,
              IndexListener txLog) throws DataSetException {
        restore(streamProperties, txLog);
    }

    /**
     * Leaves the cursor unopened; `isOpen` stays false until `init` builds `rowBuffer`.
     */
    RowCursor() {}

    int rowCount;                   // Blocks recorded for the stream when it was opened
    int byteLength;                 // Length in bytes of a file stream, kept in the catalog
    StreamProperties descriptor;    // The properties the stream was opened with
    int openCount;                  // Cursors that still use the stream

    /**
     * Moves to the next row; false at the last one.
     */
    final boolean moveNext() throws DataSetException {
        // At the last row it returns false and does not move; for example, size 5 with `cursorPos`
        // 4 returns false.
        if (cursorPos + 1 >= size) {
            return false;
        }
        moveTo(cursorPos + 1);
        return true;
    }

    /**
     * Kept only in memory: `setTimestamp` and `getTimestamp` read and write it, and no header
     * bytes hold it.
     */
    private long timestamp;

    /**
     * The time kept with a table stream that is emptied and created again.
     */
    final long getTimestamp() {
        return timestamp;
    }

    final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
