/*
 * Writes, reads, replays and reverts the records of a transaction log, each record being five
 * header columns followed by a body of opcode entries. The log methods append entries to rowBytes
 * between startRecord and finishRecord and queue every page they name on dirtyList; flushIfFull
 * and flushDirty then seal the record and write those pages out. goToLsn, next and prior load
 * records, and redoRecord and undoRecord walk a loaded body entry by entry. recover redoes a log
 * range and then undoes the transactions it saw with no COMMIT entry. rewind undoes one
 * transaction back to txLsn. findVersion builds a private page copy for a reader by redoing or
 * undoing records on it, and currentBlock switches every entry walk between that version mode and
 * normal mode, where pages come from scratchTx and each undo is logged as a compensating entry.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.Locale;

/**
 * A Cursor whose rows are log records with the columns Length, ConId, Sequence, TimeStamp,
 * PriorLSN and Body; the Body column holds the opcode entries.
 */
class LogCursor extends Cursor {
  /**
   * Column definitions shared by every LogCursor built with the same maximum body length;
   * sharedColumns replaces the array when a different length is asked for.
   */
  static private Column[] columnCache;

  /**
   * Prints the header of the loaded record, then each body entry with its name and length and, for
   * entries on a page, the page number and the offset or value. Entries are walked by adding
   * opLength to the offset until one ends exactly at rowEnd, as the BACKLENGTH trailer written by
   * finishRecord does.
   */
  private void dumpRecord(PrintStream ps) throws DataSetException {
    ps.print("LSN:  0x" + Long.toHexString(currentLsn));
    ps.print(" Length:  " + readVariant(0).getInt());
    ps.print(" Connection id:  " + readVariant(1).getInt());
    ps.print(" Transaction id:  " + readVariant(2).getInt());
    Variant v;
    // Only a record written right after logHeader carries a timestamp, because startRecord clears
    // column 3 again, so later records print none here.
    if (!(v = readVariant(3)).isNull()) {
      ps.print(" Timestamp:  " + new Timestamp(v.getLong() + Variant.getTimeZoneOffset()));
    }
    ps.println(" Prior record:  0x" + Long.toHexString(readVariant(4).getLong()));

    // The body column starts with three prefix bytes filled by finishRecord, so the first entry
    // begins three bytes past the column start.
    int offset = elements[5].columnIndex + 3;
    int length;
    do {
      length = opLength(logBuf, offset);
      ps.print(new StringBuffer(" ").append(opName(logBuf, offset)).append(" length:  ").append(length));
      // opBlock gives the page number for entries tied to a page and -1 for the rest, which
      // selects one of the two switches below.
      int t = opBlock(logBuf, offset);
      if (t != -1) {
        ps.print(" block:  " + t);
        switch(logBuf[offset]) {
          case 1:  ps.println(); break;
          case 2:  ps.println(" off:  " + opOffset(offset)); break;
          case 3:  ps.println(); break;
          case 4:  ps.println(" off:  " + opOffset(offset)); break;
          // Offsets follow the layouts of the log methods: opcode, 4-byte page, 2-byte offset,
          // then values; for UPDATE entries the second value is the one redo writes.
          case 7:  ps.print(" off:  " + Packer.unpackShort(logBuf, offset+1+4));
              ps.println(" count:  " + Packer.unpackInt(logBuf, offset+1+4+2));
              break;
          case 8:  ps.print(" off:  " + Packer.unpackShort(logBuf, offset+1+4));
              ps.println(" new byte:  0x"+Integer.toHexString(logBuf[offset+1+4+2+1]&0xff));
              break;
          case 9:  ps.print(" off:  " + Packer.unpackShort(logBuf, offset+1+4));
              ps.println(" new short:  0x"+Integer.toHexString(Packer.unpackShort(logBuf, offset+1+4+2+2)));
              break;
          case 10: ps.print("  off:  " + Packer.unpackShort(logBuf, offset+1+4));
              ps.println(" new int:  0x"+Integer.toHexString(Packer.unpackInt(logBuf, offset+1+4+2+4)));
              break;
          case 11: ps.print(" off:  " + Packer.unpackShort(logBuf, offset+1+4));
              ps.println(" new long:  0x"+Long.toHexString(Packer.unpackLong(logBuf, offset+1+4+2+8)));
              break;
          case 13:
          case 14:
          case 15:
          case 16:
          case 22:
              ps.println(); break;
          // FIXED_UPDATEKEY entries are hex-dumped whole because their key and both images vary in
          // length.
          case 19: Dumper.dump(ps, null, logBuf, offset, length); break;
          default:
              break;
        }
      } else {
        switch(logBuf[offset] & 0xff) {
          case 5:
          case 6:
              ps.println("block:  "+Packer.unpackInt(logBuf, offset+1)); break;
          case 12:
          case 17:
          case 18:
          case 23:
          case 24:
              ps.println(); break;
          // NAME entries carry the connection tag written by logHeader, so they are dumped as
          // bytes.
          case 20: ps.println(); Dumper.dump(ps, null, logBuf, offset, length); break;
          // A BACKLINK entry holds a page number and the 8-byte stamp that page had when
          // flushDirty wrote it.
          case 21: ps.println(new StringBuffer("block:  ").append(Packer.unpackInt(logBuf, offset+1)).append(" lsn:  ").append(Long.toHexString(Packer.unpackLong(logBuf, offset+1+4)))); break;
          default:
              break;
        }
      }
      if (offset+length == rowEnd) break;
      offset += length;
    } while(true);
  }

  /**
   * Prints the records from the one whose following position reaches startLsn through the last one
   * before the end read at the start. While it runs, stopLsn holds startLsn for callers of
   * getStopLsn; the finally block puts stopLsn back to Long.MAX_VALUE and restores lsn, though not
   * currentLsn or the loaded record.
   */
  final void dumpFrom(PrintStream ps, long startLsn) throws DataSetException {
    long oldLsn = lsn;
    try {
      long endLsn;
      synchronized (logStore) {
        stopLsn = startLsn;
      }
      // endLsn is read once, so records appended after this call are not printed.
      endLsn = logStore.lastLsn();
      // find the block from which to start reading
      goToLsn(logStore.lsnAt(startLsn));
      // next loads the record at the block start and leaves lsn at the value step returns; the
      // loop keeps stepping until that value reaches startLsn or endLsn, and the record loaded
      // then is dumped first.
      next();
      do {
        if (lsn >= startLsn || lsn >= endLsn) break;
        next();
      } while (true);
      dumpRecord(ps);
      // Each pass loads and prints one more record; the loop ends once the position step returns
      // reaches endLsn.
      while (lsn < endLsn) {
        next();
        dumpRecord(ps);
      }
    } finally {
      lsn=oldLsn;
      synchronized (logStore) {
        stopLsn = Long.MAX_VALUE;
      }
    }
  }

  /**
   * Long.MAX_VALUE except while dumpFrom runs; it is written and read under the logStore lock.
   */
  private long stopLsn = Long.MAX_VALUE;

  final long getStopLsn() {
    synchronized (logStore) {
      return stopLsn;
    }
  }

  LogCursor stack;
  /**
   * Position of the loaded record: next sets it to the position it stepped from, prior and
   * advanceToBlock to the position they moved to.
   */
  long currentLsn;
  /**
   * Value written into the PriorLSN column of each new record by startRecord; logHeader zeroes it,
   * so a transaction's first record has prior 0, which ends both prior and rewind.
   */
  long txStartTime;
  /**
   * rewind undoes records only while they lie above this position; replayTx zeroes it to undo a
   * whole transaction, and flushDirty measures page lag against it.
   */
  long txLsn;
  Object spare;
  int transactionId;
  private int spareCount;
  /**
   * End offset of the loaded record, taken from its Length column; every entry walk stops there.
   */
  int rowEnd;
  /**
   * Where the current record's body prefix starts; finishRecord fills the three bytes reserved
   * there.
   */
  private int anchorPos;

  /**
   * rowPos right after startRecord, so a larger rowPos means the record already holds body
   * entries.
   */
  private int limitPos;

  /**
   * In normal mode getBlock takes pages through this and releaseBlock hands them back; recover and
   * rewind create it and releaseScratch drops it.
   */
  private TxLock scratchTx;
  private long lsn;
  /**
   * Head of the pages changed under this cursor, newest first, linked through prevPage; markDirty
   * pushes onto it and flushDirty drains it.
   */
  PageBuffer dirtyList;
  private boolean skipCheck;
  private boolean rowChanged;
  private boolean aborted;
  /**
   * During recovery, false makes undoRecord throw code 6023 at an ACTION_COMPLETE entry; recover
   * sets it true for its second pass.
   */
  private boolean completed;
  /**
   * Set when undo meets an ACTION_COMPLETE entry; from then on FIXED_UPDATEKEY is undone by key
   * lookup instead of by its stored page offset.
   */
  private boolean committing;
  /**
   * Transactions met during recovery that have no COMMIT entry yet; redoing a COMMIT entry removes
   * its node.
   */
  private TxNode pendingTx;
  boolean rewinding;
  private boolean replaying;
  /**
   * True only inside recover; CHECK entries reach a page, and so are redone, only then.
   */
  private boolean inRecovery;
  /**
   * Keeps flushDirty from writing another page image while writeRaw's own flush is under way.
   */
  private boolean flushing;

