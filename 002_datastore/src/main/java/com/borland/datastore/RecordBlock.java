/*
 * Manages one page at a time in a linked chain of record blocks. Compact blocks (flag 0x40) hold
 * length-prefixed or codec-packed rows, and other blocks hold fixed-size key/value entries that
 * name child blocks and their record counts. loadBlock sets the shared state (blockId, block,
 * data, dataStart, dataEnd, compact) and attaches the cursor, and most methods call it, so the
 * current page can change under a caller. search positions the cursor and returns a status word
 * that writeRecord, store, storeAll and countTo decode. A full block is split into a newly
 * allocated linked block, and a deletion that leaves a block under half capacity tries to merge
 * with or borrow from a neighbour.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 * This class is used to abstract the physical representation of a DataStream.
 */

class RecordBlock {

        // block header: 9 flags, 11 revision, 15 sequence, 17 data end,
        // 19 previous block, 23 next block, 27 leaf count, 31 record count
	final int getBlockId() { return blockId; }
        /**
         * Reads the 16-bit data end at offset 17, which setDataEnd writes as a high byte at 17 and
         * a low byte at 18.
         */
        final int getDataEnd() { return Packer.unpackShort(data, 17); }
        /**
         * The next and previous links are block ids, and 0 means no neighbour; hasNextBlock,
         * hasPrevBlock and tryMerge all rely on that.
         */
        final int getNextBlockId() { return Packer.unpackInt(data, 23); }
        final int getPrevBlockId() { return Packer.unpackInt(data, 19); }

        /**
         * Logs the old int at offset 31 to the transaction log, when there is one, before
         * overwriting it. In a non-compact block this is the record count of the child named by
         * the leaf count.
         */
        final void setRecordCount(int i) throws DataSetException {
          if (table.txLog != null)
            table.txLog.txLog.logSetInt(block, 31, i);
          Packer.packInt(data, 31, i);
        }
	/**
	 * A compact header is only 27 bytes long, so offsets 27 and 31 hold row data there, and this
	 * getter returns 0 instead of reading them.
	 */
	final int getRecordCount() { return compact? 0 : Packer.unpackInt(data, 31); }
        final void setLeafCount(int i) throws DataSetException {
          if (table.txLog != null)
            table.txLog.txLog.logSetInt(block, 27, i);
          Packer.packInt(data, 27, i); }
	/**
	 * Returns 0 for a compact block for the same reason as getRecordCount: the bytes at offset 27
	 * belong to the data stream.
	 */
	final int getLeafCount() { return compact? 0 : Packer.unpackInt(data, 27); }

	final int getCursorOffset() { return cursor.getCurrentKey(); }
	/**
	 * Falls back to the header's leaf count when the cursor has no previous entry (key 0), so the
	 * first child is the one held in the header.
	 */
	final int getLastOffset() {
          int i = cursor.getPreviousKey();
          return (i == 0)? getLeafCount() : i;
        }

        /**
         * Writes into an arbitrary page pb rather than the current block. It is used to patch a
         * neighbour's link fields without loading that neighbour as the current block.
         */
        private final void writeIntToBlock(PageBuffer pb, int offset, int value) throws DataSetException {
          if (table.txLog != null)
            table.txLog.txLog.logSetInt(pb, offset, value);
          Packer.packInt(pb.data, offset, value);
        }

        /**
         * Points the previous block's next link (offset 23) and the next block's previous link
         * (offset 19) at blockId. relocate uses this so that the neighbours refer to the relocated
         * copy instead of this page.
         */
        private final void clearLinks(int blockId) throws DataSetException {
	  final int prev = getPrevBlockId();
          if (prev != 0)
            writeIntToBlock(table.openRowAccess(prev), 23, blockId);

          final int next = getNextBlockId();
          if (next != 0)
            writeIntToBlock(table.openRowAccess(next), 19, blockId);

          lockedKey = -1;
        }

        /**
         * Copies this block's header and stream into blockIndex, with the stream starting at the
         * 49-byte offset and flag bit 4 set. The target's old contents are logged as an insert
         * before the copy, and the new bytes as a delete after it.
         */
        final void copyToBlock(int blockIndex) throws DataSetException {
          int newStreamStart = headerSizeFor(compact, true);
          PageBuffer p2 = table.openRowAccess(blockIndex);
          byte[] p2Data = p2.data;

          if (table.txLog != null)
            table.txLog.txLog.logInsert(p2, 9, Packer.unpackShort(p2Data, 17)-9);

          System.arraycopy(data, 9, p2Data, 9, dataStart-9);
          System.arraycopy(data, dataStart, p2Data, newStreamStart, dataEnd-dataStart);
          // The stream moves by newStreamStart-dataStart bytes. For example, dataStart 27, dataEnd
          // 100 and a new start of 49 give a new end of 100-(27-49) = 122.
          newStreamStart = dataEnd-(dataStart-newStreamStart);
          Packer.packShort(p2Data, 17, newStreamStart);
	  p2Data[9] |= 4;
          if (table.txLog != null)
            table.txLog.txLog.logDelete(p2, 9, newStreamStart-9);
          lockedKey = -1;
        }

        /**
         * Moves this block's contents to a freshly allocated block and turns this page into a
         * non-compact block whose only child is the new one. The leaf count becomes relocBlockId
         * and the record count becomes index.
         */
        final void relocate(CachedRowCursor cr, int index) throws DataSetException {
	  final int relocBlockId = table.store.allocBlock(table, table.txLog);
	  int newStreamStart = headerSizeFor(compact, false);
	  final int systemId;
          PageBuffer p2 = table.openRowAccess(relocBlockId);
	  byte[] p2Data = p2.data;

	  System.arraycopy(data, 9, p2Data, 9, newStreamStart-9);
	  System.arraycopy(data, dataStart, p2Data, newStreamStart, dataEnd-dataStart);
	  newStreamStart = dataEnd-(dataStart-newStreamStart);
	  Packer.packShort(p2Data, 17, newStreamStart);
	  // The copy is written with the short header, so bit 4 is cleared to keep loadBlock's
	  // header-size calculation consistent with where the stream was placed.
	  p2Data[9] &= ~4;
          if (table.txLog != null)
	    table.txLog.txLog.logDelete(p2, 9, newStreamStart-9);
	  writeLinks(p2);

	  table.markModified();
          if (table.txLog != null)
            table.txLog.txLog.logInsert(block, 9, dataEnd-9);
	  // Clears flag bits 0x40 and 0x02 and sets bit 4. When resetBlock reloads, loadBlock
	  // therefore treats the page as non-compact with a 49-byte header.
	  systemId = data[9] & ~0x42 | 4;
          if (table.txLog != null)
            table.txLog.txLog.logUpdateByte(block, 9, (byte)systemId);
	  data[9] = (byte)systemId;
	  // Must run while this page's old links are still present, because it reads them to find the
	  // neighbours that now have to point at relocBlockId.
	  clearLinks(relocBlockId);

          p2.clearLocked();
          lockedKey = -1;

	  // Empties the page and drops its links. The entry for cr is then written, and the header
	  // child and its count are set.
	  resetBlock(blockId, false, true);
	  writeRecord(cr, null, false);
	  setLeafCount(relocBlockId);
	  setRecordCount(index);
	}

