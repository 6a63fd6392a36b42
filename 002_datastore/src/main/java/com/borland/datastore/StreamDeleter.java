/*
 * Keeps a catalog of streams as ten-column rows and runs lookups, adds, renames, removals and
 * copies against it through the inherited cursor. Nearly every operation first writes key values
 * into rowVariants with setRowValues, then calls findRow and tests the result code. Because
 * bindCursorRow makes rowVariants the cursor's own buffer, each cursor.readRow fills it with the
 * found entry. Removal is two-phase: removeStream and deleteAllStreams put entries in state 4 with
 * a negated timestamp. deleteNext later frees those entries, either inline or through a background
 * thread that run drives over a private connection. Callers are expected to lock the store before
 * this object, the same order used by run and copyMatchingStreams.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

/**
 * Most public entry points are synchronized on this instance, so catalog positioning through
 * rowVariants and the cursor is never shared between threads mid-call.
 */
class StreamDeleter extends RowCursor implements Runnable
{
  RowVariant[] cursorRow;
  /**
   * Lazily built by ensureScratch. It holds the modified copy of an entry that commitRow writes in
   * place of the original.
   */
  RowVariant[] scratchRow;
  /**
   * Built on first use in deleteNext. It keeps a copy of the entry being freed, because later
   * reads overwrite rowVariants.
   */
  RowVariant[] spareRow;
  /**
   * True only while positionCursor runs. tryDeleteNext and deleteNext do no work while it is set.
   */
  private boolean positioning;
  /**
   * Starts at 0 and is not persisted, so the first nextSequence call on a new instance returns 1.
   */
  private int sequence;
  private RowCursor parent;
  /**
   * Cleared when no state-4 entry is found, when a lock cannot be had, or when the limit is
   * reached. It is set again by bindCursorRow, copyRowWithName and run.
   */
  private boolean hasMore;
  /**
   * The single ten-column row that keys are written into and found entries are read into. Most
   * methods depend on it holding the current entry.
   */
  private RowVariant[] rowVariants;
  /**
   * Ensures that only one background thread is started at a time. deleteNext sets it, and every
   * exit path of run clears it.
   */
  private boolean threadRunning;
  /**
   * The last value returned by nextTimestamp.
   */
  private long lastTime;
  private boolean busy;
  /**
   * The private connection opened by openConnection. deleteNext uses it to take and release stream
   * locks.
   */
  private DataStoreConnection connection;
  /**
   * Carries across copyStream calls. A -32768 copy clears it and sets it again if keys arrive out
   * of order, and a later -16377 copy on this instance reacts to it.
   */
  private boolean needsReorder;
  /**
   * The currentRow of the stream being freed. A value of 0 means none, and a blocked entry keeps
   * it until a later deleteNext call finishes that entry.
   */
  private int pendingPosition;
  /**
   * Set by run from the store file position. A value of 0 turns off the cutoff check in
   * deleteNext.
   */
  private long limit;
  /**
   * Counts deletions queued by deleteNext while the background thread is asked for. run drains it.
   */
  private int pendingDeletes;
  /**
   * The byte count logged on each side of the in-place column update in syncRowValues.
   */
  private static final int RECORD_SIZE = 24;

  public void run() {
    // Reset on every run. It stays 0 when there is no data store or store file, so deleteNext then
    // frees entries without a cutoff.
    limit = 0;
    DataStore dataStore = store.dataStore;
    if (dataStore != null) {
      StoreFile storeFile = dataStore.getStoreFile(Long.MAX_VALUE);
      if (storeFile != null) {
        limit = storeFile.position;
      }
    }
    // Locks the catalog entry as a whole with mode 2055 before any nested monitor is entered.
    StreamEntry se = new StreamEntry(store.catalog);
    // Monitors are taken in the order class lock, connection, store, this. copyMatchingStreams
    // takes store before this as well.
    synchronized (DataStoreConnection.classLock) {
      synchronized (connection) {
        try {
          connection.dataStore.lockManager.acquire(connection, se, 2055);
          synchronized (store) {
            synchronized (this) {
              try {
                busy = true;
                hasMore = true;
                // at most 10 queued deletions per run
                int deletions = pendingDeletes;
                if (deletions > 10) {
                  deletions = 10;
                }
                pendingDeletes = 0;
                // Uses propagation true so each call frees entries inline instead of queuing more
                // work and starting another thread.
                while (deletions > 0 && hasMore) {
                  tryDeleteNext(connection.txContext, true);
                  --deletions;
                }
                // The flags are cleared only after the commit, so a deleteNext arriving meanwhile
                // sees threadRunning and only queues its work.
                connection.commit();
                threadRunning = false;
                busy = false;
              }
              catch (Throwable t) {
                connection.commit();
                threadRunning = false;
                busy = false;
              }
            }
          }
        }
        catch (Throwable t)
        {
          try {
            connection.commit();
          }
          catch (Throwable t2) {}
          synchronized (this) {
            threadRunning = false;
            busy = false;
          }
        }
      }
    }
  }

  private final boolean acquireStreamLocks(IndexListener idep) {
    return true;
  }

  boolean isTransient()
  {
    return true;
  }

  /**
   * Only event codes 3 and 4 refresh the row. All other codes are ignored.
   */
  synchronized void handleEvent(int nt) throws DataSetException
  {
    switch (nt)
    {
      case 3:
      case 4:
        refreshRow(nt);
    }
  }

  /**
   * Flushes the given cursor's buffers and does not touch the page buffer. The result is always
   * true.
   */
  final synchronized boolean flushOwner(RowCursor ft, PageBuffer db) throws DataSetException
  {
    ft.flushBuffers();
    return true;
  }