  private long txLimit;               // the end of the current recovery range
  long mark;
  /**
   * Earlier page stamp taken from a BACKLINK entry while undoing a version; rollForward jumps
   * straight to it.
   */
  private long skipLsn;

  /**
   * Body bytes that redo, undo and dump decode; allocated the same size as rowBytes.
   */
  byte[] logBuf;
  TxContext logStore;
  private StoreFile tableData;
  DataStoreConnection connection;
  LogCursor parentLog;
  /**
   * When non-null the cursor is building one page version: getBlock yields only this page, nothing
   * is logged or handed back, and rowChanged tells whether an entry touched it.
   */
  private PageBuffer currentBlock;
  /**
   * Encoded connection serial written into the NAME entry of every header record.
   */
  private byte[] connectionTag;
  long savedCommitId;
  int queued;
  BlockCacheEntry cursorHolder = new BlockCacheEntry();

  /**
   * Writes a header record under the entry's connection id and sequence, then undoes that
   * transaction from its saved position back to its first record, since a txLsn of 0 lets rewind
   * run until the prior link is 0, and closes with a COMMIT entry.
   */
  private final void replayTx(TxNode entry) throws DataSetException {
    // recover puts lastCommitId back in its finally block.
    connection.lastCommitId = entry.key;
    this.logHeader(entry.count, entry.key);
    txStartTime = entry.startTime;
    txLsn = 0;
    rewindAndClear(entry.startTime);
  }

  /**
   * Redoes every record from start through end, collecting the transactions that have no COMMIT
   * entry in pendingTx, each with the position of its last record. It then undoes those
   * transactions in two passes, the first stopping at ACTION_COMPLETE entries, and flushes the
   * log. Whether it ends normally or by an exception, it clears pendingTx, the scratch transaction
   * and the recovery flags, and restores lastCommitId.
   */
  final void recover(long start, long end) throws DataSetException {
    // Normal mode: entries must reach the store's pages through scratchTx, not a version copy.
    currentBlock = null;
    goToLsn(start);
    next();
    // Saved because replayTx overwrites lastCommitId for each transaction.
    int lastCommitId = connection.lastCommitId;
    replaying = false;
    txLimit = end;
    try {
      scratchTx = new TxLock();
      inRecovery = true;
      int connectionId, seq;
      // lsn is what step returned after loading the record at start; 0, or a value past end, means
      // no record to redo.
      if (lsn > 0 && lsn <= end) {
        do {
          connectionId = readVariant(1).getInt();
          seq = readVariant(2).getInt();
          TxNode entry;
          // locate the commit entry, create one if necessary
          if (pendingTx == null || (entry = pendingTx.findNode(connectionId, seq)) == null) {
            // New node keyed by connection id with the sequence in count, so the next record of
            // the same transaction finds it again.
            TxNode node = new TxNode();
            node.key = connectionId;
            node.count = seq;
            node.seqNo = 0;
            node.next = pendingTx;
            pendingTx=node;
            entry = node;
          }
          // Overwritten by each record of the transaction, so it ends holding the last one's
          // position, where the undo pass starts.
          entry.startTime = currentLsn;
          // Redo the body; a COMMIT entry in it removes this transaction from pendingTx.
          redoRecord(elements[5].columnIndex + 3);
          // Write out the pages this record changed, stamped with its position.
          flushDirty(currentLsn);
          // Checked after the redo, so the record reached at end is still applied.
          if (lsn >= end) break;
          next();
        } while(true);
      }
      replaying = false;
      releaseScratch();
      // recover the marked uncommitted transactions
      completed = false;
      // First pass: a transaction with no ACTION_COMPLETE entry is undone fully and marked done by
      // startTime 0. One that reaches such an entry stops with code 6023; its startTime drops to
      // lsn when lsn is not past it, and pending changes are closed with an ACTION_COMPLETE entry.
      for (TxNode entry = pendingTx; entry != null; entry = entry.next) {
        try {
          replayTx(entry);
          entry.startTime = 0;
        } catch (TxException e) {
          // Any other failure ends recovery; the finally block still resets the cursor's state.
          if (e.getErrorCode() != 6023) throw e;
          if (lsn <= entry.startTime) {
            entry.startTime = lsn;
          }
          commitIfNeeded();
        }
      }
      // The first pass's log output is flushed before completed is set for the second pass.
      connection.session.flushLog(connection, 4);
      completed = true;
      // Second pass: with completed true, transactions left with a nonzero startTime are undone
      // from the saved position, and ACTION_COMPLETE entries now commit instead of throwing.
      for (TxNode entry = pendingTx; entry != null; entry = entry.next) {
        if (entry.startTime == 0) continue;
        replayTx(entry);
      }
    } finally {
      // Runs on every exit, so a failed recovery does not leave the cursor in recovery mode.
      replaying = false;
      releaseScratch();
      pendingTx = null;
      completed = false;
      inRecovery = false;
      connection.lastCommitId = lastCommitId;
    }
    // flush the log
    connection.session.flushLog(connection, 4);
  }

  /**
   * Resets the scratch transaction, if any, and forgets it, so the next rewind or recover starts
   * fresh.
   */
  private final void releaseScratch() {
    if (scratchTx != null) {
      scratchTx.reset();
      scratchTx = null;
    }
  }

  /**
   * Read under the logStore lock, like stopLsn.
   */
  final long getTxLsn() {
    synchronized (logStore) {
      return txLsn;
    }
  }