        /**
         * Loads a page and marks the table modified, for callers that are about to rewrite that
         * page.
         */
        private final void seekAndRefresh(int newBlock) throws DataSetException {
          loadBlock(newBlock);
          table.markModified();
        }

        /**
         * Loads block offset, advances the cursor past all of its records, then makes newBlock
         * current.
         */
        void scanBetween(int offset, int newBlock) throws DataSetException {
	  loadBlock(offset);
	  while (cursor.advance()) {}
	  loadBlock(newBlock);
	}

	/**
	 * Returns 49 whenever flag (header bit 4) is set. Otherwise it returns 27 for compact blocks
	 * and 35 for the rest, whose extra 8 bytes hold the leaf count at 27 and the record count at
	 * 31.
	 */
	static final int headerSizeFor(boolean compact, boolean flag) {
          if (flag)
            return 49;
          if (compact)
            return 27;
          return 35;
        }

	/**
	 * Allocates a block and links it directly after this one, moves every record from the chosen
	 * split point onward into it, and places cr in whichever half the split decided. The final
	 * appendRecord registers the new block through lastRecord.
	 */
	private final void splitAndInsert(CachedRowCursor cr, CachedRowCursor lastRecord, int offset, int requiredSpace, boolean compactFormat, boolean appendMode) throws DataSetException {
	  final int split;
	  final int rowCountOffset;
          boolean atFront = true;
	  final int newBlockId = loader.allocBlock(table, table.txLog);
	  final int saveNextBlock = getNextBlockId();

	  // The old next block's previous link must point at the new block before the new block's own
	  // links are written, or the chain would skip it going backwards.
	  if (saveNextBlock != 0) {
            writeIntToBlock(table.openRowAccess(saveNextBlock), 19, newBlockId);
          }

	  rowCountOffset = headerSizeFor(compact, false);
          PageBuffer p2 = table.openRowAccess(newBlockId);

	  final int saveId = blockId;
	  writeHeader(p2, false);
	  Packer.packInt(p2.data, 19, blockId);
	  Packer.packInt(p2.data, 23, saveNextBlock);
          writeIntToBlock(block, 23, newBlockId);

	  cursor.initAt(dataStart, dataEnd);
          // Unless this is a compact append, the loop picks the first record that starts beyond
          // halfCapacity as the split point. atFront records whether the insertion offset falls in
          // the part that moves to the new block.
          if (!compact || !appendMode) {
          killSplit:
          while (true) {
            if (cursor.advance()) {
              if (cursor.start != dataEnd) {
                if (cursor.start > halfCapacity) {
                  if (cursor.recordStart > halfCapacity) {
                    atFront = offset >= cursor.recordStart;
                    break killSplit;
                  }
                  else if (offset <= cursor.recordStart &&
                           cursor.recordStart+requiredSpace > halfCapacity) {
                    atFront = false;
                    break killSplit;
                  }
                }
              }
              else {
                // The walk reached the record at the end of the stream. If the insertion point
                // lies before it, the cursor is rewound and advanced to that record so that split
                // names its start.
                if (offset < cursor.recordStart) {
                  atFront = false;
                  int targetStart = cursor.recordStart;
                  cursor.initAt(dataStart, dataEnd);
                  for (; cursor.advance() && cursor.start != targetStart; ) {}
                }
                break killSplit;
              }
            }
            else {
              atFront = true;
              break killSplit;
            }
          }
          split = cursor.recordStart;
        }
        else {
          // A compact append splits at dataEnd, so nothing is moved and the new record starts the
          // empty new block.
          split = dataEnd;
        }

	int dumpOffset;
	final int dataLength;
        int packedSize = 0;
        boolean avail = true;
        if (dataEnd > dataStart) {
          dumpOffset = cursor.recordStart;
          if (!compact) {
            final int key,value;
            // For a non-compact block, the entry at the split becomes the new block's header child
            // (offsets 27 and 31). If that entry is the one being inserted, cr's key and count are
            // used and avail stops it being written a second time.
            if (split == offset) {
              key = cr.getMark();
              value = cr.lastIndex;
              avail = false;
            }
            else {
              key = cursor.getCurrentKey();
              value = cursor.getCurrentValue();
              if (cursor.advance())
                dumpOffset = cursor.recordStart;
              else
                dumpOffset = dataEnd;
            }
            Packer.packInt(p2.data, 27, key);
            Packer.packInt(p2.data, 31, value);
          }
          if (appendMode)
            dataLength = packedSize = 0;
          else
          if (compact && codec.finished) {
            // In a finished compact codec, the first moving record is re-encoded with a last
            // argument of 0 as the new block's first record. Only the records after it are copied
            // raw.
            codec.setPosition(0);
            packedSize = codec.writeBlock(cursor.gatherBytes(), 0, cursor.getLength(), 0);
            System.arraycopy(codec.getBuffer(), 0, p2.data, rowCountOffset, codec.getPosition());
            if (cursor.advance())
              dataLength = dataEnd-cursor.recordStart;
            else
              dataLength = 0;
          }
          else
            dataLength = dataEnd-dumpOffset;
        }
        else {
          dataLength = dataEnd-cursor.recordStart;
        }
        // Copies the moved bytes after the new block's header and any re-encoded record, then
        // stores the new block's data end as header plus copied plus packed length.
        System.arraycopy(data, cursor.recordStart, p2.data, rowCountOffset+packedSize, dataLength);
        Packer.packShort(p2.data, 17, rowCountOffset+dataLength+packedSize);
        if (table.txLog != null) {
	  table.txLog.txLog.logDelete(p2, 9, rowCountOffset+dataLength+packedSize-9);
          if (dataEnd != split)
            table.txLog.txLog.logInsertBytes(block, split, dataEnd-split);
        }
	// Truncates this block at the split. The bytes cut off were logged above as an insert, so a
	// rollback restores them.
	setDataEnd(split);
	if (avail)
          if (atFront) {
            loadBlock(newBlockId);
            writeRecord(cr, null, false);
          }
          else
            writeRecord(cr, null, false);
	appendRecord(lastRecord, newBlockId);
        p2.clearLocked();
        lockedKey = -1;
      }