  /**
   * Copies one stream into the target connection's session. Types 8192 and -16383 are reopened as
   * a plain RowCursor on propertiesSource, and other types are created through createResult. The
   * source rows are then copied either one at a time or through a StoreCursor. When needsReorder
   * is set, a -16377 call instead rebuilds the index by opening the table with a sort.
   */
  private final void copyStream(StreamProperties propertiesStream,
                            StreamProperties propertiesSource, DataStoreConnection contexts, String streamName)
      throws DataSetException {
    int header;
    RowCursor createdStream;
    header = propertiesStream.type;
    // Only type 8192 gets a freshly allocated root block and a new catalog entry. For -16383 the
    // root block already set by the caller (the aux id in deleteStreamEntry) is reused.
    if (header == 8192 || header == -16383) {
      createdStream = new RowCursor();
      if (header != -16383) {
        propertiesSource.rootBlock = contexts.session.allocBlock(contexts.session, contexts.txContext);
      }
      propertiesSource.firstBlock = propertiesSource.rootBlock;
      propertiesSource.name = streamName;

      // Each copied stream gets a new sequence from the target catalog.
      propertiesSource.sequence = contexts.session.catalog.nextSequence();
      createdStream.openStream(propertiesSource, contexts.txContext);
      if (header != -16383) {
        contexts.session.catalog.addStreamEntry(contexts, streamName, header, "", propertiesSource.rootBlock);
      }
    }
    else if (needsReorder && header == -16377) {
      // opening the table with its sort rebuilds the index
      if (propertiesSource.filterClassName == null) {
        TableDataSet srcTableViewTable = new TableDataSet();
        srcTableViewTable.setStore(contexts);
        srcTableViewTable.setStoreName(streamName);
        srcTableViewTable.setSort(contexts.session.toSortDescriptor(propertiesSource));
        srcTableViewTable.open();
        srcTableViewTable.close();
      }
      return;
    }
    else {
      createdStream = ((DataStoreConnection)contexts.dataStore).session.createResult(streamName, propertiesSource, propertiesSource.tableName,
                                  propertiesSource.resolveOrder, propertiesSource.storeClassName,
                                  contexts.session.toSortDescriptor(propertiesSource),
                                  propertiesSource.filterClassName,
                                  propertiesSource.viewMask, propertiesSource.indexViewMask,
                                  header, propertiesSource.keyCount,
                                  propertiesSource.columns, propertiesSource.resolvable,
                                  null, contexts,
                                  contexts == null ? null : contexts.txContext);

      // A created result that has a reader records the reader's root block as auxStreamId.
      // deleteStreamEntry then uses it to copy the auxiliary stream.
      if (createdStream.cursor.reader != null) {
        propertiesSource.auxStreamId = ((DataViewBase)createdStream.cursor.reader).properties.rootBlock;
      }
      else {
        propertiesSource.auxStreamId = 0;
      }
    }
    RowCursor rows = new RowCursor(propertiesStream, txLog);
    // When getSize reports fewer than 1 row, cursor.next probes whether rows exist anyway. The
    // following moveTo(0) rewinds after a successful probe, and mode -1 marks an empty source so
    // that nothing is copied.
    int mode = rows.getSize();
    rows.moveTo(0);
    if (mode < 1) {
      if (rows.cursor.next()) {
        rows.moveTo(0);
      }
      else {
        mode = -1;
        createdStream.closeRow(); rows.closeRow();
      }
    }
    if (mode >= 0) {
      CachedRowCursor dbBuffer = rows.cursor;
      // A source whose buffer has eof set is copied row by row, with copyRowFrom and beginRowAdd
      // for each row.
      if (((RowBuffer)dbBuffer.buffer).eof) {
        CachedRowCursor target = createdStream.cursor;
        try {
          do {
            target.copyRowFrom(dbBuffer, true);
            createdStream.beginRowAdd(target, false);
          }
          while (dbBuffer.next());
        }
        finally {
          createdStream.closeRow(); rows.closeRow();
        }
      }
      else {
        StoreCursor dest = null;
        int size = 0;
        long last = -1;
        long current = -1;
        LongCodec keyCodec = null;
        try {
          dest = new StoreCursor(createdStream.cursor);
          if (header == 8192) {
            for (;;) {
              dest.copyFrom(dbBuffer);
              size += dbBuffer.computeFieldLength(1);
              if (!dbBuffer.next()) break;
            }
            // Keeps the recorded byte length when the copied size exceeds it by no more than
            // maxGap. For example, with byteLength 100 and maxGap 32, a size of 120 keeps 100,
            // while a size of 140 (gap 40) stores 140.
            if (propertiesStream.byteLength <= size && size - propertiesStream.byteLength <= propertiesStream.maxGap) {
              createdStream.byteLength = propertiesStream.byteLength;
            }
            else {
              createdStream.byteLength = size;
            }
          }
          else {
            // needsReorder is cleared only by a -32768 copy. Key order is checked for both -32768
            // and -16383, using the long key codec in element 0.
            if (header == -32768 || header == -16383) {
              if (header == -32768) {
                needsReorder = false;
              }
              keyCodec = (LongCodec)rows.cursor.elements[0];
            }
            for (;;) {
              if (keyCodec != null) {
                current = keyCodec.readLong(0);
                // keys out of order: the copy has to be reordered
                if (current < last && last != -1) {
                  needsReorder = true;
                  break;
                }
                last = current;
              }
              dest.copyFrom(dbBuffer);
              if (!dbBuffer.next()) break;
            }
          }
        }
        finally {
          if (dest != null) {
            // For a -32768 copy that read at least one key, the key written is at least one past
            // the last key seen. For example, a storage value of 5 with a last key of 9 writes 10.
            if (header == -32768 && current >= 0) {
              long end = rows.getStorageValue();
              if (end <= current) {
                end = current + 1;
              }
              createdStream.writeKey(end);
            }
            dest.close();
            createdStream.closeRow();
          }
          rows.closeRow();
        }
      }
    }
  }

  /**
   * Despite its name, copies the current catalog entry into the target connection. Properties are
   * opened against both stores. An existing live table (-32768) or file (8192) of the same name in
   * the target is deleted when bit 1 of mode is set. Without that bit, the method throws a
   * dataset-exists or stream-exists-as-file error.
   */
  private final void deleteStreamEntry(String streamName, DataStoreConnection contexts, int mode)
      throws DataSetException {
    int header;
    StreamProperties propertiesStream = openStreamProperties(store);
    StreamProperties propertiesSource = openStreamProperties(contexts.session);
    if (propertiesStream != null) {
      header = propertiesStream.type;
      if (contexts.session.catalog.hasStream(streamName, header) &&
          (header == -32768 || header == 8192)) {
        if ((mode & 1) != 0) {
          contexts.deleteStream(streamName);
        }
        else {
          if (header == -32768) {
            DataStoreException.throwDatasetExists(streamName);
          }
          else {
            DataStoreException.throwStreamExistsAsFile(streamName);
          }
        }
      }
      copyStream(propertiesStream, propertiesSource, contexts, streamName);
      // A table stream whose copy produced a reader root block also has its auxiliary stream
      // copied. That copy uses index properties built from auxStreamId and the new root block.
      if (DataStore.isTableStream(header) && propertiesSource.auxStreamId > 0) {
        StreamProperties sd = IndexInfo.createStreamProperties(contexts.session, 0, streamName, propertiesSource.auxStreamId, propertiesSource.rootBlock, 0, 1);
        copyStream(((DataViewBase)propertiesStream.blobWriter).properties, sd, contexts, streamName);
      }
    }
  }

  /**
   * Reads the current entry with readProperties. Types 8192 and -16383 get fresh writer properties
   * bound to originStore. Any other type is loaded through this catalog's own store rather than
   * originStore, and the method returns null when that load fails.
   */
  private final StreamProperties openStreamProperties(StoreFile originStore) throws DataSetException {
    StreamProperties propertiesStream = readProperties();
    int header = propertiesStream.type;
    if (header == 8192) {
      return BlobStreamWriter.createProperties(originStore, 0, propertiesStream.name,
                                               propertiesStream.rootBlock,
                                               propertiesStream.rootBlock,
                                               propertiesStream.sequence,
                                               propertiesStream.byteLength);
    }
    if (header == -16383) {
      return IndexInfo.createStreamProperties(originStore, 0, propertiesStream.name,
                                                  propertiesStream.rootBlock, propertiesStream.rootBlock,
                                                  propertiesStream.sequence, propertiesStream.lengthBlocks);
    }
    if (!this.store.loadProperties(propertiesStream, header, this.txLog)) {
      return null;
    }
    return propertiesStream;
  }