  /**
   * Returns a private copy of page pageNo for the view given by storeBlocks.changeTime, accessTime
   * and the open-transaction list txHelper, which computeRange sets. It picks a cached version of
   * the page for the same index, copies it into a new buffer or reads it from the store, and then
   * brings the copy to the view by redoing older log records through rollBackward or undoing newer
   * or uncommitted ones through rollForward. The stale field is set when an outdated page marked
   * with flag 4 was usable.
   */
  final PageBuffer findVersion(int pageNo, StoreFile storeBlocks, BaseKey pageOwnerStore) throws DataSetException {
    BufferCache indexer = storeBlocks.pageFactory;
    StoreFile active = ((CursorBase)storeBlocks).index;
    PageBuffer newBuffer = null, buffer = null;

    long lastLsn = 0, currentLsn = 0, bestOffset = 0;
    boolean blocksRequired = false;
    CursorBase origin = null;
    // Reset for each call; set below when a page in an older high word qualifies only through flag
    // 4.
    stale = false;
    boolean replaceBuffer = false;
    // The bucket walk and the copy run holding the cache lock.
    synchronized (indexer) {
      for (PageBuffer page = indexer.bucketHead(pageNo); page != null; page = page.nextPage) {
        // Skip other pages in the chain, pages of another index, buffers with length bit 4 such as
        // the copies made below, and pages of another owner that carry flag 0x40.
        if (page.pageNo != pageNo || ((CursorBase)page.pageOwner).index != active || (page.length & 4) != 0 ||
            (page.pageOwner != active && (page.flags & 0x40) != 0)) {
          continue;
        }
        // Bytes 1 to 8 of a page hold the log position stamped on it; lastLsn tracks the newest
        // stamp among the matching pages.
        long temp = Packer.unpackLong(page.data, 1);
        if (temp > lastLsn) {
          lastLsn = temp;
        }
        boolean usable;
        // Stamps are first compared on their upper 32 bits: a page in the same or a later high
        // word than changeTime is usable, an older one only when flag 4 is set.
        if (temp >> 32 >= storeBlocks.changeTime >> 32) {
          usable = true;
        } else if ((page.flags & 4) != 0) {
          stale = true;
          usable = true;
        } else {
          usable = false;
        }
        if (usable) {
          // distance between the page's lsn and the last commit
          long offset;
          // For an older page the distance uses its high word plus a quarter of its low word.
          // Example: stamp 0x5_00000100 gives 0x5_00000040, and with changeTime 0x5_00000200 the
          // distance is 0x1C0.
          if (temp < storeBlocks.changeTime) {
            offset = (temp & 0xffffffff00000000L) + ((int)temp / 4);
            offset = storeBlocks.changeTime - offset;
          } else {
            offset = temp - storeBlocks.changeTime;
          }
          // True for pages stamped inside the window from changeTime to accessTime.
          boolean emergency = temp >= storeBlocks.changeTime && temp <= storeBlocks.accessTime;
          boolean replace;
          // The first usable page is taken; once a page with a nonzero stamp is chosen, only a
          // page stamped inside the window and newer than it replaces it.
          if (currentLsn == 0) {
            replace = true;
          } else if (emergency) {
            replace = blocksRequired ? temp > currentLsn : true;
          } else if (blocksRequired) {
            replace = false;
          } else {
            replace = offset < bestOffset;
          }
          // A page with bit 0x10 in byte 9 is taken only if it is stamped after accessTime or
          // owned by the index itself.
          if (replace && ((page.data[9] & 0x10) == 0 ||
              temp > storeBlocks.accessTime ||
              page.pageOwner == active)) {
            currentLsn = temp;
            buffer = page;
            bestOffset = offset;
            blocksRequired = true;
            origin = page.pageOwner;
          }
        }
      }
      if (buffer != null) {
        // Bit 0x10 marks the source page only while allocate runs.
        buffer.length |= 0x10;
        newBuffer = indexer.allocate(pageNo, active.dataStore.blockSize, storeBlocks, pageOwnerStore);
        buffer.length &= ~0x10;
        // The copy is flagged dirty and given length bit 4; the wait loop below ends when that bit
        // clears or the second writeBuffer call succeeds.
        newBuffer.flags |= 8;
        newBuffer.length |= 4;
        ((CursorBase)storeBlocks).parentCursor = buffer.pageOwner;
        // Length bit 1 is set on the source before writeBuffer with -1; if that call succeeds the
        // copy is used at once.
        buffer.length |= 1;

        boolean success = indexer.writeBuffer(buffer, -1);
        if (success) {
          currentLsn = Packer.unpackLong(newBuffer.data, 1);
          buffer = newBuffer;
          newBuffer = null;
        }
      }
    }
    // Copy not ready: poll, yielding on each try and sleeping 10 ms on every tenth, until bit 4
    // clears or writeBuffer with -2 succeeds on a source that still has a page file and its chosen
    // owner. An interrupt only cuts a sleep short.
    if (newBuffer != null) {
      int z=0;
      do {
        boolean found;
        synchronized (indexer) {
          // wait while the new buffer is still pinned and the old one can't be released
          found = (newBuffer.length & 4) == 0 ||
              (buffer.pageFile != null && buffer.pageOwner == origin && indexer.writeBuffer(buffer, -2));
        }
        if (found) {
          currentLsn = Packer.unpackLong(newBuffer.data, 1);
          buffer = newBuffer;
          break;
        }
        z++;
        if ((z % 10) == 0) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException e) {
            // retry
          }
        } else {
          Thread.yield();
        }
      } while(true);
    } else if (buffer == null) {
      // No usable cached version: read the page from the store, take its stamp as both the pick
      // and the newest, and treat it as a fresh buffer below.
      buffer = storeBlocks.newPage(pageNo, pageOwnerStore);
      buffer.flags |= 8;
      currentLsn = Packer.unpackLong(buffer.data, 1);
      lastLsn = currentLsn;
      buffer.pageId = currentLsn;
      replaceBuffer = true;
    }
    // pageId is the log position the buffer's content is taken to reflect; the roll methods move
    // it forward.
    long oldLsn = buffer.pageId;

    if (currentLsn > lastLsn) {
      lastLsn = currentLsn;
    }
    // The newest cached version, stamped before changeTime and owned by the index, already matches
    // the view and is returned unchanged.
    if (currentLsn == lastLsn && currentLsn < storeBlocks.changeTime && origin == active) {
      buffer.flags &= ~0x48;
      return buffer;
    }
    // Stamped before the view: return as is when owned by the index, freshly read, or already
    // brought to changeTime; otherwise redo the records that follow, up to changeTime.
    if (currentLsn < storeBlocks.changeTime) {
      if (origin == active
          || replaceBuffer
          || oldLsn >= storeBlocks.changeTime
      ) {
        if (buffer.pageId < storeBlocks.changeTime) {
          buffer.pageId = storeBlocks.changeTime;
        }
        buffer.flags &= ~0x48;
        return buffer;
      }
      rollBackward(buffer, currentLsn, storeBlocks.txHelper, storeBlocks.changeTime);
    } else {
      // Stamped inside the window: if the record that stamped it belongs to no transaction in
      // txHelper, no undo is needed.
      if (currentLsn < storeBlocks.accessTime) {
        goToLsn(currentLsn);
        next();
        if (storeBlocks.txHelper.findNode(readVariant(1).getInt(), readVariant(2).getInt()) == null) {
          // the target block is not an uncommitted page, so no more action needed
          buffer.flags &= ~0x48;
          return buffer;
        }
      }
      // Otherwise undo the records at or after accessTime and those of open transactions, back to
      // changeTime.
      rollForward(buffer, currentLsn, storeBlocks.txHelper, storeBlocks.changeTime, storeBlocks.accessTime);
    }

    // Every return clears flags 0x40 and 0x08 on the result.
    buffer.flags &= ~0x48;
    return buffer;
  }

  /**
   * findVersion for a call that may come while this cursor is itself rolling a page: it clears
   * currentBlock so the nested call runs in its own mode, then restores currentBlock and reloads
   * the record at the saved currentLsn, leaving lsn at step's next position.
   */
  final PageBuffer locateVersion(int pageNo, StoreFile storeBlocks, BaseKey pageOwnerStore) throws DataSetException {
    if (currentBlock != null) {
      PageBuffer buffer = currentBlock;
      long lsn = this.lsn;
      long currentLsn = this.currentLsn;
      currentBlock = null;
      try {
        return findVersion(pageNo, storeBlocks, pageOwnerStore);
      } finally {
        currentBlock = buffer;
        this.lsn = currentLsn;
        next();
      }
    } else {
      return findVersion(pageNo, storeBlocks, pageOwnerStore);
    }
  }

  /**
   * Undoes, on the private copy buffer, each record at or after endTxLsn or belonging to a
   * transaction in queue, starting at lastAction and moving with advanceToBlock until the position
   * falls below startTxLsn. In version mode getBlock yields only this page, so entries for other
   * pages are skipped and nothing is logged. The page stamp ends as the last position reached and
   * pageId as the last position whose record changed the page.
   */
  private final void rollForward(PageBuffer buffer, long lastAction, TxNode queue, long startTxLsn, long endTxLsn) throws DataSetException {
    long lsnValue = 0;
    // Nothing to undo when the page is stamped no later than the window start.
    if (lastAction > startTxLsn) {
      try {
        currentBlock = buffer;
        // goToLsn, next, goToLsn loads the record at lastAction and points lsn back at it, the
        // same pattern rewind uses.
        goToLsn(lastAction);
        next();
        goToLsn(lastAction);
        int seq = readVariant(2).getInt(), count;
        skipLsn = 0;
        do {
          count = seq;
          seq = readVariant(2).getInt();
          // Records from committed transactions before endTxLsn are left on the page.
          if (lsn >= endTxLsn || (queue != null && queue.findNode(readVariant(1).getInt(), seq) != null)) {
            rowChanged = false;
            undoRecord(elements[5].columnIndex + 3);
          }
          // advanceToBlock sets lsn and currentLsn to logStore.advance's result and loads that
          // record; 0 means there are no more.
          advanceToBlock();
          if (lsn > 0) {
            if (rowChanged) {
              buffer.pageId = lsn;
            }
            lsnValue = lsn;
          }
          // When a BACKLINK for this page gave an earlier stamp and the record changed the page,
          // stop if that stamp is before the window start, otherwise jump straight to it.
          if (skipLsn != 0 && rowChanged) {
            if (skipLsn < startTxLsn) {
              break;
            }
            goToLsn(skipLsn);
            next();
            goToLsn(skipLsn);
            skipLsn = 0;
          }
        } while (lsn >= startTxLsn);
        // Stamp the copy with the last position reached, if any was.
        if (lsnValue > 0) {
          Packer.packLong(buffer.data, 1, lsnValue);
        }

      } finally {
        // Always leaves version mode, even when an undo fails.
        currentBlock = null;
      }
    }
  }

  /**
   * Decodes one column of the loaded record into its reusable RowVariant; the object returned is
   * overwritten by the next read of that column.
   */
  private final Variant readVariant(int columnIndex) throws DataSetException {
    elements[columnIndex].readValue(elements[columnIndex].columnIndex, variants[columnIndex]);
    return (Variant)variants[columnIndex];
  }


  /**
   * Redoes, on the private copy buffer, the records after its stamp up to startTxLsn, stopping
   * early at the first record of a transaction in queue whose seqNo is at or below that record's
   * position. Afterwards the stamp holds the last record that changed the page, and pageId is
   * raised to startTxLsn when the walk got there.
   */
  private final void rollBackward(PageBuffer buffer, long lastAction, TxNode queue, long startTxLsn) throws DataSetException {
    long lsnValue = 0;
    try {
      currentBlock = buffer;
      // When lastAction is later than pageId, the record at lastAction is the first one redone;
      // otherwise the extra next below skips the record at pageId.
      if (lastAction > buffer.pageId) {
        goToLsn(lastAction);
      } else {
        goToLsn(buffer.pageId);
      }
      if (lastAction <= buffer.pageId) next();
      if (lsn < startTxLsn) {
        next();
        int seq = readVariant(2).getInt();
        if (lsn <= startTxLsn) {
          do {
            seq = readVariant(2).getInt();
            TxNode node;
            // A record of an open transaction that started no later than it ends the redo; pageId
            // keeps the last record applied.
            if (queue != null && (node = queue.findNode(readVariant(1).getInt(), seq)) != null && node.seqNo <= currentLsn) {
              if (lsnValue != 0) {
                buffer.pageId = lsnValue;
              }
              break;
            }
            int nextPos = elements[5].columnIndex + 3;
            rowChanged = false;
            // Version mode applies every entry for this page regardless of the page stamp;
            // rowChanged tells whether any did.
            redoRecord(nextPos);
            if (rowChanged) {
              lsnValue = currentLsn;
            }
            if (lsn >= startTxLsn) {
              buffer.pageId = startTxLsn;
              break;
            }
            next();
          } while (true);
        }
      }
      if (lsnValue != 0) {
        Packer.packLong(buffer.data, 1, lsnValue);
      }
    } finally {
      currentBlock = null;
    }
  }

  /**
   * Sets tail's view for a reader at timeStamp: accessTime is timeStamp, and changeTime is lowered
   * to the earliest txLsn of any connection of store with an open transaction whose log has
   * started. txHelper lists those transactions with key lastCommitId, count txSequence and seqNo
   * txLsn; connections in mode 1 are left out. A timeStamp of 0 keeps changeTime at 0.
   */
  final static void computeRange(DataStoreConnection connection, StoreFile store, StoreFile head, StoreFile tail, long timeStamp) throws DataSetException {
    tail.changeTime = timeStamp;
    tail.accessTime = timeStamp;
    DataStoreConnection node;
    tail.txHelper = null;
    for (node = store.connections; node != null; node = node.masterConnection) {
      LogCursor cursor = node.txLog;
      if (node.inTransaction && cursor.txStartTime != 0 && node.connectionMode != 1) {
        if (cursor.txLsn < tail.changeTime && tail.changeTime != 0) {
          tail.changeTime = cursor.txLsn;
        }
        TxNode entry = new TxNode();
        entry.key = node.lastCommitId;
        entry.count = node.txSequence;
        entry.seqNo = cursor.txLsn;
        entry.next = tail.txHelper;
        tail.txHelper = entry;
      }
    }
  }

  /**
   * Codec of the Length column, column 0; it also yields rowEnd for each loaded record and packs
   * the length in finishRecord.
   */
  private IntKeyElement blockSet;

  /**
   * Bitmap of marked indexes in chunks of 1024 bits, 128 bytes each, allocated on demand; null
   * when nothing is marked.
   */
  private byte[][] dirtyBits;
  /**
   * Lowest index marked since the bitmap was last dropped.
   */
  private int firstDirtyBit;
  private final static int BLOCK_BITS_SIZE = 1024;
  private final static int BITMAP_CHUNK=BLOCK_BITS_SIZE/8;

  /**
   * Returns the lowest marked index and drops the whole bitmap, or -1 when nothing is marked; the
   * other marked indexes are discarded.
   */
  final int takeDirtyBlock() {
    if (dirtyBits != null) {
      dirtyBits = null;
      return firstDirtyBit;
    } else {
      return -1;
    }
  }

  final boolean isBitSet(int index) {
    if (dirtyBits != null) {
      // Same split as setBit; indexes in chunks never allocated read as unmarked.
      int cluster = index/BLOCK_BITS_SIZE;
      if (dirtyBits.length > cluster && dirtyBits[cluster] != null) {
        index -= cluster * BLOCK_BITS_SIZE;
        int column = index / 8;
        return (dirtyBits[cluster][column] & (1 << (index % 8))) != 0;
      }
    }
    return false;
  }

  /**
   * Marks index in the chunked bitmap. Example: index 2500 lies in chunk 2 with remainder 452,
   * which is byte 56, bit 4.
   */
  final void setBit(int index) throws DataSetException {
    int cluster = index/BLOCK_BITS_SIZE;
    int remainder = index - (cluster * BLOCK_BITS_SIZE);
    int column = remainder / 8;
    if (dirtyBits == null) {
      firstDirtyBit = index;
    } else if (index < firstDirtyBit) {
      firstDirtyBit = index;
    }
    if (dirtyBits == null || dirtyBits.length <= cluster) {
      byte[][] grown = new byte[cluster+1][];
      if (dirtyBits == null) {
        // The first mark registers this cursor with the lock manager; later growth only copies the
        // chunk array.
        connection.dataStore.lockManager.addHandle(this);
      } else {
        System.arraycopy(dirtyBits, 0, grown, 0, dirtyBits.length);
      }
      dirtyBits = grown;
    }
    if (dirtyBits[cluster] == null)  {
      dirtyBits[cluster] = new byte[BITMAP_CHUNK];
    }
    dirtyBits[cluster][column] |= 1 << (remainder % 8);
  }

  // walks the log backwards from startLsn undoing every record newer than txLsn
  final void rewind(long startLsn) throws DataSetException {
    // A leftover scratch transaction is reset before a fresh one is made for this rewind.
    if (scratchTx != null) {
      releaseScratch();
    }
    scratchTx = new TxLock();
    committing = false;
    try {
      // goToLsn, next, goToLsn loads the record at startLsn and points lsn back at it, so prior
      // can follow its PriorLSN link.
      goToLsn(startLsn);
      next();
      goToLsn(startLsn);
      rewinding = true;
      // Each pass undoes the loaded record's entries, last entry first, and moves to its PriorLSN;
      // the walk ends at a record not above txLsn or when the prior link is 0.
      while (txLsn < lsn && lsn != 0) {
        undoRecord(elements[5].columnIndex + 3);
        prior();
      }
    } finally {
      // Always drops the scratch transaction and clears rewinding, even when an undo throws.
      releaseScratch();
      rewinding = false;
    }
  }

  /**
   * Undoes back to txLsn, then appends a COMMIT entry and ends the record; if rewind throws, no
   * COMMIT is written.
   */
  final void rewindAndClear(long startLsn) throws DataSetException {
    rewind(startLsn);
    logEnd();
  }

  /**
   * Display names of entry opcodes for dumpRecord; null for an unknown code.
   */
  private String opName(byte[] buf, int offset) {
    switch(buf[offset] & 0xff) {
      case 1: return "INSERT";
      case 2: return "DELETE";
      case 3: return "SET";
      case 4: return "CLEAR";
      case 5: return "ALLOC_BLOCK";
      case 6: return "DELETE_BLOCK";
      case 7: return "INC_INT";
      case 8: return "UPDATE_BYTE";
      case 9: return "UPDATE_SHORT";
      case 10: return "UPDATE_INT";
      case 11: return "UPDATE_LONG";
      case 12: return "ACTION_COMPLETE";
      case 13: return "INC_ROWCOUNT";
      case 14: return "DEC_ROWCOUNT";
      case 15: return "INC_NEXTROW";
      case 16: return "DEC_NEXTROW";
      case 17: return "ADDKEY";
      case 18: return "DELETEKEY";
      case 19: return "FIXED_UPDATEKEY";
      case 20: return "NAME";
      case 21: return "BACKLINK";
      case 22: return "CHECK";
      case 23: return "COMMIT";
      case 24: return "BACKLENGTH";
      default:
        return null;
    }
  }

  /**
   * Byte length of the entry at offset, fixed or taken from length fields inside it; 0 for an
   * unknown code. Example: an INSERT whose length field is 20 spans 1 opcode + 4 page + 2 length +
   * 2 offset + 20 data = 29 bytes.
   */
  private final int opLength(byte[] buf, int offset) {
    switch(buf[offset] & 0xff) {
      case 1: case 2: case 3: case 4:
        return Packer.unpackShort(buf, offset+1+4) + 9;
      case 5: case 6:
        return 4+1;
      case 7: return 4+1+2+4;
      case 8:
        return 9;
      case 9:
        return 11;
      case 10: return 15;
      case 11: return 23;
      case 12:
        return 1;
      case 13: case 14:
      case 15: case 16:
        return 1+4;
      case 17: case 18:
        return Packer.unpackShort(buf, offset + 1 + 4) + 7;
      case 19:
        return 13 + Packer.unpackShort(buf, offset+1+4) + Packer.unpackShort(buf, offset+1+4+2);
      case 20:
        return Packer.unpackShort(buf, offset + 1) + 3;
      case 21:
        return 1+4+8;
      case 22:
        return (1+4+2) + Packer.unpackShort(buf, offset + 1 + 4);
      case 23:
        return 1;
      case 24:
        return 1 + 2;
      default:
        return 0;
    }
  }

  // returns the block with the given number
  private final PageBuffer getBlock(int pageNo) throws DataSetException {
    // Version mode: only the page being built is returned, so entries for any other page are
    // skipped by the callers.
    if (currentBlock != null) {
      if (pageNo != currentBlock.pageNo) {
        return null;
      }
      return currentBlock;
    } else {
      // Normal mode: the page is taken through the scratch transaction, under its lock.
      synchronized (scratchTx) {
        return scratchTx.begin(tableData, pageNo);
      }
    }
  }

  /**
   * Page number of an entry tied to one page, or -1 for an entry that has none.
   */
  private final int opBlock(byte[] buffer, int offset) throws DataSetException {
    switch (buffer[offset] & 0xff) {
      case 1: case 2: case 3: case 4:
      case 7: case 8: case 9: case 10: case 11:
      case 13: case 14: case 15: case 16:
      case 19:
      case 22:
        return Packer.unpackInt(buffer, offset+1);
      case 5: case 6:
      case 12:
      case 17: case 18:
      case 20:
      case 21:
      case 23:
      case 24:
        return -1;
      default:
        return -1;
    }
  }

  // returns the block the operation at offset applies to
  private final PageBuffer opBlockEntry(byte[] buffer, int offset) throws DataSetException {
    // Entries tied to one page resolve through getBlock; block, key, name, link, commit and
    // trailer entries give null, and CHECK gives a page only during recovery.
    switch (buffer[offset] & 0xff) {
      case 1: case 2: case 3: case 4:
      case 7: case 8: case 9: case 10: case 11:
      case 13: case 14: case 15: case 16:
      case 19:
        break;
      case 5: case 6:
      case 12:
      case 17: case 18:
      case 20:
      case 21:
      case 23:
      case 24:
        return null;
      case 22:
        if (!inRecovery) {
          return null;
        }
        break;
      default:
        return null;
    }
    return getBlock(Packer.unpackInt(buffer, offset+1));
  }

  /**
   * In normal mode hands a page taken by getBlock back through scratchTx; in version mode, or for
   * null, it does nothing.
   */
  private final void releaseBlock(PageBuffer buffer) throws DataSetException {
    if (buffer != null && currentBlock == null) {
      scratchTx.commit(buffer, tableData);
    }
  }

  /**
   * Applies a FIXED_UPDATEKEY entry, laid out as opcode, page, key length, twice the image length,
   * offset in the row, offset in the page, key bytes, then two images of newLen bytes. Redo, with
   * logged true, copies the second image and undo the first. With useNew the target is found by
   * looking up the key in the catalog and seeking keyOffset into that row; otherwise it is
   * dataOffset in buf. A normal-mode undo first logs a compensating entry whose images are the
   * current bytes and the bytes being restored.
   */
  private final void applyUpdateKey(PageBuffer buf, int offset, boolean useNew, boolean logged) throws DataSetException {
    int dataOffset;
    PageBuffer scratchBlock;
    int length = Packer.unpackShort(logBuf, offset+1+4);
    // The length field holds both images together, so half of it is one image.
    int newLen = Packer.unpackShort(logBuf, offset+1+4+2) / 2;
    int keyOffset = Packer.unpackShort(logBuf, offset+1+4+2+2);
    int dataOffsetTmp = Packer.unpackShort(logBuf, offset+1+4+2+2+2);
    int src = offset+13+length;
    int keyOffsetTmp=offset+13;
    // Redo skips the first image to reach the second.
    if (logged) src += newLen;
    IndexListener transaction;
    // Compensation is logged only for an undo in normal mode.
    if (currentBlock == null && !logged) {
      transaction = connection.txContext;
    } else {
      transaction=null;
    }
    synchronized (tableData.catalog) {
      if (useNew) {
        RowCursor tree = tableData.catalog;
        CachedRowCursor editor = tree.cursor;
        editor.setRowBytes(true, logBuf, keyOffsetTmp, length);
        // Any result other than 0x201 counts as not found: the key is dumped, findRow runs once
        // more, and the entry is skipped.
        if (tree.findRow(false) != 0x201) {
          Dumper.dump("opUpdateKey:  ", ((Cursor)editor).rowBytes, 0, ((Cursor)editor).rowPos);
          tree.findRow(false);
          return;
        }
        ((Cursor)editor).buffer.seekRelative(keyOffset, 0);
        // The target offset is wherever the row buffer stands after seeking keyOffset into the
        // found row.
        dataOffset = ((RowBuffer)((Cursor)editor).buffer).offset;
        scratchBlock = tree.rowBuffer.block;
      } else {
        dataOffset = dataOffsetTmp;
        scratchBlock = buf;
      }
      // Both images are appended right after the entry header and key written by logUpdateKey,
      // matching the layout read above.
      if (transaction != null) {
        scratchBlock.setOwnerFlags();
        logUpdateKey(logBuf, keyOffsetTmp, length, scratchBlock, dataOffset, keyOffset, newLen);
        appendBytes(scratchBlock.data, dataOffset, newLen);
        appendBytes(logBuf, src, newLen);
        transaction.txLog.releaseCursor();
      }
      System.arraycopy(logBuf, src, scratchBlock.data, dataOffset, newLen);
    }
  }

  /**
   * Applies the body entries from offset to rowEnd in order, recursing once per entry. An entry
   * tied to a page is applied only in version mode or when the page's stamp is below currentLsn,
   * so a page that already holds this record is not changed twice. In normal mode each touched
   * page is flagged and queued on dirtyList for flushDirty.
   */
  private final void redoRecord(int offset) throws DataSetException {
    int count, length, len, temp;
    long value;
    length = opLength(this.logBuf, offset);
    PageBuffer buf = opBlockEntry(logBuf, offset);
    int action = logBuf[offset] & 0xff;
    try {
      if (buf != null) {
        if (currentBlock != null || Packer.unpackLong(buf.data, 1) < currentLsn) {
          rowChanged = true;
          switch (action) {
            case 1: // INSERT
              len = length - 9;
              temp = opOffset(offset);
              count = Packer.unpackShort(buf.data, 17);
              // INSERT shifts the bytes from the offset right by len up to the page's last byte
              // and adds len to the used length kept at byte 17.
              System.arraycopy(buf.data, temp, buf.data, temp+len, buf.data.length - 1 - temp - len);
              System.arraycopy(logBuf, offset+9, buf.data, temp, len);
              Packer.packShort(buf.data, 17, count + len);
              break;
            case 2: // DELETE
              len = length - 9;
              temp = opOffset(offset);
              count = Packer.unpackShort(buf.data, 17);
              // DELETE shifts the following bytes left over the removed range and subtracts len
              // from the used length.
              System.arraycopy(buf.data, temp+len, buf.data, temp, buf.data.length - 1 - temp - len);
              Packer.packShort(buf.data, 17, count - len);
              break;
            case 3: // SET
              len = length - 9;
              temp = opOffset(offset);
              System.arraycopy(logBuf, offset+9, buf.data, temp, len);
              break;
            case 7: // INC_INT
              count = Packer.unpackShort(logBuf, offset+1+4);
              temp = Packer.unpackInt(logBuf, offset+1+4+2);
              Packer.packInt(buf.data, count, Packer.unpackInt(buf.data, count) + temp);
              break;
            case 8: // UPDATE_BYTE
              count = Packer.unpackShort(logBuf, offset+1+4);
              buf.data[count] = logBuf[offset+1+4+2+1];
              break;
            case 9: // UPDATE_SHORT
              count = Packer.unpackShort(logBuf, offset+1+4);
              temp = Packer.unpackShort(logBuf, offset+1+4+2+2);
              Packer.packShort(buf.data, count, temp);
              break;
            case 10: // UPDATE_INT
              count = Packer.unpackShort(logBuf, offset+1+4);
              temp = Packer.unpackInt(logBuf, offset+1+4+2+4);
              Packer.packInt(buf.data, count, temp);
              break;
            case 11: // UPDATE_LONG
              count = Packer.unpackShort(logBuf, offset+1+4);
              value = Packer.unpackLong(logBuf, offset+1+4+2+8);
              Packer.packLong(buf.data, count, value);
              break;
            case 13: // INC_ROWCOUNT
              // Bytes 35 to 38 of a page hold a row count and bytes 39 to 46 a next-row counter,
              // changed by one per entry.
              temp = Packer.unpackInt(buf.data, 35);
              Packer.packInt(buf.data, 35, ++temp);
              break;
            case 14: // DEC_ROWCOUNT
              temp = Packer.unpackInt(buf.data, 35);
              Packer.packInt(buf.data, 35, --temp);
              break;
            case 15: // INC_NEXTROW
              value = Packer.unpackLong(buf.data, 39);
              Packer.packLong(buf.data, 39, value + 1L);
              break;
            case 16: // DEC_NEXTROW
              value = Packer.unpackLong(buf.data, 39);
              Packer.packLong(buf.data, 39, value - 1L);
              break;
            case 19: // FIXED_UPDATEKEY
              // The page is handed back before the key update, and buf is nulled so the finally
              // block does not hand it back again.
              releaseBlock(buf);
              applyUpdateKey(buf, offset, false, true);
              buf = null;
              break;
            case 22: // CHECK
              // Restores the page image that writeRaw saved, over bytes 1 onward.
              if (inRecovery) {
                System.arraycopy(logBuf, offset+7, buf.data, 1, length - 7);
              }
              break;
            default:
              break;
          }
          if (currentBlock == null && buf != null) {
            buf.setOwnerFlags();
            markDirty(buf);
          }
        }
      } else {
        int pageNo;
        // Entries with no page: block allocation changes reach the store's block state only in
        // normal mode.
        switch (logBuf[offset] & 0xff) {
          case 5: // ALLOC_BLOCK
            pageNo = Packer.unpackInt(logBuf, offset+1);
            if (currentBlock == null) {
              tableData.updateBlockState(this, pageNo, currentLsn, true);
            }
            break;
          case 6: // DELETE_BLOCK
            pageNo = Packer.unpackInt(logBuf, offset+1);
            if (currentBlock == null) {
              tableData.updateBlockState(this, pageNo, currentLsn, false);
            }
            break;
          case 23: // COMMIT
            // A COMMIT entry means the transaction finished, so recovery drops it from the ones to
            // undo.
            if (currentBlock == null && pendingTx != null) {
              pendingTx = pendingTx.removeNode(readVariant(1).getInt(), readVariant(2).getInt());
            }
            break;
          default:
            break;
        }
      }
    } finally {
      releaseBlock(buf);
    }
    // Recursion walks the rest of the body after this entry is applied, keeping log order.
    if (offset + length < rowEnd) redoRecord(offset + length);
  }

  /**
   * Reverts the body entries from offset to rowEnd, the last one first, because the recursion runs
   * before this entry is handled. In normal mode each revert is preceded by a compensating entry
   * in the current record that redo would apply, for example undoing INC_ROWCOUNT logs
   * DEC_ROWCOUNT. In version mode nothing is logged and rowChanged reports a hit on the page.
   */
  private final void undoRecord(int offset) throws DataSetException {
    int length = opLength(this.logBuf, offset);
    if (offset + length < rowEnd) undoRecord(offset + length);
    PageBuffer buf = opBlockEntry(logBuf, offset);
    int action = logBuf[offset] & 0xff;
    // In normal mode an ACTION_COMPLETE entry switches FIXED_UPDATEKEY undo to key lookup and
    // closes pending changes with a new ACTION_COMPLETE; in recovery's first pass it throws code
    // 6023 instead.
    if (action == 12) { // ACTION_COMPLETE
      if (currentBlock == null) {
        committing = true;
        aborted = false;
        if (!completed && inRecovery) {
          throw new TxException(6023, null);
        }
        commitIfNeeded();
      }
    }
    try {
      if (currentBlock != null && buf != null) {
        rowChanged = true;
      }
      // After an ACTION_COMPLETE the key is looked up afresh rather than trusting the stored page
      // offset.
      if (action == 19 && committing) {
        releaseBlock(buf);
        buf = null;
        applyUpdateKey(buf, offset, true, false);
      } else if (buf != null) {
        int count, len, temp;
        byte byteValue;
        short shortValue;
        long value;
        switch(action) {
          case 1: // INSERT
            buf.setOwnerFlags();
            len = length - 9;
            temp = opOffset(offset);
            if (currentBlock == null) {
              logInsertBytes(buf, temp, len);
            }
            count = Packer.unpackShort(buf.data, 17);
            // A used length shorter than the inserted range is reported to logStore after a dump
            // of the page.
            if (temp + len > count) {
              Dumper.dump("entry.buf:  ", buf.data, 0, count);
              logStore.reportCorruption();
            }
            // Undoing an INSERT closes the gap by shifting the used bytes left, then lowers the
            // used length by len.
            System.arraycopy(buf.data, temp+len, buf.data, temp, count - (temp+len));
            Packer.packShort(buf.data, 17, count - len);
            break;
          case 2: // DELETE
            buf.setOwnerFlags();
            len = length - 9;
            temp = opOffset(offset);
            count = Packer.unpackShort(buf.data, 17);
            // Undoing a DELETE shifts the used bytes right and puts the removed bytes back from
            // the entry.
            System.arraycopy(buf.data, temp, buf.data, temp+len, count - temp);
            System.arraycopy(logBuf, offset+9, buf.data, temp, len);
            Packer.packShort(buf.data, 17, count + len);
            if (currentBlock == null) {
              logDeleteBytes(buf, temp, len);
            }
            break;
          case 3: // SET
            buf.setOwnerFlags();
            len = length - 9;
            temp = opOffset(offset);
            if (currentBlock == null) {
              logInsert(buf, temp, len);
            }
            break;
          case 4: // CLEAR
            buf.setOwnerFlags();
            len = length - 9;
            temp = opOffset(offset);
            System.arraycopy(logBuf, offset+9, buf.data, temp, len);
            if (currentBlock == null) {
              logDelete(buf, temp, len);
            }
            break;
          case 7: // INC_INT
            buf.setOwnerFlags();
            count = Packer.unpackShort(logBuf, offset+1+4);
            temp = Packer.unpackInt(logBuf, offset+1+4+2);
            if (currentBlock == null) {
              logIncInt(buf, count, -temp);
            }
            Packer.packInt(buf.data, count, Packer.unpackInt(buf.data, count) - temp);
            break;
          case 8: // UPDATE_BYTE
            buf.setOwnerFlags();
            count = Packer.unpackShort(logBuf, offset+1+4);
            byteValue = logBuf[offset+1+4+2];
            if (currentBlock == null) {
              logUpdateByte(buf, count, byteValue);
            }
            buf.data[count] = byteValue;
            break;
          case 9: // UPDATE_SHORT
            buf.setOwnerFlags();
            count = Packer.unpackShort(logBuf, offset+1+4);
            shortValue = Packer.unpackShort(logBuf, offset+1+4+2);
            if (currentBlock == null) {
              logUpdateShort(buf, count, shortValue);
            }
            Packer.packShort(buf.data, count, shortValue);
            break;
          case 10: // UPDATE_INT
            buf.setOwnerFlags();
            count = Packer.unpackShort(logBuf, offset+1+4);
            temp = Packer.unpackInt(logBuf, offset+1+4+2);
            if (currentBlock == null) {
              logSetInt(buf, count, temp);
            }
            Packer.packInt(buf.data, count, temp);
            break;
          case 11: // UPDATE_LONG
            buf.setOwnerFlags();
            count = Packer.unpackShort(logBuf, offset+1+4);
            value = Packer.unpackLong(logBuf, offset+1+4+2);
            if (currentBlock == null) {
              logUpdateLong(buf, count, value);
            }
            Packer.packLong(buf.data, count, value);
            break;
          case 13: // INC_ROWCOUNT
            buf.setOwnerFlags();
            if (currentBlock == null) {
              logDecRow(buf);
            }
            temp = Packer.unpackInt(buf.data, 35);
            Packer.packInt(buf.data, 35, --temp);
            break;
          case 14: // DEC_ROWCOUNT
            buf.setOwnerFlags();
            if (currentBlock == null) {
              logIncRow(buf);
            }
            temp = Packer.unpackInt(buf.data, 35);
            Packer.packInt(buf.data, 35, ++temp);
            break;
          case 15: // INC_NEXTROW
            buf.setOwnerFlags();
            if (currentBlock == null) {
              logDecKey(buf);
            }
            value = Packer.unpackLong(buf.data, 39);
            Packer.packLong(buf.data, 39, value - 1L);
            break;
          case 16: // DEC_NEXTROW
            buf.setOwnerFlags();
            if (currentBlock == null) {
              logIncKey(buf);
            }
            value = Packer.unpackLong(buf.data, 39);
            Packer.packLong(buf.data, 39, value + 1L);
            break;
          case 19: // FIXED_UPDATEKEY
            applyUpdateKey(buf, offset, false, false);
            break;
          default:
            break;
        }
      } else if (!aborted) {
        // Entries with no page: a substore only notes effects on the version page, while a plain
        // store marks an ALLOC_BLOCK block used and a DELETE_BLOCK block free, dropping its dirty
        // state.
        int pageId = Packer.unpackInt(logBuf, offset+1);
        if (tableData.isSubStore) {
          switch (action) {
            case 5:
            case 6:
              if (currentBlock != null && tableData.alignBlock(pageId) == currentBlock.pageNo) {
                rowChanged = true;
              }
              break;
            case 21: // BACKLINK
              // A BACKLINK for the version page hands its earlier stamp to rollForward and does
              // not count as a change.
              if (currentBlock != null && currentBlock.pageNo == pageId) {
                skipLsn = Packer.unpackLong(logBuf, offset+1+4);
                rowChanged = false;
              }
              break;
            default:
              break;
          }
        } else {
          switch (action) {
            case 5:
              tableData.setBlockUsed(pageId, currentBlock == null ? connection.txContext : null);
              break;
            case 6:
              tableData.setBlockFree(pageId, connection.txContext);
              if (currentBlock == null) {
                buf = getBlock(pageId);
                buf.clearDirty();
              }
              break;
            default:
              break;
          }
        }
      }
    } finally {
      releaseBlock(buf);
    }
  }

  /**
   * Offset field of an INSERT, DELETE, SET or CLEAR entry, after the opcode, page and length
   * fields.
   */
  private final int opOffset(int offset) {
    return Packer.unpackShort(logBuf, offset+1+4+2);
  }

  /**
   * Appends a CHECK entry: opcode 22, len as a 4-byte value, datalen, then datalen page bytes from
   * index 1, which recovery redo copies back. flushIfFull then ends the record, and txStartTime is
   * put back afterwards so it keeps the value it had before that flush.
   */
  final void writeRaw(int len, byte[] data, int datalen) throws DataSetException {
    rowBytes[rowPos] = 22;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, len);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, datalen);
    rowPos += 2;
    System.arraycopy(data, 1, rowBytes, rowPos, datalen);
    rowPos += datalen;
    long temp = txStartTime;
    flushIfFull();
    txStartTime = temp;
  }

  /**
   * Number of page bytes after byte 0 worth saving: the used length at byte 17 minus one, or the
   * whole page less two when bit 1 of byte 9 is set or, with byte 9 zero, the used length is below
   * 35 or beyond the page. Example: byte 9 zero and a used length of 1200 gives 1199.
   */
  final static int computeBlockSize(byte[] buf) {
    int start = buf[9] & 0xff;
    int offset = Packer.unpackShort(buf, 17);
    if (start == 0) {
      if (offset < 35 || offset > buf.length) return buf.length - 2;
    }
    return ((start & 1) != 0) ? buf.length - 2 : offset - 1;
  }

  /**
   * True when the current record has no body entries yet.
   */
  final boolean isFull() {
    return rowPos == limitPos;
  }

  /**
   * Highest rowPos the body may reach; three below rowSize, leaving room for the BACKLENGTH
   * trailer that finishRecord adds.
   */
  private int bufLimit;

  /**
   * Writes a five-byte entry of opcode and page number for a page-header counter change, first
   * queueing the page as dirty.
   */
  private final void logBlockOp(PageBuffer buf, int op) throws DataSetException {
    ensureSpace(1+4, buf);
    rowBytes[rowPos] = (byte)op;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
  }

  final void logDecKey(PageBuffer buf) throws DataSetException {
    logBlockOp(buf, 16);
  }

  final void logIncKey(PageBuffer buf) throws DataSetException {
    logBlockOp(buf, 15);
  }

  final void logDecRow(PageBuffer buf) throws DataSetException {
    logBlockOp(buf, 14);
  }

  final void logIncRow(PageBuffer buf) throws DataSetException {
    logBlockOp(buf, 13);
  }

  /**
   * Only when pages were changed since the last flush: append an ACTION_COMPLETE entry, making
   * room first, and end the record.
   */
  final void commitIfNeeded() throws DataSetException {
    if (dirtyList != null) {
      if (rowPos+1 > bufLimit) {
        flushIfFull();
      }
      rowBytes[rowPos] = 12;
      rowPos++;
      flushIfFull();
    }
  }

  /**
   * Writes opcode 6, which opName shows as DELETE_BLOCK; logDeleteBlock below writes 5,
   * ALLOC_BLOCK.
   */
  final void logAllocBlock(PageBuffer buf, int page) throws DataSetException {
    logBlockAction(6, buf, page);
  }

  final void logDeleteBlock(PageBuffer buf, int page) throws DataSetException {
    logBlockAction(5, buf, page);
  }

  /**
   * Unlike the per-field log methods, it ends the record at once with flushIfFull.
   */
  final void logBlockAction(int action,  PageBuffer buf, int page) throws DataSetException {
    ensureSpace(1+4, buf);
    rowBytes[rowPos] = (byte)action;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, page);
    rowPos += 4;
    flushIfFull();
  }

  /**
   * Entry: opcode, page, offset, the 8 bytes now at offset, then oldValue. Undo restores the first
   * value and redo writes the second; undoRecord passes the value it is about to store.
   */
  final void logUpdateLong(PageBuffer buf, int offset, long oldValue) throws DataSetException {
    ensureSpace(1+4+2+8+8, buf);
    rowBytes[rowPos] = 11;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    System.arraycopy(buf.data, offset, rowBytes, rowPos, 8);
    rowPos += 8;
    Packer.packLong(rowBytes, rowPos, oldValue);
    rowPos += 8;
  }

  /**
   * Same layout with 4-byte values given explicitly: undo restores oldValue and redo writes
   * newValue.
   */
  final void logUpdateInt(PageBuffer buf, int offset, int oldValue, int newValue) throws DataSetException {
    ensureSpace(1+4+2+4+4, buf);
    rowBytes[rowPos] = 10;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    Packer.packInt(rowBytes, rowPos, oldValue);
    rowPos += 4;
    Packer.packInt(rowBytes, rowPos, newValue);
    rowPos += 4;
  }

  /**
   * Takes the byte now at offset as the value undo restores and newByte as the one redo writes.
   */
  final void logUpdateByte(PageBuffer buf, int offset, byte newByte) throws DataSetException {
    ensureSpace(1+4+2+1+1, buf);
    rowBytes[rowPos] = 8;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    rowBytes[rowPos] = buf.data[offset];
    rowPos++;
    rowBytes[rowPos] = newByte;
    rowPos++;
  }

  /**
   * Takes the two bytes now at offset as the undo value and newValue as the redo value.
   */
  final void logUpdateShort(PageBuffer buf, int offset, short newValue) throws DataSetException {
    ensureSpace(1+4+2+2+2, buf);
    rowBytes[rowPos] = 9;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    System.arraycopy(buf.data, offset, rowBytes, rowPos, 2);
    rowPos += 2;
    Packer.packShort(rowBytes, rowPos, newValue);
    rowPos+=2;
  }

  /**
   * Takes the four bytes now at offset as the undo value; the value passed in is what redo writes.
   */
  final void logSetInt(PageBuffer buf, int offset, int oldValue) throws DataSetException {
    ensureSpace(1+4+2+4+4, buf);
    rowBytes[rowPos] = 10;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    System.arraycopy(buf.data, offset, rowBytes, rowPos, 4);
    rowPos += 4;
    Packer.packInt(rowBytes, rowPos, oldValue);
    rowPos += 4;
  }

  /**
   * Appends without a space check; callers reserve the room first, as logUpdateKey does for both
   * images.
   */
  final void appendBytes(byte[] src, int offset, int length) throws DataSetException {
    System.arraycopy(src, offset, rowBytes, rowPos, length);
    rowPos += length;
  }

  /**
   * Writes the 13-byte header and the key; the length field stores newLen doubled, and the space
   * reserved covers both images, which the caller appends with appendBytes.
   */
  final void logUpdateKey(byte[] data, int keyOffset, int keyLength, PageBuffer buf, int origOffset, int newOffset, int newLen) throws DataSetException {
    ensureSpace(13 + keyLength + newLen * 2, buf);
    rowBytes[rowPos] = 19;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, keyLength);
    rowPos += 2;
    Packer.packShort(rowBytes, rowPos, newLen * 2);
    rowPos += 2;
    Packer.packShort(rowBytes, rowPos, newOffset);
    rowPos += 2;
    Packer.packShort(rowBytes, rowPos, origOffset);
    rowPos += 2;

    System.arraycopy(data, keyOffset, rowBytes, rowPos, keyLength);
    rowPos += keyLength;
  }

  /**
   * Writes an opcode, a 4-byte value, a length and length bytes from buffer, making room first; no
   * page is queued as dirty.
   */
  final void logRawRecord(int action, int pos, byte[] buffer, int length) throws DataSetException {
    if (1 + 4 + 2 + length + rowPos > bufLimit) {
      flushIfFull();
    }
    rowBytes[rowPos] = (byte)action;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, pos);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, length);
    rowPos += 2;
    System.arraycopy(buffer, 0, rowBytes, rowPos, length);
    rowPos+=length;
  }


  /**
   * Entry: opcode, page, length, offset, then the length bytes now in the page at offset, so redo
   * and undo can shift or restore exactly those bytes.
   */
  final void logRecordBytes(int action, PageBuffer buf, int offset, int length) throws DataSetException {
    ensureSpace(1+4+2 + 2 + length, buf);
    rowBytes[rowPos] = (byte)action;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, length);
    rowPos += 2;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    System.arraycopy(buf.data, offset, rowBytes, rowPos, length);
    rowPos+=length;
  }

  /**
   * Writes a CLEAR entry carrying the current bytes; logDelete writes SET, logInsertBytes DELETE
   * and logDeleteBytes INSERT.
   */
  final void logInsert(PageBuffer buf, int offset, int length) throws DataSetException {
    logRecordBytes(4, buf, offset, length);
  }

  final void logDelete(PageBuffer buf, int offset, int length) throws DataSetException {
    logRecordBytes(3, buf, offset, length);
  }

  final void logInsertBytes(PageBuffer buf, int offset, int length) throws DataSetException {
    logRecordBytes(2, buf, offset, length);
  }

  final void logDeleteBytes(PageBuffer buf, int offset, int length) throws DataSetException {
    logRecordBytes(1, buf, offset, length);
  }

  /**
   * Entry: opcode, page, offset and a signed delta; undo adds the negated delta.
   */
  final void logIncInt(PageBuffer buf, int offset, int value) throws DataSetException {
    ensureSpace(1+4+2+4, buf);
    rowBytes[rowPos] = 7;
    rowPos++;
    Packer.packInt(rowBytes, rowPos, buf.pageNo);
    rowPos += 4;
    Packer.packShort(rowBytes, rowPos, offset);
    rowPos += 2;
    Packer.packInt(rowBytes, rowPos, value);
    rowPos += 4;
  }

  /**
   * Flags the page dirty and, unless bit 0x10 shows it is already queued, pushes it onto
   * dirtyList, so each page appears there once.
   */
  final void markDirty(PageBuffer buf) throws DataSetException {
    buf.flags |= 8;
    if ((buf.flags & 0x10) == 0) {
      buf.flags |= 0x10;
      buf.prevPage = dirtyList;
      dirtyList = buf;
    }
  }

  boolean stale;

  /**
   * Ends the record first if len more bytes would pass bufLimit, then queues the page, so each
   * page named in an entry is on dirtyList.
   */
  private final void ensureSpace(int len, PageBuffer buf) throws DataSetException {
    if (len + rowPos > bufLimit) {
      flushIfFull();
    }
    markDirty(buf);
  }

  /**
   * Linear scan of the pages queued since the last flush.
   */
  final boolean hasDirtyBlock(int pageNo) {
    for (PageBuffer buf = dirtyList; buf != null; buf = buf.prevPage) {
      if (buf.pageNo == pageNo) {
        return true;
      }
    }
    return false;
  }

  final void releaseCursor() {
    logStore.releaseCursor(this);
  }

  final void flushTo(long lsn, boolean wait) throws DataSetException {
    logStore.flushTo(this, lsn, wait);
  }

  public final void close() throws DataSetException {
    resetCursor();
  }

  /**
   * Clears stale and removes cursorHolder from the lock list it is on, if any.
   */
  final void resetCursor() throws DataSetException {
    stale = false;
    if (cursorHolder.header != null) {
      cursorHolder.header.removeFromLockList(cursorHolder);
    }
  }

  public final long getLsn() {
    return this.lsn;
  }

  public final void goToLsn(long lsn) {
    this.lsn = lsn;
  }

  /**
   * Moves to logStore.advance's position and loads that record; returns false once the position is
   * 0.
   */
  private final boolean advanceToBlock() throws DataSetException {
    if (lsn > 0) {
      lsn = logStore.advance(this, lsn);
      currentLsn = lsn;
      if (lsn > 0) {
        getRowOffsets(elements.length);
        rowEnd = blockSet.unpackKey(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Moves to the record named by the loaded record's PriorLSN column and loads it, so lsn and
   * currentLsn both become that position. Returns false, with lsn 0, at the first record of a
   * chain.
   */
  public final boolean prior() throws DataSetException {
    if (lsn > 0) {
      getRowOffsets(elements.length);
      elements[4].readValue(elements[4].columnIndex, variants[4]);
      if ((lsn = ((Variant)variants[4]).getLong()) > 0) {
        currentLsn = lsn;
        logStore.step(this, lsn);
        getRowOffsets(elements.length);
        rowEnd = blockSet.unpackKey(0);
        return true;
      }
    }
    return false;
  }

  /**
   * Loads the record at lsn: currentLsn becomes the old lsn and lsn the value step returns, which
   * is 0 when there is none.
   */
  public final boolean next() throws DataSetException {
    currentLsn = lsn;
    if ((lsn = logStore.step(this, lsn)) > 0) {
      getRowOffsets(elements.length);
      this.rowEnd = blockSet.unpackKey(0);
      return true;
    }
    return false;
  }

  /**
   * Starts a record: PriorLSN is txStartTime, the five header columns are written, three bytes are
   * reserved for the body prefix and limitPos marks the empty body.
   */
  final void startRecord() throws DataSetException {
    ((Variant)variants[4]).setLong(txStartTime);
    writeVariants(variants, 0, 5);
    anchorPos = rowPos;
    // The three reserved bytes are filled by finishRecord once the body length is known.
    rowPos = anchorPos + 3;
    this.limitPos = rowPos;
    ((Variant)variants[3]).setUnassignedNull();
  }

  /**
   * Writes out the pages on dirtyList stamped with lsn. When a transaction manager exists, each
   * page stamped more than 4096 below txLsn, except the store's page-index page, first gets a
   * BACKLINK entry with its old stamp; the record holding those entries is ended and the flush
   * stamp becomes txStartTime. Pages with length bit 8 are also saved as CHECK images through
   * writeRaw.
   */
  private final void flushDirty(long lsn) throws DataSetException {
    PageBuffer ptr;
    boolean blockState = false;
    for (ptr = dirtyList; ptr != null; ptr = ptr.prevPage) {
      // log a back link for blocks whose lsn lags far behind
      if (tableData.dataStore.txManager != null && Packer.unpackLong(ptr.data, 1) < txLsn - 4096 && ptr.pageNo != tableData.pageIndex) {
        blockState = true;
        // A BACKLINK entry takes 13 bytes; when it does not fit, the record is ended here directly
        // rather than through flushIfFull, which would call back into this method.
        if (13 + rowPos > bufLimit) {
          finishRecord();
          startRecord();
        }
        rowBytes[rowPos] = 21;
        rowPos++;
        Packer.packInt(rowBytes, rowPos, ptr.pageNo);
        rowPos+=4;
        System.arraycopy(ptr.data, 1, rowBytes, rowPos, 8);
        rowPos += 8;
      }
    }
    if (blockState) {
      finishRecord();
      lsn = txStartTime;
      startRecord();
    }
    // Each page is unlinked after its flush so it can be queued again later.
    while (dirtyList != null) {
      tableData.flushPage(dirtyList, lsn);
      ptr = dirtyList;
      dirtyList = dirtyList.prevPage;
      ptr.prevPage = null;
      // The flushing flag stops writeRaw's own flush from writing further page images while this
      // one is written.
      if ((ptr.length & 8) != 0 && !flushing) {
        try {
          flushing = true;
          writeRaw(ptr.pageNo, ptr.data, computeBlockSize(ptr.data));
          tableData.dataStore.bufferCache.notifyReleased(ptr);
        } finally {
          flushing = false;
        }
      }
    }
    dirtyList = null;
  }

  /**
   * Seals the record: the prefix gets 16 and the body length, high byte first; a BACKLENGTH
   * trailer holding the total length is added; the Length column gets the same total; and the
   * bytes go to logStore. Example: anchorPos 40 and a 25-byte body give rowPos 68, prefix 16, 0,
   * 25, and a total of 71.
   */
  private final void finishRecord() throws DataSetException {
    int z = rowPos - anchorPos - 3;
    rowBytes[anchorPos] = 16;
    rowBytes[anchorPos+1] = (byte)(z >> 8);
    rowBytes[anchorPos+2] = (byte)z;
    rowPos += 3;
    blockSet.packKey(rowBytes, 0, rowPos);
    rowBytes[(rowPos-3)] = 24;
    Packer.packShort(rowBytes, rowPos-2, rowPos);
    // Hands the finished record bytes to the log store.
    logStore.appendBlock(this, rowBytes, rowPos);
  }

  /**
   * Appends a COMMIT entry, making room first, and ends the record.
   */
  final void logEnd() throws DataSetException {
    if (1 + rowPos > bufLimit) {
      flushIfFull();
    }
    rowBytes[rowPos] = 23;
    rowPos++;
    flushIfFull();
  }

  /**
   * Ends the current record whenever it has body entries, starts the next, then flushes the dirty
   * pages stamped with txStartTime as read after finishRecord and before startRecord.
   */
  final void flushIfFull() throws DataSetException {
    if (rowPos > limitPos) {
      finishRecord();
      long timeStamp = txStartTime;
      startRecord();
      flushDirty(timeStamp);
    }
  }

  /**
   * Begins a transaction's log: sets the header columns with the current time, zeroes txStartTime
   * so this record has no prior link, writes a NAME entry with the connection tag, and ends the
   * record.
   */
  final void logHeader(int txCount, int connectionId) throws DataSetException {
    transactionId = txCount;
    ((Variant)variants[3]).setLong(Variant.currentUTCTimeMillis());
    ((Variant)variants[1]).setInt(connectionId);
    ((Variant)variants[2]).setInt(txCount);
    txStartTime = 0;
    startRecord();
    rowBytes[rowPos] = 20;
    rowPos++;
    // The tag length is written into the two bytes kept here after the tag is copied.
    int oldPos = rowPos;
    rowPos+=2;
    System.arraycopy(connectionTag, 0, rowBytes, rowPos, connectionTag.length);
    rowPos += connectionTag.length;
    Packer.packShort(rowBytes, oldPos, connectionTag.length);
    flushIfFull();
  }

  private static Column makeColumn(String name, int type) throws DataSetException {
    return new Column(name, name, type);
  }

  /**
   * Synchronized so concurrent constructors share one array; it is rebuilt when maxStrLength
   * differs from the cached body column's. Cursors built earlier keep their own codecs, which the
   * constructor derives from the array.
   */
  private static synchronized Column[] sharedColumns(int maxStrLength) throws DataSetException {
    if (columnCache == null || columnCache[5].getMaxInline() != maxStrLength) {
      columnCache = new Column[6];
      columnCache[0] = makeColumn("Length", Variant.INT);
      columnCache[1] = makeColumn("ConId", Variant.INT);
      columnCache[2] = makeColumn("Sequence", Variant.INT);
      columnCache[3] = makeColumn("TimeStamp", Variant.LONG);
      columnCache[4] = makeColumn("PriorLSN", Variant.LONG);
      columnCache[5] = makeColumn("Body", Variant.BYTE_ARRAY);
      columnCache[5].setFixedPrecision(true);
      columnCache[5].setMaxInline(maxStrLength);
    }
    return columnCache;
  }

  public LogCursor(DataStoreConnection activeCursor, StoreFile store, TxContext txContext, Locale locale, int maxStrLength, String serial) throws DataSetException {
    logStore = txContext;
    connection = activeCursor;
    tableData = store;
    lsn = 0;
    // Column 0 uses blockSet directly; columns 1 to 5 get codecs from StoreFile, and rowSize adds
    // up their encoded lengths.
    Column[] defs = sharedColumns(maxStrLength);
    elements = new KeyElement[defs.length];
    variants = new RowVariant[defs.length];
    blockSet = new IntKeyElement();
    elements[0] = blockSet;
    variants[0] = new RowVariant(Variant.INT);
    for (int x=1; x < defs.length; x++) {
      elements[x]=StoreFile.createCodec(defs[x], false, false, 64, false, false, null, locale, null, 0x40000);
      variants[x] = new RowVariant(defs[x].getDataType());
      rowSize += elements[x].computeLength();
    }
    // Three bytes are held back for the BACKLENGTH trailer.
    bufLimit = rowSize - 3;
    allocateBuffer();
    encoder = new StringEncoder();
    decoder = new StringDecoder(false);
    this.logBuf = new byte[rowBytes.length];
    bindBuffer(new BlockScanner(txContext, this));
    StringEncoder tmp = new StringEncoder();
    // The serial is cut to 64 characters and encoded into a 130-byte buffer; connectionTag keeps
    // only as many bytes as the encoder reports.
    if (serial.length() > 64) serial = serial.substring(0, 64);
    byte[] buf = new byte[130];
    tmp.encode(serial, buf, 0, 130, true);
    connectionTag = new byte[tmp._available()];
    System.arraycopy(buf, 0, connectionTag, 0, connectionTag.length);
  }

  /**
   * Log positions of the open transaction: savedLsn where it began (rollback rewinds to it), endLsn
   * the end already flushed, nextLsn the position after the last record written. startPos and
   * endPos bound the bytes of the current record in the log block.
   */
  long savedLsn;
  long endLsn;
  long nextLsn;
  long startPos;
  long endPos;
}