	/**
	 * Merges block nBlockId into cBlockId and frees nBlockId. It returns false, after restoring
	 * cBlockId's end to io, when the combined data would not fit. It uses io and no, the two
	 * blocks' data ends that tryMerge recorded.
	 */
	boolean insertRecord(CachedRowCursor cr, int cBlockId, int nBlockId, int io, int no) throws DataSetException {
	  final int newEnd;
	  final int saveNextBlock;
	  final PageBuffer tmp;
          if (!compact && !tryInsertAt(cr, nBlockId, cBlockId))
            return false;

	  loadBlock(cBlockId);
	  table.markModified();
	  // the two blocks together do not fit into one
	  if (dataEnd-dataStart+no-dataStart+49 > capacity && dataEnd != dataStart && no != dataStart) {
            if (table.txLog != null && dataEnd > io)
              table.txLog.txLog.logInsertBytes(block, io, dataEnd-io);
            // io is the end this block had before tryInsertAt wrote into it, so this undoes that
            // write.
            setDataEnd(io);
	    return false;
	  }
	  loadBlock(nBlockId);
	  saveNextBlock = getNextBlockId();

          // The first record of the next block is rewritten into cr and then added to this block.
          // The remaining bytes from newEnd up to no are copied on after it.
          if (dataEnd > dataStart) {
              cursor.initAt(dataStart, dataEnd);
              cursor.advance();
              cursor.writeValue(cr);
              newEnd = cursor.getEnd();
              tmp = block;
              // lockedKey holds the next block's id while its page is still being read through tmp
              // after this block has been loaded.
              lockedKey = blockId;
              table.markModified();
              loadBlock(cBlockId);
              writeRecord(cr, null, false);
              int spaceNeeded = no-newEnd;
              if (table.txLog != null && spaceNeeded > 0)
                table.txLog.txLog.logInsertBytes(tmp, newEnd, spaceNeeded);
              Packer.packShort(tmp.data, 17, newEnd);
              System.arraycopy(tmp.data, newEnd, data, dataEnd, spaceNeeded);
              if (table.txLog != null && spaceNeeded > 0)
                table.txLog.txLog.logDeleteBytes(block, dataEnd, spaceNeeded);
              lockedKey = -1;
              setDataEnd(dataEnd+spaceNeeded);
          }
          else
            loadBlock(cBlockId);
          // cr gets this block's recount and id so the caller can update the entry that refers to
          // it.
          cr.pendingCount2 = seekAndCount(cBlockId);
          cr.fieldCount = cBlockId;
          // This block takes over the next block's forward link, and the block after it is pointed
          // back here before nBlockId is freed.
          setNextBlockId(saveNextBlock);
          if (saveNextBlock != 0) {
            writeIntToBlock(table.openRowAccess(saveNextBlock), 19, cBlockId);
            lockedKey = -1;
          }
          loader.freeBlock(nBlockId, table);
	  return true;
	}

        /**
         * Registers masterData in the next block through its header child, then writes masterData
         * into cBlockId. It returns false, without writing to cBlockId, when cBlockId lacks room
         * for one more record.
         */
        boolean tryInsertAt(CachedRowCursor masterData, int nBlockId, int cBlockId) throws DataSetException {
          loadBlock(nBlockId);
	  appendRecord(masterData, getLeafCount());
          loadBlock(cBlockId);
          if (recordSize(masterData) > capacity-dataEnd)
            return false;
          writeRecord(masterData, null, false);
          return true;
        }

	/**
	 * Used when the next block is fuller than this one. It moves a run of leading records from the
	 * next block into this block so the two end near equal size. It returns false if the next
	 * block has fewer than three records.
	 */
	boolean tryRedistribute(CachedRowCursor cr, CachedRowCursor lastRecord, int cBlockId, int nBlockId, int io, int no) throws DataSetException {
	  final int newBlockSize;
	  int recordCount;
	  final int saveIO;
          if (!compact) {
            if (!tryInsertAt(cr, nBlockId, cBlockId))
              return false;
	    loadBlock(nBlockId);
          }
          cursor.initAt(dataStart, dataEnd);
          recordCount = 0;
          while (cursor.advance())
            ++recordCount;
          // Two records are kept back so that the next block never empties. With 5 records, at
          // most 3 may move.
          recordCount -= 2;
          if (recordCount < 1) {
            if (!compact) {
              loadBlock(cBlockId);
              if (table.txLog != null)
                table.txLog.txLog.logInsertBytes(block, io, dataEnd-io);
              setDataEnd(io);
            }
            return false;
          }
          cursor.initAt(dataStart, dataEnd);
	  table.markModified();
          newBlockSize = 0;
	  cursor.initAt(dataStart, dataEnd);
          cursor.advance();
          cursor.writeValue(cr);
          saveIO = cursor.getEnd();
          seekAndRefresh(cBlockId);
          writeRecord(cr, null, false);
          // Targets half of the size difference. For example, no 3000, saveIO 100 and 1000 bytes
          // used here give (3000-100-1000)/2 = 950, so records are moved until the end passes
          // offset 1050.
          int no2p = ((no-saveIO)-(dataEnd-dataStart))/2; // new data end of block 2
          if (no2p < 0)
            no2p = saveIO+1;
          else
            no2p = saveIO+no2p;
          loadBlock(nBlockId);
          cursor.initAt(dataStart, dataEnd);
          // recordCount bounds the walk so that the two held-back records stay in the next block.
          while (cursor.advance() && cursor.getEnd() <= no2p && recordCount-- > 0) {}
          final PageBuffer splitBlock = block;
          final int tmp = cursor.recordStart;

          lockedKey = blockId;
          if (!compact) {
            setLeafCount(cursor.getCurrentKey());
            setRecordCount(cursor.getCurrentValue());
            cursor.advance();
          }
          cursor.writeRecordWithLength(lastRecord);
          final int no2 = cursor.getEnd();
          loadBlock(cBlockId);
	  if (table.txLog != null)
            table.txLog.txLog.logInsertBytes(splitBlock, dataStart, no2-dataStart);

          // The bytes between the first record's end and the split start are appended to this
          // block and logged as a delete at their new place.
          if (tmp > saveIO) {
            System.arraycopy(splitBlock.data, saveIO, data, dataEnd, tmp-saveIO);
	    if (table.txLog != null)
              table.txLog.txLog.logDeleteBytes(block, dataEnd, tmp-saveIO);
            setDataEnd(dataEnd+tmp-saveIO);
          }
          lockedKey = -1;

          cr.pendingCount2 = seekAndCount(cBlockId);
          cr.fieldCount = cBlockId;
          loadBlock(nBlockId);
          no2p = dataEnd;
          // Rebuilds the next block: it is emptied, lastRecord is written as its first record, and
          // the records from no2 up to the old end (no2p) are shifted in after it.
          setDataEnd(dataStart);
          writeRecord(lastRecord, null, false);

          // now add back records starting at end of last record
          System.arraycopy(data, no2, data, dataEnd, no2p-no2);
          setDataEnd(dataEnd+no2p-no2);
          appendRecord(lastRecord, nBlockId);
	  return true;
	}