  final void copyMatchingStreams(DataStoreConnection sourceContext,
                                 String originalPath, String pattern,
                                 DataStoreConnection targetContext,
                                 String replacementPath, int nsuiteOptions,
                                 java.io.PrintStream logStream)
      throws DataSetException
  {
    synchronized (store) {
      synchronized (this) {
      // Both sessions must have the same block size. Within one session and with equal paths, the
      // third match test below fails for every candidate, so no entry is copied onto itself.
      boolean sameSession = sourceContext.session == targetContext.session;
      RowVariant[] rowBuffer = createRowBuffer();
      if (originalPath == null) {
        originalPath = "";
      }
      if (replacementPath == null) {
        replacementPath = "";
      }
      boolean parentSame = sameSession && originalPath.equals(replacementPath);
      targetContext.session.checkWritable();
      if (sourceContext.dataStore.getBlockSize() != targetContext.dataStore.getBlockSize()) {
        DataStoreException.throwIncompatibleBlockSize(sourceContext.getFileName(),
            targetContext.getFileName());
      }
      setTransaction(sourceContext.txContext);
      String destinationParentPath = replacementPath;
      // Without bit 2 of nsuiteOptions, the paths, pattern and names are all upper-cased, so
      // matching ignores case.
      if ((nsuiteOptions & 2) == 0) {
        originalPath = originalPath.toUpperCase();
        destinationParentPath = destinationParentPath.toUpperCase();
      }
      PatternMatch match = null;
      if (pattern == null || pattern.length() < 1) {
      }
      else {
        match = new PatternMatch();
        match.setPattern((nsuiteOptions & 2) == 0 ?
                         pattern.toUpperCase() : pattern);
        // validate returns the position of the first error, or -1 for a valid pattern.
        int ei = match.validate();
        if (ei > -1) {
          DataStoreException.throwInvalidPattern(pattern, ei);
        }
      }
      cursor.first();
      int more = getSize();
      moveTo(0);
      // With a reported size below 1, the method returns when the probe finds no rows, or when
      // both connections use the same data store.
      if (more < 1) {
        if (!cursor.next() || sourceContext.dataStore == targetContext.dataStore) {
          return;
        }
        moveTo(0);
      }
      do {
        // rowBuffer here is a local ten-column array, separate from rowVariants. The lookups made
        // during the copy therefore do not overwrite the entry being processed.
        cursor.readRow(rowBuffer);
        String prefixedName = ((Variant)rowBuffer[2]).getString();
        String normalizedTarget = prefixedName;
        boolean hasQuotes = false;
        // A quoted name is matched without its quotes, and the quotes are put back around the new
        // name.
        if (normalizedTarget.charAt(0) == '\"') {
          normalizedTarget = normalizedTarget.substring(1, normalizedTarget.length() - 1);
          hasQuotes = true;
        }
        String matchSubject = normalizedTarget;
        if ((nsuiteOptions & 2) == 0) {
          matchSubject = matchSubject.toUpperCase();
        }
        // Only entries in state 1 are candidates, and they must also be under originalPath and
        // match the pattern if one is given.
        if (((Variant)rowBuffer[0]).getShort() == 1 &&
            matchSubject.startsWith(originalPath) &&
            (!parentSame || !matchSubject.startsWith(destinationParentPath)) &&
            (match == null || match.match(matchSubject))
            ) {
          try {
            boolean isTable = isTableStream(rowBuffer);
            // File entries (type 8192) are locked in mode 8 and everything else in mode 1, in both
            // the source and the target.
            sourceContext.lockStream(prefixedName, null, isTable ? 1 : 8, 2055, 0);
            sourceContext.closeStream(prefixedName);
            // replace the leading source path by the destination path
            String replacementTarget = normalizedTarget;
            if (originalPath != null) {
              replacementTarget = replacementTarget.substring(originalPath.length());
            }
            if (replacementPath != null) {
              replacementTarget = replacementPath + replacementTarget;
            }
            if (hasQuotes) {
              replacementTarget = new StringBuffer(String.
                  valueOf('\"')).append(replacementTarget).append('\"') +
                  "";
            }
            targetContext.lockStream(replacementTarget, null, isTable ? 1 : 8, 2055, 0);
            targetContext.closeStream(replacementTarget);
            if (logStream != null) {
              logStream.println(Res.bundle.format(
                  49,
                  normalizedTarget, replacementTarget));
            }
            deleteStreamEntry(replacementTarget, targetContext, nsuiteOptions);
          }
          catch (Exception e) {
            // Bit 4 of nsuiteOptions turns a failed entry into a logged stack trace plus message
            // 50, and the loop moves on. Without bit 4 the exception is rethrown and the loop
            // ends.
            if ( (nsuiteOptions & 4) == 0) {
              DataSetException.throwExceptionChain(e);
            }
            if (logStream != null) {
              e.printStackTrace(logStream);
              logStream.
                  println(Res.bundle.format(50, normalizedTarget));
            }
          }
        }
        // Within one session, re-seeks the cursor to the full key of the row just read, so that
        // cursor.next continues after it.
        if (sameSession) {
          setRowValues(5, ((Variant)rowBuffer[0]).getShort(),
                       ((Variant)rowBuffer[1]).getLong(), ((Variant)rowBuffer[2]).getString(),
                       ((Variant)rowBuffer[3]).getShort(), ((Variant)rowBuffer[4]).getInt(), null);
          int r = findRow(false);
          if (r != 513) {
          }
        }
      }
      while (cursor.next());
      }
    }
  }

  /**
   * Writes raw row bytes to whichever cursor is positioned on row tw: this one, or the reader's
   * rowStore. If neither is on tw, nothing is written. The transaction log is flushed only when it
   * is full.
   */
  final synchronized void writeBlock(IndexListener idep, int tw, byte[] data, int offset, int length) throws DataSetException
  {
    setTransaction(idep);
    if (tw == currentRow) {
      cursor.setRowBytes(true, data, offset, length);
      beginRowAdd(cursor, false);
    }
    else {
      RowCursor rows = ((DataViewBase)cursor.reader).rowStore;
      if (tw == rows.currentRow) {
        rows.cursor.setRowBytes(true, data, offset, length);
        rows.beginRowAdd(rows.cursor, false);
      }
    }
    if (idep != null) {
      idep.txLog.flushIfFull();
    }
  }