        /*
        ** returns true if leaf data redistributed
        */
	boolean tryRebalance(CachedRowCursor cr, CachedRowCursor lastRecord, int cBlockId, int nBlockId, int io, int no) throws DataSetException {
	  final int no2;
          int recordCount;
          final int newBlockSize;
          if (compact) {
            cursor.initAt(dataStart, dataEnd);
            cursor.advance();
            cursor.writeValue(cr);
          }
          else {
            if (!tryInsertAt(cr, nBlockId, nBlockId))
              return false;
          }
	  loadBlock(cBlockId);
          cursor.initAt(dataStart, dataEnd);
          recordCount = 0;
          // Stops on the record whose end is dataEnd, so recordCount excludes the last record and
          // the cursor rests on it.
          while (cursor.advance() && cursor.getEnd() != dataEnd)
            ++recordCount;
          // A compact block with fewer than two records before its last keeps everything, and cr
          // is cleared.
          if (compact && recordCount < 2) {
            cr.clearData();
            return false;
          }
	  table.markModified();
          newBlockSize = 0;
          if (table.txLog != null)
            table.txLog.txLog.logInsertBytes(block, cursor.recordStart, dataEnd-cursor.recordStart);
          final int systemId;
          if (compact) {
            cursor.writeRecord(lastRecord);
            setDataEnd(cursor.recordStart);
            cr.pendingCount2 = seekAndCount(cBlockId);
            cr.fieldCount = cBlockId;
            seekAndRefresh(nBlockId);
            writeRecord(lastRecord, null, false);
            lastRecord.setMark(nBlockId);
            lastRecord.lastIndex = seekAndCount(nBlockId);
          }
          else {
            // In a non-compact block, the moved last entry becomes the next block's header child
            // and count instead of a stream entry.
            systemId = cursor.getCurrentKey();
	    no2 = cursor.getCurrentValue();
            setDataEnd(cursor.recordStart);
            cr.pendingCount2 = seekAndCount(cBlockId);
            cr.fieldCount = cBlockId;
            seekAndRefresh(nBlockId);
            setLeafCount(systemId);
            setRecordCount(no2);
            appendRecord(lastRecord, nBlockId);
          }
	  return true;
	}
	/*
        ** Returns false if the specified blocks could not be merged
	*/
        private boolean tryMerge(CachedRowCursor cr, CachedRowCursor lastRecord, int cBlockId, int nBlockId) throws DataSetException {
	  final int io, no;
          // A zero id means that neighbour does not exist, as tryNeighbour passes 0 to disable one
          // side.
          if (cBlockId == 0 || nBlockId == 0)
            return false;
          loadBlock(cBlockId);
          io = dataEnd;
          loadBlock(nBlockId);
          no = dataEnd;
          // First tries a full merge. If the data cannot fit, it borrows from the fuller side:
          // redistribute when the next block is larger, rebalance when this one is. Equal ends
          // give false.
          if (io+no-dataStart >= capacity || !insertRecord(cr, cBlockId, nBlockId, io, no)) {
	    if (blockId != nBlockId)
              loadBlock(nBlockId);
            if (no > io)
	      return tryRedistribute(cr, lastRecord, cBlockId, nBlockId, io, no);
            else if (no < io)
	      return tryRebalance(cr, lastRecord, cBlockId, nBlockId, io, no);
            else
              return false;
          }
          return true;
	}

        /**
         * Compares cr against the next record, moving into following blocks as needed. It returns
         * 0 once no records remain.
         */
        int readNextRecord(CachedRowCursor cr) throws DataSetException {
          if (hasMoreRecords())
            return cr.compareKey(cursor.nextOffset, data, cursor.dataOffset, cursor.valueLength);
          return 0;
        }

        /**
         * On success this loads the previous block, so the current page changes.
         */
        final boolean hasPrevBlock() throws DataSetException {
          final int prev = getPrevBlockId();
          if (prev > 0) {
            loadBlock(prev);
            return true;
          }
          return false;
        }
        final boolean hasNextBlock() throws DataSetException {
          final int next = getNextBlockId();
          if (next > 0) {
            loadBlock(next);
            return true;
          }
          return false;
        }
        /**
         * Recurses through each following block until a record is found or the chain ends. Each
         * consecutive empty block adds one level of recursion.
         */
        final boolean hasMoreRecords() throws DataSetException {
          if (cursor.advance())
            return true;
          else
            if (hasNextBlock())
              return hasMoreRecords();
          return false;
        }

	/**
	 * mode 1 disables the previous neighbour and mode 3 the next one. The first tryMerge treats
	 * this block as current; the second treats the previous block as current and this block as its
	 * next.
	 */
	private final boolean tryNeighbour(CachedRowCursor masterData, CachedRowCursor lastRecord, int mode) throws DataSetException {
          final int l, nBlockId;
	  final int cBlockId = blockId;
	  if (mode == 1)
	    l = 0;
	  else
	    l = getPrevBlockId();
	  if (mode == 3)
	    nBlockId = 0;
	  else
	    nBlockId = getNextBlockId();

          // merge with the next block first, then with the previous one
          return (tryMerge(masterData, lastRecord, cBlockId, nBlockId) ||
                  tryMerge(masterData, lastRecord, l, cBlockId));
	}

	/**
	 * Delete records.
	 * @return Number of records deleted.
	 */
	final int storeAll(CachedRowCursor cr, CachedRowCursor clonedCr, int mode, boolean deleteAll) throws DataSetException {
	  // Runs when deleteAll is set or the search status has both 0x100 and 0x200 set (768).
	  // Otherwise nothing is deleted and 0 is returned.
	  int uniqueTest = search(cr);
	  boolean found = false;
          if (deleteAll || (uniqueTest&0x300) == 768) {
            int restartTestId = -1;
            int testResult = -1;

            int total = 0;
            final int start = cursor.recordStart;

            int candidateCount;
            final int lastSub = getLastOffset();

            while (true) {
              candidateCount = cursor.getCurrentKey();
              final int currentTotal = cursor.getCurrentValue();
              final int lastEnd = cursor.recordStart;

              // Each time the following entry matches (or deleteAll forces 513), the entry under
              // the cursor has its count added to total and its child block freed. The walk then
              // continues from the entry that matched.
              if (cursor.advance()) {
                if (deleteAll)
                  testResult = 513;
                else
                  testResult = cr.compareKey(cursor.nextOffset, data, cursor.dataOffset, cursor.valueLength);

                if (testResult == 513 || (testResult&0x300) == 768) {
                  total += currentTotal;
                  found = true;

                  loader.freeBlock(candidateCount, table);
                  continue;
                }
              }

              // Removes the passed entries, from start up to lastEnd, by shifting the tail of the
              // stream down over them.
              if (found) {
                if (table.txLog != null)
                  table.txLog.txLog.logInsertBytes(block, start, lastEnd-start);
                System.arraycopy(data, lastEnd, data, start, dataEnd-lastEnd);
                setDataEnd(dataEnd-(lastEnd-start));
              }
              break;
            }

            boolean tested;
            if (found) {
              // A block left under half full tries its neighbours unless mode is 0.
              if (dataEnd < halfCapacity && mode != 0)
                tested = tryNeighbour(cr, clonedCr, mode);
              else
                tested = false;

              if (!tested)
                cr.clearData();
              split = true;

              // Relinks the chain so that block lastSub points forward to candidateCount and back
              // again, skipping the freed blocks.
              loadBlock(lastSub);
              table.markModified();

              setNextBlockId(candidateCount);
              loadBlock(candidateCount);
              table.markModified();

              setPrevBlockId(lastSub);

              return total;
            }
          }
          return 0;
	}

	/**
	 * Deletes the record matching cr. A compact block replaces the record
	 * in place when cr carries a replacement that fits.
	 */
	void store(CachedRowCursor cr, CachedRowCursor lastRecord, int mode) throws DataSetException {
	  final int status = search(cr);
	  boolean merged = false;
	  final boolean wildMatch = (status&0x300) == 768;
	  // Non-compact blocks always take the delete path. Compact blocks take it only on an exact
	  // status of 513 or on both bits 0x300.
	  if (!compact || status == 513 || wildMatch) {
	    // A compact record whose blobs were not removed is rewritten in place when its new length
	    // fits. A growth of 4 bytes, for example, needs at least 4 free bytes before capacity.
	    if (compact && cr.blobs != null) {
	      if (cr.blobs.removed)
	        cr.blobs.page.prepareRowDelete();
	      else {
	        cr.blobs.page.prepareRowUpdate();
	        cr.writeRow();
	        final int end = cursor.getEnd();
	        final int oldSize = end-cursor.recordStart;
	        final int growth = cr.blobs.length-cursor.valueLength;
	        if (growth <= 0 || capacity-dataEnd >= growth) {
	          table.markModified();
	          if (table.txLog != null)
	            table.txLog.txLog.logInsertBytes(block, cursor.recordStart, oldSize);
	          if (growth != 0) {
	            // Moves the rest of the stream by growth bytes, up or down, before the
	            // length-prefixed replacement is written at recordStart.
	            System.arraycopy(data, end, data, end+growth, dataEnd-end);
	            dataEnd += growth;
	            setDataEnd(dataEnd);
	          }
	          PackedBuffer.writeLengthPrefixed(cr.blobs.bytes, cr.blobs.length, data, cursor.recordStart);
	          if (table.txLog != null)
	            table.txLog.txLog.logDeleteBytes(block, cursor.recordStart, oldSize+growth);
	          cr.blobs.modified = true;
	          return;
	        }
	      }
	    }
	    // Flag bit 0x10 adds a raw copy of the deleted record to the transaction log.
	    if (table.txLog != null && (flags&0x10) != 0)
	      table.txLog.txLog.logRawRecord(18, table.currentRow, cursor.gatherBytes(), cursor.getLength());
	    if (compact && listener != null)
	      cr.notifyDelete();
	    split = true;
	    table.markModified();
	    final int end, removeStart;
	    // A status with 0x100 and no wild match removes the span from the cursor's offset up to
	    // recordStart. Otherwise the current record is removed, and the cursor is advanced to the
	    // one after it.
	    if (!wildMatch && (status&0x100) == 256) {
	      end = cursor.recordStart;
	      removeStart = cursor.getOffset();
	    }
	    else {
	      end = cursor.getEnd();
	      removeStart = cursor.recordStart;
	      cursor.advance();
	    }
	    // When records follow, the next record is read into cr, the block is cut at removeStart,
	    // and cr is written back through writeRecord. This lets it be re-encoded against its new
	    // predecessor before the rest of the tail is reattached.
	    if (end < dataEnd) {
	      final int oldEnd = dataEnd;
	      final int tail = cursor.getEnd();
	      if (table.txLog != null)
	        table.txLog.txLog.logInsertBytes(block, removeStart, tail-removeStart);
	      cursor.writeRecordWithLength(cr);
	      setDataEnd(removeStart);
	      writeRecord(cr, null, false);
	      if (tail < oldEnd) {
	        final int rest = oldEnd-tail;
	        System.arraycopy(data, tail, data, dataEnd, rest);
	        setDataEnd(dataEnd+rest);
	      }
	    }
	    else {
	      if (table.txLog != null)
	        table.txLog.txLog.logInsertBytes(block, removeStart, end-removeStart);
	      // Removing the only record at dataStart first copies that record's value into cr, then
	      // empties the block.
	      if (cursor.recordStart == dataStart) {
	        cursor.initAt(dataStart, dataEnd);
	        cursor.advance();
	        cursor.writeValue(cr);
	        setDataEnd(cursor.recordStart);
	      }
	      else
	        setDataEnd(cursor.recordStart);
	    }
	    // A block under half capacity tries its neighbours. A removed first record in a block that
	    // still has data (mode not 1) updates its parent's entry through appendRecord.
	    if (lastRecord != null && mode != 0) {
	      if (dataEnd < halfCapacity)
	        merged = tryNeighbour(cr, lastRecord, mode);
	      else if (removeStart == dataStart && dataEnd > dataStart && mode != 1) {
	        appendRecord(lastRecord, blockId);
	        merged = true;
	      }
	    }
	    if (!merged)
	      cr.clearData();
	  }
	}