  /**
   * Same routing as writeBlock, but the row is applied with insertRow instead of beginRowAdd.
   */
  final synchronized void writeBlockDeferred(IndexListener idep, int tw, byte[] data, int offset, int length) throws DataSetException
  {
    setTransaction(idep);
    if (tw == currentRow) {
      cursor.setRowBytes(true, data, offset, length);
      insertRow();
    }
    else {
      RowCursor rows = ((DataViewBase)cursor.reader).rowStore;
      if (tw == rows.currentRow) {
        rows.cursor.setRowBytes(true, data, offset, length);
        ((DataViewBase)cursor.reader).rowStore.insertRow();
      }
    }
    if (idep != null) {
      idep.txLog.flushIfFull();
    }
  }

  /**
   * Types -16377 and -16379 never match. A criteria of -32768 matches any stored type with a bit
   * of 0xFFFF8000 set, so -16382 matches and 8192 does not. Otherwise the types must be equal.
   */
  private final boolean matchesType(int storedType, int criteria) {
    if (storedType == -16377 || storedType == -16379) {
      return false;
    }
    if (criteria == -32768 && (storedType & 0xFFFF8000) != 0) {
      return true;
    }
    return storedType == criteria;
  }

  /**
   * Rewrites the current entry, read into rowVariants, with state 1 and time 0 through commitRow.
   */
  private final void markDeleted(int streamType) throws DataSetException {
    copyRow(rowVariants, scratchRow);
    ((Variant)scratchRow[0]).setShort((short) 1);
    ((Variant)scratchRow[1]).setLong(0L);
    commitRow(rowVariants, scratchRow);
  }

  /**
   * Fails with cant-create-open when a state-1 entry of the name exists. Otherwise it turns the
   * first state-4 entry whose name and id (flags2) match back into state 1 with time 0. A table
   * (-32768) also converts its dependents. The method returns true only if at least one entry was
   * converted.
   */
  final synchronized boolean deleteStream(DataStoreConnection connection,
                                          String name,
                                          int flags2) throws DataSetException
  {
    int deleted = 0;
    short type = 0;
    // Locks the name both as a table and as a file, because the type is not yet known.
    lockStream(connection, name, true, 0);
    lockStream(connection, name, false, 0);
    setRowValuesShort(3, 1, 0, name,
                      0);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      DataStoreException.throwCantCreateOpen(name);
    }