	/**
	 * Inserts masterData at its sorted place or at the end, splitting the block when it lacks
	 * room. An exact match (status 513) writes nothing.
	 */
	final void writeRecord(CachedRowCursor masterData, CachedRowCursor lastRecord, boolean appendMode) throws DataSetException {
	  boolean splitRequired = false;
	  int noldStart;
	  final int r, bLen, dumpOffsetStart;
          if (appendMode) {
            if (compact && !cursor.eof) {
              final int length = masterData.getLength();
              // fast case - data can be entered without adjustment to
              // following records
              if (dataEnd+length+2 < capacity) {
                appendRecordRaw(masterData, length);
                return;
              }
            }
            // resetCursor's status of 2 has no 0x100 bit, so it falls through to the append branch
            // below.
            noldStart = resetCursor();
          }
          else
            // common case
            noldStart = search(masterData);

	  // Status 260 means the key sorts before every record, so the record is inserted at dataStart
	  // with no previous match length.
	  if ((noldStart&0x104) == 260) {
            dumpOffsetStart = dataStart;
            bLen = 0;
            noldStart = masterData.matchOffset;
	  }
          else
	  if (noldStart == 513)
            return;
          else
          if ((noldStart&0x100) == 256) {
            // insert
            dumpOffsetStart = cursor.recordStart;
            bLen = masterData.previousMatchOffset;
            noldStart = masterData.matchOffset;
          }
          else {
            // append
            splitRequired = true;
            // Append places the record after the cursor's record and needs no following record to
            // be rewritten.
            dumpOffsetStart = cursor.getEnd();
            bLen = masterData.matchOffset;
            noldStart = 0;

          }

	  table.markModified();
          split = true;

          // In a compact block whose cursor reached eof, records are packed through codec. When
          // inserting, the following record is re-packed too, and packedSizeDiff is the net growth
          // of the stream.
          if (compact && cursor.eof) {
            codec.setPosition(0);
            int packedSize = codec.writeBlock(masterData.getRowBytes(), 0, masterData.getLength(), bLen);
            final int packedSizeDiff, oldSize;
            if (splitRequired) {
              packedSizeDiff = packedSize;
              oldSize = 0;
            }
            else {
              oldSize = cursor.getEnd()-dumpOffsetStart;
              packedSize = codec.writeBlock(cursor.gatherBytes(), 0, cursor.getLength(), noldStart);
              packedSizeDiff = packedSize-oldSize;
            }
            if (capacity-dataEnd < packedSizeDiff) {
              splitAndInsert(masterData, lastRecord, dumpOffsetStart, packedSizeDiff, splitRequired, appendMode);
            }
            else {
              if (!splitRequired) {
                if (table.txLog != null)
                  table.txLog.txLog.logInsertBytes(block, dumpOffsetStart, oldSize);
                // Opens a gap of packedSizeDiff bytes at the insertion point by shifting the tail.
                // System.arraycopy handles the overlapping ranges.
                System.arraycopy(data, dumpOffsetStart, data, dumpOffsetStart+packedSizeDiff, dataEnd-dumpOffsetStart);
              }
	      System.arraycopy(codec.getBuffer(), 0, data, dumpOffsetStart, packedSize);
              if (table.txLog != null)
	        table.txLog.txLog.logDeleteBytes(block, dumpOffsetStart, packedSize);
	      setDataEnd(dataEnd+packedSizeDiff);
              if (lastRecord != null)
                lastRecord.clearData();
            }
          }
          else {
	  // Compact records take 2 bytes of length plus the row. Non-compact entries take a fixed
	  // codec.limit bytes.
	  r = recordSize(masterData);
	  if (capacity-dataEnd < r)
	    splitAndInsert(masterData, lastRecord, dumpOffsetStart, r, splitRequired, appendMode);
	  else {
            if (!splitRequired)
	      System.arraycopy(data, dumpOffsetStart, data, dumpOffsetStart+r, dataEnd-dumpOffsetStart);
            if (compact)
	      PackedBuffer.writeLengthPrefixed(masterData.getRowBytes(), masterData.getLength(), data, dumpOffsetStart);
            else
              codec.writeHeader(masterData.getRowBytes(), masterData.getMark(), masterData.lastIndex, data, dumpOffsetStart);
            if (table.txLog != null)
              table.txLog.txLog.logDeleteBytes(block, dumpOffsetStart, r);
	      setDataEnd(dataEnd+r);
              if (lastRecord != null)
                lastRecord.clearData();
            }
          }
	}

        /**
         * Writes r bytes with a 2-byte length prefix at dataEnd, so the stream grows by r+2.
         */
        private final void appendRecordRaw(CachedRowCursor cr, int r) throws DataSetException {
	  table.markModified();
          PackedBuffer.writeLengthPrefixed(cr.rowBytes, r, data, dataEnd);
          split = true;
          if (table.txLog != null)
            table.txLog.txLog.logDeleteBytes(block, dataEnd, r+2);
          setDataEnd(dataEnd+r+2);
        }

	/**
	 * Stores the values that writeLinks later writes at offsets 11 (revision) and 15 (sequence) of
	 * any header it builds.
	 */
	final void setSequenceAndRevision(int blockId, int sequenceNumber) {
	  revision = blockId;
	  sequence = sequenceNumber;
	}

        /**
         * Moves the cursor past the last record and returns status 2, which writeRecord treats as
         * an append.
         */
        int resetCursor() {
          cursor.moveToEnd();
          return 2;
        }

        /**
         * Loads slot and counts its records, leaving slot as the current block.
         */
        int seekAndCount(int slot) throws DataSetException {
          loadBlock(slot);
          return countRecords();
        }

        // compact blocks count their entries, other blocks sum the counts of their leaves
        private int countRecords() {
          int count;
          if (compact) {
            count = 0;
            while (cursor.advance())
              ++count;
          }
          else {
            // Starts from the header child's count, then adds each stream entry's count.
            count = getRecordCount();
            while (cursor.advance())
              count += cursor.getCurrentValue();
          }
          return count;
        }

        /**
         * Gives the bytes a record will occupy: the 2-byte length prefix plus the row for compact
         * blocks, and the fixed entry size otherwise.
         */
        private final int recordSize(CachedRowCursor cr) {
          if (compact)
            return 2+cr.getLength();
          return codec.limit;
        }

        /**
         * Positions the cursor at the given record in the current block and
         * returns the result of the comparison.
         */
        final int search(CachedRowCursor masterData) {
          final boolean closed = masterData.closed;
	  int comparison;
	  masterData.resetCompare();

          // Binary search over fixed-size entries. Each key sits 8 bytes into its entry. For
          // example, five entries give high = 4.
          if (!compact) {
            int low = 0;
            final int recordSize = cursor.headerSize;
            final int valueLength = cursor.valueLength;
            int high = (dataEnd-dataStart)/recordSize-1;
            final int last = high;
            final int compareKey = dataStart+8;
            int bit = -1;

	    // An empty block returns 2 with the cursor at the start, which callers treat as an append.
	    if (high < 0) {
              cursor.initAt(dataStart, dataEnd);
	      return 2;
            }
            while (true) {
              final int mid = (low+high)/2;
              int slot;

	      comparison = masterData.compareKey(0, data, compareKey+mid*recordSize, valueLength);

              // When closed is set, an equal match (768) is treated like an exact one. Equal
              // results then move low up to find the last match; when closed is clear, high moves
              // down to find the first.
              if (comparison != 513 && (!closed || comparison != 768)) {
                if (comparison == 2) {
                  if (low < high) {
                    low = mid+1;
                    continue;
                  }
                  slot = mid;
                  // A search that ended before the last entry moves one slot forward. It reports
                  // the last comparison that sent high down, or -1 if there was none.
                  if (high < last) {
                    ++slot;
                    comparison = bit;
                  }
                }
                else {
                  if (high > low) {
                    bit = comparison;
                    high = mid-1;
                    continue;
                  }
                  slot = mid;
                }
              }
              else if (!closed) {
                if (high != mid) {
                  high = mid;
                  continue;
                }
                slot = mid;
              }
              else {
                if (low != mid) {
                  low = mid;
                  continue;
                }
                if (low == high)
                  slot = mid;
                else {
                  // With low and high adjacent, low is kept unless the high entry is also an exact
                  // match.
                  comparison = masterData.compareKey(0, data, compareKey+high*recordSize, valueLength);
                  if (comparison == 513)
                    slot = high;
                  else {
                    comparison = 513;
                    slot = mid;
                  }
                }
              }
              cursor.positionAt(dataStart+slot*recordSize);
              break;
            }
          } // node type
          else {
            cursor.initAt(dataStart, dataEnd);
            // Compact blocks are scanned linearly. A closed match walks forward to the last record
            // with the same result and then rescans from the start to reach it, because the cursor
            // only moves forward.
            comparison = cursor.scanFrom(masterData);
            if (closed && (comparison == 513 || comparison == 768)) {
              final int first = comparison;
              int lastMatch = cursor.recordStart;
              while (cursor.advance()) {
                if (masterData.matchOffset >= cursor.nextOffset)
                  comparison = masterData.compareKey(cursor.nextOffset, data, cursor.dataOffset, cursor.valueLength);
                if (comparison != first)
                  break;
                lastMatch = cursor.recordStart;
              }
              comparison = first;
              if (lastMatch != cursor.recordStart)
                for (cursor.initAt(dataStart, dataEnd); cursor.advance() && cursor.recordStart < lastMatch; ) {}
            }
          }

          // Adding 0x104 marks "before the first record". writeRecord and countTo test for
          // 260 to insert at dataStart or return slot 0.
          if (cursor.recordStart == dataStart && (comparison&0x100) != 0 && (!closed || compact || comparison != 768)) {
            // first record and key precedes all records
            comparison |= 0x104;
          }
          return comparison;

        }

	private void appendRecord(CachedRowCursor masterData, int blockId) throws DataSetException {
	  // Records the block's record count in masterData before descending, because seekAndCount
	  // reloads blockId.
	  masterData.lastIndex = seekAndCount(blockId);
	  // follow the leaf links down to a compact block
	  while (!compact)
	    loadBlock(getLeafCount());
	  cursor.initAt(dataStart, dataEnd);
	  cursor.advance();
	  cursor.writeAt(masterData, blockId, masterData.lastIndex);
	}

        /**
         * Updates the cached end and the header bytes without logging, so callers log the change
         * themselves when needed.
         */
        final void setDataEnd(int value) {
          dataEnd = value;
          data[17] = (byte)(value >> 8);
          data[18] = (byte)value;
        }

        /**
        ** Reset so that stream is empty, new blockId is set and
        ** the block has no neighbours.
        */
	final void resetBlock(int blockId, boolean compact, boolean flag) throws DataSetException {
          // Loaded first so that the header and links are written into blockId's own page.
          loadBlock(blockId);
	  table.markModified();
	  if (compact)
	    this.compact = true;
	  else {
	    if (this.compact) {
	      this.compact = false;
	    }
	    // A non-compact block starts with no header child.
	    setLeafCount(0);
	  }
	  dataStart = headerSizeFor(compact, flag);
	  writeHeader(block, flag);

          if (table.txLog != null)
            table.txLog.txLog.logUpdateShort(block, 17, (short)dataStart);
	  setDataEnd(dataStart);

	  setPrevBlockId(0);
	  setNextBlockId(0);
          // Reloading rereads the flags byte just written, so compact and dataStart match the new
          // header.
          loadBlock(blockId);
	}