    if (name != null) {
      ensureScratch();
      long oldTime = 0;
      setRowValuesShort(1, 4, 0, name, 0);
      r = findRow(false);
      while (true) {
        cursor.readRow(cursor.variants);
        lockStream(connection, name, isTableStream(cursor.variants), ((Variant)cursor.variants[4]).getInt());
        if ((r & 0x300) == 768) {
          if (((Variant)rowVariants[4]).getInt() != flags2 ||
              !MatrixData.identifierEquals(
                  ((Variant)rowVariants[2]).getString(), name)) {
            // A non-matching entry advances the cursor and retests it. The outer loop otherwise
            // runs once and ends at the break below.
            r = rowBuffer.readNextRecord(cursor);
            continue;
          }
          type = ((Variant)rowVariants[3]).getShort();
          oldTime = ((Variant)rowVariants[1]).getLong();
          markDeleted(type);
          ++deleted;
        }
        // a table also marks its dependent streams that follow its key
        if (deleted > 0 && type == -32768) {
          boolean restart = true;
          // Dependents were stamped one above the table's time. For example, deleteAllStreams with
          // timestamp 1000 stores -1000 for the table and -999 for its dependents, so oldTime
          // -1000 gives nextTime -999.
          long nextTime = oldTime + 1;
          while (true) {
            int next;
            if (restart) {
              setRowValuesShort(1, 4, 0, name, 0);
              next = findRow(false);
              restart = false;
            }
            else {
              next = rowBuffer.readNextRecord(cursor);
            }
            cursor.readRow(cursor.variants);
            if ((next & 0x300) != 768) {
              break;
            }
            if (MatrixData.identifierEquals(((Variant)rowVariants[2]).getString(), name) &&
                ((Variant)rowVariants[1]).getLong() == nextTime &&
                matchesType(((Variant)rowVariants[3]).getShort(), type)) {
              markDeleted(type);
              ++deleted;
              // Each converted entry leaves state 4, so restarting the search from the key finds
              // the next dependent or ends the loop.
              restart = true;
            }
          }
        }
        break;
      }
    }
    if (deleted > 0) {
      releaseConnection(connection);
      flushIfMainFinal();
      return true;
    }
    return false;
  }

  /**
   * Routes this cursor, its reader and the reader's rowStore to one listener, opening the reader
   * if needed. Later finds and writes are then logged under that listener.
   */
  final void setTransaction(IndexListener idep) throws DataSetException
  {
    txLog = idep;
    ( (DataViewBase)cursor.reader).transaction = idep;
    cursor.reader.ensureOpen();
    ( (DataViewBase)cursor.reader).rowStore.txLog = idep;
  }

  /**
   * Does nothing unless the connection has a transaction. When it does, the method locks the name
   * (1 for a table, 8 for a file) and switches this cursor to that transaction.
   */
  private final void lockStream(DataStoreConnection contexts, String name, boolean locks, int wait)
      throws DataSetException {
    if (contexts != null && contexts.txContext != null) {
      contexts.lockStream(name, null, locks ? 1 : 8, 2055, wait);
      setTransaction(contexts.txContext);
    }
  }

  /**
   * Change notification is sent only when this catalog's store is the data store's main store
   * file.
   */
  private final void flushIfMainFinal() throws DataSetException
  {
    if (store.dataStore.storeFile == store) {
      store.notifyDataChanged();
    }
  }

  private final void positionCursor(long key, RowVariant[] rowValues, int rowId) throws DataSetException
  {
    positioning = true;
    cursor.setRowVariants(key, rowValues, rowId);
    positioning = false;
  }

  /**
   * Without propagation and with a private connection, the work is only counted and handed to the
   * thread, and the method returns false. Otherwise it handles up to 8 state-streamType entries
   * per call. It stops early when a lock is refused, when an entry is blocked, or when none
   * remain.
   */
  private final boolean deleteNext(int streamType, boolean propagation) throws DataSetException {
    int deletions = 0;
    boolean blocked = false;
    // without propagation the work is queued for the background thread
    if (connection != null && !propagation) {
      ++pendingDeletes;
      if (!threadRunning) {
        threadRunning = true;
        new Thread(this, "Deleter").start();
      }
      return false;
    }
    while (deletions < 8 && !blocked && hasMore) {
      setRowValuesShort(1, streamType, 0, "", 0);
      int r = findRow(false);
      if ((r & 0x300) == 768) {
        StreamEntry se = null;
        cursor.readRow(cursor.variants);
        // A lock that cannot be acquired ends the pass and clears hasMore, so tryDeleteNext will
        // not retry until hasMore is set again.
        if (txLog != null && connection != null) {
          String name = ((Variant)rowVariants[2]).getString();
          se = new StreamEntry(name, isTableStream(rowVariants) ? 1 : 8);
          se.size = ((Variant)rowVariants[4]).getInt();
          se.dirty = true;
          if (connection.dataStore.lockManager.acquire(connection, se, 2055) == null) {
            hasMore = false;
            break;
          }
        }
        int type = ((Variant)rowVariants[3]).getShort();
        // Counted before the entry is tried, so a blocked entry still makes the result true.
        ++deletions;
        StreamProperties sd = readProperties();
        RowCursor stream;
        if (type == 8192) {
          StreamProperties sd2 = BlobStreamWriter.createProperties(this.store, 0, ((Variant)rowVariants[2]).getString(), sd.rootBlock,
                                                       sd.rootBlock, sd.sequence, sd.byteLength);
          DataViewBase writer = new BlobStreamWriter(sd2, txLog);
          writer.ensureOpen();
          stream = writer.rowStore;
        }
        else {
          store.loadProperties(sd, type, this.txLog);
          stream = new RowCursor(sd, this.txLog);
        }
        try {
          if (pendingPosition == 0) {
            pendingPosition = stream.currentRow;
            // With a limit set, the stream's current block is loaded and the long at byte 1 is
            // compared with the limit. A value at or beyond the limit stops deletion and leaves
            // pendingPosition at 0.
            if (limit != 0) {
              stream.rowBuffer.loadBlock(stream.currentRow);
              if (Packer.readLong(stream.rowBuffer.data, 1) >= limit) {
                hasMore = false;
                pendingPosition = 0;
              }
            }
          }
          if (pendingPosition != 0) {
            if (spareRow == null) {
              spareRow = createRowBuffer();
            }
            copyRow(rowVariants, spareRow);
            // The entry is freed only when the stream has no changes, the catalog is not readable
            // and no positioning is under way. If any of these fails, blocked ends the loop and
            // pendingPosition is kept.
            if (!stream.hasChanges() && !isReadable() && !positioning) {
              // Positions on the copied entry, applies insertRow there as commitRow does for an
              // old row, then removes the stream's row.
              positionCursor(((Variant)spareRow[4]).getInt(), spareRow, 5);
              releaseConnection(connection);
              insertRow();
              releaseConnection(connection);
              stream.removeRow();
              pendingPosition = 0;
              if (se != null) {
                connection.dataStore.lockManager.release(connection, se.name, se.type, se.size);
              }
            }
            else {
              blocked = true;
            }
          }
        }
        finally {
          // Always drops every lock held by the private connection and closes the stream, even
          // when freeing failed.
          if (connection != null) {
            connection.dataStore.lockManager.releaseFor(connection);
          }
          stream.closeRow();
        }
      }
      else {
        hasMore = false;
      }
    }
    return deletions > 0;
  }

  /**
   * Works only when entries may remain and the catalog is idle. With a listener, it opens the
   * private connection on first use and switches to that connection's transaction instead of idep.
   * It then handles state-4 entries.
   */
  final synchronized boolean tryDeleteNext(IndexListener idep, boolean propagation)
      throws DataSetException {
    if (hasMore && !isReadable() && !positioning) {
      hasMore = true;
      if (idep != null) {
        if (connection == null) {
          openConnection();
        }
        setTransaction(connection.txContext);
      }
      if (deleteNext(4, propagation)) {
        return true;
      }
    }
    return false;
  }

  final synchronized void closeConnection() throws DataSetException
  {
    if (connection != null) {
      connection.close();
    }
    connection = null;
  }

  /**
   * Opens the private connection once, on the same file as the store's data store, with a lock
   * wait of 1000 ms and connection mode 2.
   */
  final synchronized void openConnection() throws DataSetException
  {
    if (connection == null) {
      connection = new DataStoreConnection();
      connection.setUserName("sys.FreeStreams");
      connection.setFileName( ( (DataStoreConnection)store.dataStore).getFileName());
      connection.setLockWaitTime(1000L);
      connection.connectionMode = 2;
      connection.open();
    }
  }

  /**
   * Relies on cursor.variants being rowVariants, as set by bindCursorRow. Type 8192 takes
   * column 8 as a byte length. Other types convert columns 8 and 9 from bytes to whole blocks:
   * 40960 bytes at a block length of 4096 give 10.
   */
  private final StreamProperties readProperties() throws DataSetException {
    StreamProperties sd = new StreamProperties();
    cursor.readRow(cursor.variants);
    sd.name = ((Variant)rowVariants[2]).getString();
    sd.type = ((Variant)rowVariants[3]).getShort();
    if (sd.type == 8192) {
      sd.byteLength = (int)((Variant)rowVariants[8]).getLong();
    }
    else {
      sd.lengthBlocks = (int)((((Variant)rowVariants[8]).getLong() / store.getBlockLength()));
      sd.auxBlocks = (int)((((Variant)rowVariants[9]).getLong() / store.getBlockLength()));
    }
    // Column 4 is the id passed as the value argument of setRowValues, and here it serves as the
    // root block.
    sd.rootBlock = ((Variant)rowVariants[4]).getInt();
    sd.text = ((Variant)rowVariants[5]).getString();
    return sd;
  }

  /**
   * Advances to the next record and reads it. The result is null when the returned code does not
   * have 768 in its 0x300 bits.
   */
  synchronized StreamProperties readNextProperties() throws DataSetException
  {
    int rowIndex = rowBuffer.readNextRecord(cursor);
    if ((rowIndex & 0x300) == 768) {
      return readProperties();
    }
    return null;
  }

  /**
   * Builds a full five-column key from the named columns of sourceRow and requires an exact 513
   * result.
   */
  final synchronized StreamProperties readRowProperties(IndexListener idep, ReadRow sourceRow)
      throws DataSetException
  {
    setTransaction(idep);
    fillRow(5, sourceRow);
    int r = findRow(false);
    if (r == 513) {
      return readProperties();
    }
    return null;
  }

  private final void fillRow(int rowKey, ReadRow sourceRow) throws DataSetException
  {
    setRowValues(rowKey,
                 sourceRow.getShort("State"),
                 sourceRow.getLong("DelTime"),
                 sourceRow.getString("StoreName"),
                 sourceRow.getShort("Type"),
                 sourceRow.getInt("Id"), null);
  }

  /**
   * Full-key lookups compare the findRow result with 513 exactly. Partial keys, such as this
   * state, name and type key, compare the 0x300 bits with 768.
   */
  synchronized StreamProperties findStreamByType(IndexListener idep, String streamName, int type)
      throws DataSetException
  {
    setTransaction(idep);
    setRowValuesShort(4, 1, 0, streamName, type);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      return readProperties();
    }
    return null;
  }

  /**
   * Looks up a live state-1 entry by name only, so the first entry of that name is returned,
   * whatever its type.
   */
  synchronized StreamProperties findStreamByName(IndexListener idep, String streamName)
      throws DataSetException
  {
    setTransaction(idep);
    setRowValuesShort(3, 1, 0, streamName,
                      0);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      return readProperties();
    }
    return null;
  }

  /**
   * Only searches. It returns true when a state-1 entry with this name, type and id exists, and
   * nothing is added.
   */
  final synchronized boolean addStream(String streamName, int streamType, int streamId) throws DataSetException
  {
    setRowValues(5, 1, 0, streamName,
        streamType, streamId, "");
    int r = findRow(false);
    if (r == 513) {
      return true;
    }
    return false;
  }

  /**
   * True when any state-1 entry of this name and type exists.
   */
  final synchronized boolean hasStream(String streamName, int streamType) throws DataSetException
  {
    setRowValuesShort(4, 1, 0, streamName, streamType);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      return true;
    }
    return false;
  }

  synchronized StreamProperties findStreamByKey(IndexListener idep, String streamName, int type, int pk)
      throws DataSetException
  {
    setTransaction(idep);
    setRowValues(5, 1, 0, streamName, type, pk, null);
    int r = findRow(false);
    if (r == 513) {
      return readProperties();
    }
    return null;
  }

  /**
   * Releases nothing. It only flushes the connection's transaction log when that log is full.
   */
  private final void releaseConnection(DataStoreConnection contexts) throws DataSetException
  {
    if (contexts != null && contexts.txContext != null) {
      contexts.txContext.txLog.flushIfFull();
    }
  }

  /**
   * Replaces the text column of the live entry for existingBlob and existingType with newBlob.
   * Nothing happens when that entry is absent.
   */
  synchronized void appendStream(DataStoreConnection contexts, String existingBlob, int existingType, String newBlob)
      throws DataSetException
  {
    ensureScratch();
    setRowValuesShort(4, 1, 0, existingBlob, existingType);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      cursor.readRow(cursor.variants);
      lockStream(contexts, existingBlob, isTableStream(rowVariants), 0);
      copyRow(rowVariants, scratchRow);
      ((Variant)scratchRow[5]).setString(newBlob);
      commitRow(rowVariants, scratchRow);
      releaseConnection(contexts);
      flushIfMainFinal();
    }
  }

  /**
   * Marks an entry for later freeing. It locks the entry, copies it to scratch, stores state 4
   * with -value, commits, and sets hasMore so the deleter searches again.
   */
  private void copyRowWithName(DataStoreConnection contexts, RowVariant[] values, long value)
      throws DataSetException {
    lockStream(contexts, ((Variant)values[2]).getString(),
              isTableStream(values), ((Variant)values[4]).getInt());
    ensureScratch();
    copyRow(values, scratchRow);
    // state 4 with the negated time marks the entry for deferred deletion
    ((Variant)scratchRow[1]).setLong( -value);
    ((Variant)scratchRow[0]).setShort((short) 4);
    commitRow(values, scratchRow);
    hasMore = true;
  }

  /**
   * Returns the clock when it is at least 2 ms past lastTime, otherwise lastTime + 2. For example,
   * from 1000 a clock of 1001 gives 1002. Results are therefore always at least 2 apart, and
   * deleteAllStreams's ts - 1 never equals an earlier timestamp.
   */
  private final long nextTimestamp() {
    long ms = Variant.currentUTCTimeMillis();
    if (ms - 1 > lastTime) {
      lastTime = ms;
    }
    else {
      lastTime += 2;
    }
    return lastTime;
  }

  /**
   * Marks the exact (name, type, id) entry for deletion with a new timestamp. The result is false
   * when no such entry exists.
   */
  final synchronized boolean removeStream(DataStoreConnection contexts, String streamName, int type, int flags)
      throws DataSetException
  {
    prepareTransaction(contexts, streamName, type, flags);
    setRowValues(5, 1, 0, streamName, type,
                 flags, null);
    if (findRow(false) == 513) {
      cursor.readRow(cursor.variants);
      copyRowWithName(contexts, rowVariants, nextTimestamp());
      flushIfMainFinal();
      releaseConnection(contexts);
      return true;
    }
    return false;
  }

  /**
   * Marks the first live entry of this name and type, if any. The return value tells loops whether
   * one was found.
   */
  private boolean updateRow(DataStoreConnection contexts, String streamName, int type, long value)
      throws DataSetException
  {
    setRowValuesShort(4, 1, 0, streamName, type);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      cursor.readRow(cursor.variants);
      copyRowWithName(contexts, rowVariants, value);
      return true;
    }
    return false;
  }

  /**
   * Tries the name first as a file (8192), then as a table (-32768). A table's dependents are
   * stamped with timestamp - 1, which deleteStream relies on. Types -16377 and -16379 can occur
   * several times, so they are marked until none remain, and the other dependent types are marked
   * once each.
   */
  synchronized void deleteAllStreams(DataStoreConnection contexts,
                                     String streamHint)
      throws DataSetException
  {
    long newName = nextTimestamp();
    prepareTransaction(contexts, streamHint, 8192, 0);
    boolean ok = updateRow(contexts, streamHint, 8192, newName);
    if (!ok) {
      prepareTransaction(contexts, streamHint, -32768, 0);
      ok = updateRow(contexts, streamHint, -32768, newName);
      if (ok) {
        long value = newName - 1;
        updateRow(contexts, streamHint, -16382, value);
        updateRow(contexts, streamHint, -16380, value);
        updateRow(contexts, streamHint, -16381, value);
        while (updateRow(contexts, streamHint, -16377, value)) {}
        while (updateRow(contexts, streamHint, -16379, value)) {}
        updateRow(contexts, streamHint, -16378, value);
      }
    }
    if (ok) {
      flushIfMainFinal();
    }
    releaseConnection(contexts);
  }

  /**
   * Marks the entry keyed by the new rows' open mode and currentRow for deletion.
   */
  final synchronized void replaceStream(DataStoreConnection contexts, String streamName, RowCursor newRows)
      throws DataSetException
  {
    setRowValues(5, 1, 0, streamName,
        newRows.openMode, newRows.currentRow, "");
    prepareTransaction(contexts, streamName, -32768, newRows.currentRow);
    int r = findRow(false);
    if (r == 513) {
      cursor.readRow(cursor.variants);
      lockStream(contexts, streamName, isTableStream(rowVariants), newRows.currentRow);
      copyRowWithName(contexts, rowVariants, nextTimestamp());
      releaseConnection(contexts);
    }
  }

  /**
   * Does nothing without a lock manager. A type of 8192 takes a file lock (mode 8). Any other type
   * takes a table lock (mode 1) and sets committed on the connection.
   */
  private final void prepareTransaction(DataStoreConnection contexts,
                                        String streamName, int type, int key) throws DataSetException
  {
    if (contexts == null || contexts.dataStore.lockManager == null) {
      return;
    }
    StreamEntry transientStream = new StreamEntry(streamName, type == 8192 ? 8 : 1);
    if (type != 8192) {
      contexts.committed = true;
    }
    contexts.dataStore.lockManager.acquire(contexts, transientStream, 8448).markDeferred(transientStream);
  }

  /**
   * Every type other than 8192 counts as a table for lock modes.
   */
  private final boolean isTableStream(RowVariant[] rowValues)
  {
    return ((Variant)rowValues[3]).getShort() != 8192;
  }

  /**
   * Replaces a catalog row. The cursor is positioned on the old values and insertRow is called,
   * then it is positioned on the new values and the row is added. The id always comes from
   * rowVariants, which equals cursor.variants after bindCursorRow.
   */
  private void commitRow(RowVariant[] fromValues, RowVariant[] toValues)
      throws DataSetException {
    long oldRowKey = ( (Variant)rowVariants[4]).getInt();
    positionCursor(oldRowKey, fromValues, 5);
    reportProgress(System.out, 15, 1);
    insertRow();
    positionCursor(oldRowKey, toValues, toValues.length);
    beginRowAdd(cursor, false);
    if (txLog != null) {
      txLog.txLog.flushIfFull();
    }
  }

  /**
   * Needs scratchRow to exist, so callers run ensureScratch first. Locks are taken only when
   * rename is set. The method returns the entry's stored type so that callers can detect a table.
   */
  private final short updateStreamName(DataStoreConnection contexts, String streamName, String newName, boolean rename) throws DataSetException
  {
    cursor.readRow(cursor.variants);
    short storedType = (short) ( ((Variant)cursor.variants[3]).getShort());
    if (rename) {
      boolean table = storedType != 8192;
      lockStream(contexts, streamName, table, 0);
      lockStream(contexts, newName, table, 0);
    }
    copyRow(cursor.variants, scratchRow);
    ((Variant)scratchRow[2]).setString(newName);
    commitRow(cursor.variants, scratchRow);
    return storedType;
  }

  final synchronized boolean renameStream(DataStoreConnection contexts, String originalPath, int type, int keyValue,
                          String newName) throws DataSetException {
    if (originalPath == null) {
      return false;
    }
    ensureScratch();
    setRowValues(5, 1, 0, originalPath, type,
                 keyValue, null);
    int r = findRow(false);
    // Tests the 0x201 bits of the find result against 513.
    if ((r & 0x201) == 513) {
      updateStreamName(contexts, originalPath, newName, true);
      flushIfMainFinal();
      releaseConnection(contexts);
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Returns 0 when the path is null or no live entry of that name exists. Otherwise it returns the
   * renamed entry's type.
   */
  private final short tryRenameStream(DataStoreConnection contexts, String originalPath, String newName, boolean rename) throws DataSetException {
    if (originalPath == null) {
      return 0;
    }
    ensureScratch();
    setRowValuesShort(3, 1, 0, originalPath, 0);
    int r = findRow(false);
    if ((r & 0x300) == 768) {
      return updateStreamName(contexts, originalPath, newName, rename);
    }
    else {
      return 0;
    }
  }

  final synchronized void renameEntry(DataStoreConnection contexts, String originalPath, String newName)
      throws DataSetException
  {
    // Names equal under identifierEquals are left untouched. For a table, the remaining live
    // entries with the old name are renamed without new locks until none are left.
    if (!MatrixData.identifierEquals(originalPath, newName)) {
      short type = tryRenameStream(contexts, originalPath, newName, true);
      if (type == -32768) {
        while (tryRenameStream(contexts, originalPath, newName, false) != 0) {}
      }
      if (type != 0) {
        flushIfMainFinal();
      }
    }
    releaseConnection(contexts);
  }

  /**
   * Expects the caller to have keyed rowVariants. On an exact match, it sets column 7 to
   * timestamp, column 8 to length and, only when copied is set, column 9 to offset. The 24 bytes
   * at the row offset are logged once before and once after these updates.
   */
  private final boolean syncRowValues(IndexListener idep, long length, long offset, long timestamp, boolean copied)
      throws DataSetException
  {
    setTransaction(idep);
    flushBuffers();
    boolean modified = false;
    if (findRow(false) == 513) {
      ensureIdle();
      markModified();
      CachedRowCursor pac = cursor;
      pac.getRowOffsets();
      KeyElement dc = pac.getColumnForUpdate(7);
      int offset2 = ((RowBuffer)pac.buffer).offset;
      if (idep != null) {
        idep.txLog.logUpdateKey(pac.rowBytes, 0, pac.rowPos, rowBuffer.block,
                  offset2, dc.columnIndex, RECORD_SIZE);
        idep.txLog.appendBytes(rowBuffer.data, offset2, RECORD_SIZE);
      }
      Variant sync = rowVariants[7];
      sync.setLong(timestamp);
      pac.setField(dc, sync);
      dc = pac.getColumnForUpdate(8);
      sync = rowVariants[8];
      sync.setLong(length);
      pac.setField(dc, sync);
      if (copied) {
        dc = pac.getColumnForUpdate(9);
        sync = rowVariants[9];
        sync.setLong(offset);
        pac.setField(dc, sync);
      }
      if (idep != null) {
        idep.txLog.appendBytes(rowBuffer.data, offset2, RECORD_SIZE);
        idep.txLog.flushIfFull();
      }
      modified = true;
    }
    clearChanged();
    return modified;
  }

  /**
   * Unlabeled rows are skipped. File rows store their byte length with no offset. Other rows store
   * sourceOrdinal times the block length, so 10 blocks of 4096 give 40960, plus the reader
   * position times the block length when a reader exists.
   */
  final synchronized boolean syncStreamTimes(IndexListener idep, RowCursor rows)
                              throws DataSetException {
    if (rows.label == null) {
      return false;
    }
    long value = Variant.currentUTCTimeMillis();
    setRowValues(5, 1, 0,
                      rows.label, rows.openMode, rows.currentRow, "");
    long sc;
    long position;
    boolean b;
    if (rows.openMode == 8192) {
      b = false;
      position = 0;
      sc = rows.byteLength;
    }
    else {
      DataViewBase fb = ((DataViewBase)rows.cursor.reader);
      if (fb == null) {
        b = false;
        position = 0;
      }
      else {
        b = true;
        position = fb.getPosition();
        position *= store.getBlockLength();
      }
      sc = ((BaseKey)rows).sourceOrdinal;
      sc *= store.getBlockLength();
    }
    return syncRowValues(idep, sc, position, value, b);
  }

  /**
   * Sets the writer's blobLength from column 8 of the exact entry. The length is left unchanged
   * when the row is unlabeled or the entry is not found.
   */
  final synchronized void readStreamSize(IndexListener idep, BlobStreamWriter writer) throws DataSetException {
    setTransaction(idep);
    RowCursor rows = writer.rowStore;
    if (rows.label != null) {
        setRowValues(5, 1, 0, writer.rowStore.label, rows.openMode,
                        rows.currentRow, "");
      int r = findRow(false);
      if (r == 513) {
        cursor.getRowOffsets();
        cursor.readValue( 8, rowVariants[8]);
        writer.blobLength = (int)((Variant)rowVariants[8]).getLong();
      }
    }
  }

    /**
     * Reverses syncStreamTimes: column 8 divided by the block length becomes sourceOrdinal, for
     * example 40960 / 4096 = 10. Column 9 is read and applied as the reader position only when a
     * reader exists.
     */
    final synchronized void readStreamTimes(IndexListener idep, RowCursor rows)
                              throws DataSetException {
      setTransaction(idep);
    if (rows.label == null) {
      return;
    }
    setRowValues(5, 1, 0,
                      rows.label, rows.openMode, rows.currentRow, "");
      int r = findRow(false);
      if (r == 513) {
        cursor.getRowOffsets();
        cursor.readValue( 8, rowVariants[8]);
        ((BaseKey)rows).sourceOrdinal = (int) ( ( ( (Variant)rowVariants[8]).getLong() / store.getBlockLength()));
        if (rows.cursor.reader != null) {
        cursor.readValue( 9, rowVariants[9]);
        rows.cursor.reader.setPosition( (int) ( ( ( (Variant)rowVariants[9]).getLong() / store.getBlockLength())));
        }
      }
  }

  private final void ensureScratch()
  {
    if (scratchRow == null) {
      scratchRow = createRowBuffer();
    }
  }

  /**
   * Copies from.length entries, so to must be at least as long as from. Both buffers come from
   * createRowBuffer with 10 entries.
   */
  private final void copyRow(RowVariant[] from, RowVariant[] to)
  {
    for (int pi = 0; pi < from.length; ++pi) {
      ((Variant)to[pi]).setVariant(from[pi]);
    }
  }

  final void reportProgress(java.io.PrintStream stream, int estimatedCount,
                            int actualCount) throws DataSetException
  {
  }

  final void onIdle() throws DataSetException
  {
  }

  /**
   * Adds a new state-1 entry with time 0, using every column count of rowVariants as the key
   * width.
   */
  synchronized void addStreamEntry(DataStoreConnection contexts, String name, int streamType, String text, int streamId)
      throws DataSetException
  {
    lockStream(contexts, name, streamType != 8192, 0);
    setRowValues(rowVariants.length, 1, 0, name,
        streamType, streamId, text);
    beginRowAdd(cursor, false);
    releaseConnection(contexts);
    flushIfMainFinal();
  }

  /**
   * Fills columns 0 through 5 and positions the cursor, with value as the key and tag taken from
   * the callers' key width (5 for a full key, down to 1).
   */
  private void setRowValues(int tag, int k, long timestamp, String name, int type, int value, String transport) throws DataSetException
  {
    ((Variant)rowVariants[0]).setShort( (short)k);
    ((Variant)rowVariants[1]).setLong(timestamp);
    ((Variant)rowVariants[2]).setString(name);
    ((Variant)rowVariants[3]).setShort( (short)type);
    ((Variant)rowVariants[4]).setInt(value);
    ((Variant)rowVariants[5]).setString(transport);
    positionCursor(value, rowVariants, tag);
  }

  /**
   * Leaves the id at 0 and the text empty, for lookups that key on fewer columns.
   */
  private void setRowValuesShort(int tag, int k, long timestamp, String name, int type)
      throws DataSetException {
    setRowValues(tag, k, timestamp, name, type, 0, "");
  }

  final synchronized int nextSequence()
  {
    return ++sequence;
  }

  /**
   * Sharing the array means that every cursor.readRow(cursor.variants) fills rowVariants. Methods
   * rely on this when they read a row and then inspect rowVariants.
   */
  private void bindCursorRow() throws DataSetException {
    cursor.variants = rowVariants;
    hasMore = true;
  }

  /**
   * Allocates a block for the catalog's index and resets a fresh index writer on it. It then
   * builds a new row buffer, opens the catalog stream over the ten column types and binds the
   * buffer.
   */
  synchronized void initialize(StoreFile destination, int pageSize, IndexListener idep)
      throws DataSetException
  {
    int streamId = destination.allocBlock( (BaseKey)destination, (IndexListener) null);
    txLog = idep;
    StreamProperties sd = IndexInfo.createStreamProperties(destination, 16, null, streamId, pageSize, 0, 0);
    IndexInfo writer = new IndexInfo(sd, idep, true);
    writer.reset();
    rowVariants = createRowBuffer();
    StreamProperties newProperties = new StreamProperties(destination, null, 0, 16,
                                               pageSize, 5, createColumnTypes(destination), 4, pageSize, 0, writer, 0L, 0);
    openStream(newProperties, idep);
    bindCursorRow();
  }

  /**
   * Unlike initialize, uses the fixed block 3 for the index rather than allocating one, and does
   * not reset the writer.
   */
  private final StreamProperties createProperties(StoreFile store, int pageSize, IndexListener idep) throws DataSetException
  {
    StreamProperties sd = IndexInfo.createStreamProperties(store, 16, null, 3, pageSize, 0, 0);
    IndexInfo writer = new IndexInfo(sd, idep, true);
    return new StreamProperties(store, null, 0, 16, pageSize, 5,
                                   createColumnTypes(store), 4, pageSize,  0, writer, 0L, 0);
  }

  /**
   * Rebuilds the row buffer and restores the catalog from fixed-block properties. It then rebinds,
   * which also sets hasMore again.
   */
  void reset(StoreFile setId, int pageSize, IndexListener idep) throws DataSetException
  {
    rowVariants = createRowBuffer();
    StreamProperties sd2 = createProperties(setId, pageSize, idep);
    restore(sd2, idep);
    bindCursorRow();
  }

  /**
   * Ten columns in the same order as createColumnTypes. Their accessors elsewhere read them as: 0
   * state (short), 1 time (long), 2 name, 3 type (short), 4 id (int), 5 text, 6 int, and 7 to 9
   * longs.
   */
  private final RowVariant[] createRowBuffer()
  {
    RowVariant[] columns = new RowVariant[10];
    columns[0] = new RowVariant(3);
    columns[1] = new RowVariant(5);
    columns[2] = new RowVariant(16);
    columns[3] = new RowVariant(3);
    columns[4] = new RowVariant(4);
    columns[5] = new RowVariant(16);
    columns[6] = new RowVariant(4);
    columns[7] = new RowVariant(5);
    columns[8] = new RowVariant(5);
    columns[9] = new RowVariant(5);
    return columns;
  }

  private KeyElement[] createColumnTypes(StoreFile table) throws DataSetException {
    java.util.Locale inputLocale =
        table.getLocale();
    KeyElement[] columnTypes = new KeyElement[10];
    columnTypes[0] = new ShortType();
    columnTypes[1] = new LongCodec();
    columnTypes[2] = new CollatedStringCodec(192, 6, null,
                                        table.dataStore.version);
    columnTypes[3] = new ShortType();
    columnTypes[4] = new AsciiIntType();
    int v = table.getPageSize();
    // The text width is 256 for a page size above 4 and 64 times the page size otherwise. For
    // example, a page size of 2 gives 128.
    columnTypes[5] = new LocalizedStringCodec(v > 4 ? 256 : (v * 64), inputLocale);
    columnTypes[6] = new AsciiIntType();
    columnTypes[7] = new LongType();
    columnTypes[8] = new LongType();
    columnTypes[9] = new LongType();
    return columnTypes;
  }
}