	/**
	 * Fetches the page only when the id changes or the buffer now holds another page. The flags
	 * byte is reread on every call, so compact and dataStart follow any header change.
	 */
	void loadBlock(int newBlockId) throws DataSetException {
          if (blockId != newBlockId || block.pageNo != newBlockId) {
            blockId = newBlockId;
            block = loader.getOrLoadPage(newBlockId, table);

	    data = block.data;
	    dataEnd = getDataEnd();
	  }

	  final int systemId = data[9]&0x000000FF;
	  compact = (systemId&0x40) != 0;
	  dataStart = headerSizeFor(compact, (systemId&4) != 0);
	  cursor.attach(this, dataStart);
	}

        int getCapacity() { return capacity; }

        /**
         * Finds the entry whose key is p1 and overwrites its count with p2. When p1 is the header
         * child, it writes the header count at offset 31 instead.
         */
        final void updateRecordOffset(int p1, int p2) throws DataSetException {
          cursor.initAt(dataStart, dataEnd);
	  if (getLeafCount() != p1) {
            while (cursor.advance()) {
              if (cursor.getCurrentKey() == p1) {
		cursor.writeInt(cursor.getCurrent(), p2);
                break;
              }
            }
          }
          else
            cursor.writeInt(31, p2);
        }

        /**
         * Logs the old link before writing the new next-block id at offset 23.
         */
        void setNextBlockId(int nextBlockId) throws DataSetException {
          if (table.txLog != null)
            table.txLog.txLog.logSetInt(block, 23, nextBlockId);
	  Packer.packInt(data, 23, nextBlockId);
        }

        /**
         * Logs the old link before writing the new previous-block id at offset 19.
         */
        void setPrevBlockId(int prevBlockId) throws DataSetException {
          if (table.txLog != null)
            table.txLog.txLog.logSetInt(block, 19, prevBlockId);
	  Packer.packInt(data, 19, prevBlockId);
        }

	/**
	 * Writes the stored revision and sequence into pb's header, logging both fields first when a
	 * transaction log exists.
	 */
	private final void writeLinks(PageBuffer pb) throws DataSetException {
          if (table.txLog != null) {
            table.txLog.txLog.logSetInt(pb, 11, revision);
            table.txLog.txLog.logUpdateShort(pb, 15, (short)sequence);
          }
          Packer.packInt(pb.data, 11, revision);
          Packer.packShort(pb.data, 15, sequence);
	}

        /**
        ** Sets the flags byte of the block header
        */
 	private final void writeHeader(PageBuffer pb, boolean splitRequired) throws DataSetException {
          // A compact header gets 0x40 and, when the cursor is at eof, 0x02. These are the two
          // bits relocate clears when it turns a page non-compact.
          int systemId = compact? (byte)(flags|0x40|
                                   (cursor.eof? 2:0)
                                                             ) : (byte)flags;
	  if (splitRequired)
            systemId |= 4;
          if (table.txLog != null)
            table.txLog.txLog.logUpdateByte(pb, 9, (byte)systemId);
	  pb.data[9] = (byte)systemId;
	  writeLinks(pb);
        }

        final int countTo(int matchStatus, CachedRowCursor masterData) {
          // Returns the number of records before the cursor position, and 0 for status 260.
          // Compact blocks use the cursor's blockCount, and others sum the header count and the
          // counts of the entries before the position.
          if ((matchStatus&0x104) == 260)
            return 0;
          boolean appendMode = (matchStatus&0x100) == 256 && (!compact && !masterData.closed || (matchStatus&0x300) != 768);
          if (compact)
            return cursor.blockCount-1;
          int test;
          if (appendMode)
            test = cursor.getOffset();
          else
            test = cursor.recordStart;
          cursor.initAt(dataStart, dataEnd);
	  int count = getRecordCount();
	  while (cursor.advance() && cursor.recordStart < test)
            count += cursor.getCurrentValue();
          if (appendMode)
            cursor.advance();
          return count;
        }

        /**
         * Moves the cursor to the entry that holds the record numbered by slack,
         * reducing slack by the counts of the entries passed.
         */
        final int childFor(CachedRowCursor cr) {
          int r;
          cr.resetCompare();
          cursor.initAt(dataStart, dataEnd);

          // Reads offset 31 directly, not through getRecordCount, which would return 0 for a
          // compact block. For example, with slack 7, a header count of 5 and entries of 3 and 4,
          // slack becomes 2 and the entry of 3 is chosen.
          r = Packer.unpackInt(data, 31);
          if (r > slack)
            return 260;
          slack -= r;
          while (cursor.advance()) {
            r = cursor.getCurrentValue();
            if (r > slack)
              return 2;
            slack -= r;
          }
          // A slack beyond every entry is incremented, and the cursor is left past the last entry.
          slack++;

          return 2;
        }

        /**
         * True only when blockId is current and its buffer still holds that page.
         */
        final boolean isBlockLoaded(int i) { return blockId == i && block.pageNo == blockId; }

        RecordBuffer cursor;
        byte[] data;
        private StoreFile loader;
        PageBuffer block;
        PackedBuffer codec;
        /**
         * dataStart and dataEnd are the current page's cached stream bounds. slack is the position
         * that childFor consumes. lockedKey holds a block id while that page is borrowed during a
         * move, and -1 otherwise.
         */
        int blockId, dataStart, dataEnd, slack,
            quarterCapacity, capacity, halfCapacity,
            lockedKey,
            revision,
            sequence;
        /**
         * split is set to true by every write or delete here and is never cleared in this class.
         */
        boolean compact, split;
        int flags;
        IndexInfo listener;
        RowCursor table;
        StreamProperties properties;


        /**
         * These are the mode values for store and storeAll: 0 skips neighbour merging, 1 skips the
         * previous neighbour, and 3 skips the next.
         */
        static final int SEEK_LAST = 3,
                         SEEK_PREV = 2,
                         SEEK_NEXT = 1,
                         SEEK_EXACT = 0;

      /**
       * blockId starts at -1, so the first loadBlock with any other id fetches its page. The half
       * and quarter capacities are fixed here from capacity.
       */
      RecordBlock(StreamProperties db, RowCursor ts, RecordBuffer cursor, PackedBuffer codec, int capacity) {

	flags = db.flags;
	listener = db.blobWriter;
	loader = db.storeFile;

	table = ts;
        this.cursor = cursor;
        this.codec = codec;
	blockId = -1;
        lockedKey = -1;

	this.capacity = capacity;
	halfCapacity = capacity/2;
	quarterCapacity = capacity/4;
	properties = db;
      }
}
