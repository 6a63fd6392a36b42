/*
 * Keeps an append-only log in fixed-size blocks in a primary file and an optional mirror; each
 * block has a 9-byte header (file id, store index, 16-bit block id, used length) and payload up to
 * blockSize-1. Positions are longs with the store index in the upper 32 bits and the file offset
 * below. Appends fill the in-memory tail block current, full blocks are written in order from
 * nextFlushBlock, and the partly filled tail alternates between its own slot and the next. recover
 * scans headers for the last valid block, restores tail copies and levels the mirror with the
 * longer file.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.jb.util.EventMulticaster;

import java.io.File;

class TransactionBlockStore
  extends CursorBase {
  private boolean flushing;
  private EventMulticaster listeners;
  /**
   * Lowest block not yet written by flushUpTo; blocks below it have already been written out.
   */
  private int nextFlushBlock;
  /**
   * File offset where the current tail block starts, current.hits * blockSize.
   */
  int boundary;
  /**
   * In-memory tail block being appended to; its hits field holds the block number and size its
   * used length.
   */
  BlockCacheEntry current;
  /**
   * Block number fetchBlock is reading, which canRead and canWrite refuse to hand back.
   */
  private int currentBlock;
  /**
   * Blocks at or above this number may not be written back by canWrite; Integer.MAX_VALUE means no
   * limit.
   */
  private int checkpoint;
  /**
   * Entry flushUpTo reuses to fetch each block it writes; null until appendRecord runs, and
   * advanceBlock skips its flush while it is null.
   */
  private BlockCacheEntry activeTx;
  private BlockStream primaryStream;
  private BlockStream mirrorStream;
  private int storeId;
  private int blockSize;
  private int payloadSize;
  /**
   * Last payload position, blockSize - 1; a block whose used length reaches it is full.
   */
  private int maxOffset;
  /**
   * Singly linked list, through next, of entries whose blocks canWrite must not write back.
   */
  private BlockCacheEntry lockList;
  private IoErrorListener journal;
  private String primaryName;
  private String mirrorName;
  private String storeName;
  int storeIndex;
  private int fileId;
  /**
   * Remaining byte budget: starts at storeId less 10 per block, then drops by blockSize per new
   * block and by the start position in appendRecord.
   */
  private int freeBytes;
  private TxContext owner;
  private boolean readOnly;
  /**
   * Chooses whether the next tail write goes to the slot after the block (true) or to its own
   * slot.
   */
  private boolean flipNext;
  private byte[] scratchBuf;
  boolean writing;
  private BufferCache blockCache;
  /**
   * Shared across instances; packHeader and unpackHeader use them under the class lock.
   */
  private static StringEncoder encoder = new StringEncoder();
  private static StringDecoder decoder = new StringDecoder(true);
  private boolean initialized;
  private long baseOffset = -1L;
  private byte[] tailBuf;

  /**
   * Starts with no store index, no block being read, no checkpoint limit, and the first tail write
   * aimed at the next slot.
   */
  public TransactionBlockStore() {
    this.storeIndex = -1;
    currentBlock = -1;
    checkpoint = Integer.MAX_VALUE;
    flipNext = true;
    current = new BlockCacheEntry();
  }

  boolean needsRecovery() {
    return false;
  }

  final void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  final void setJournal(IoErrorListener journal) {
    this.journal = journal;
    primaryStream.setListener(journal);
    if (mirrorStream != null) {
      mirrorStream.setListener(journal);
    }
  }

  /**
   * Unlinks entry from the lock list if present and, found or not, clears its link, block number
   * and header so a later fetchBlock reloads it.
   */
  final synchronized void removeFromLockList(BlockCacheEntry entry) {
    entry.header = null;
    BlockCacheEntry node = this.lockList;
    if (node == entry) {
      this.lockList = this.lockList.next;
    }
    else if (node != null) {
      do {
        if (node == null) {
          entry.hits = -1;
          entry.next = null;
          return;
        }

        BlockCacheEntry previous = node;
        node = node.next;
        if (node == entry) {
          previous.next = node.next;
          break;
        }
      }
      while (true);
    }

    entry.hits = -1;
    entry.next = null;
  }

  final boolean hasLocks() {
    return this.lockList != null;
  }

  /**
   * Prepends entry, so canWrite refuses its block until removeFromLockList unlinks it.
   */
  final synchronized void pushLock(BlockCacheEntry entry) {
    entry.next = this.lockList;
    this.lockList = entry;
  }

  /**
   * Writes pending data through the context while a tail page exists, closes both streams and
   * drops all references, including current.
   */
  final void close(TxContext context) throws DataSetException {
    if (primaryStream != null) {
      if (current.owner != null) {
        context.flushPending();
      }

      primaryStream.closeFiles();
      if (mirrorStream != null) {
        mirrorStream.closeFiles();
        mirrorStream = null;
      }

      primaryStream = null;
      currentBlock = -1;
    }

    this.owner = null;
    this.listeners = null;

    this.journal = null;
    this.activeTx = null;
    this.current = null;
    this.scratchBuf = null;
    this.tailBuf = null;
  }

  /**
   * Allocates a cache page for the block under the cache lock, then fills it from the primary file
   * with the block id checked.
   */
  private final PageBuffer loadBlock(BlockCacheEntry entry, int blockNo) throws DataSetException {
    int block = blockNo;
    PageBuffer page;
    synchronized (blockCache) {
      page = blockCache.allocate(blockNo, this.blockSize, this, this);
    }

    this.readAndVerify(this.primaryStream, page.data, entry, block, true);
    return page;
  }

  /**
   * Reads one block at blockNo * blockSize and rejects it unless file id and store index match,
   * the used length is at most maxOffset and, when checkId is set, the header id equals the block
   * number's low 16 bits; e.g. block 65537 must carry id 1. The error reports the position
   * combined with the store index. entry.id is set before the check, so it changes even on
   * failure.
   */
  private final void readAndVerify(BlockStream stream, byte[] buf, BlockCacheEntry entry, int blockNo, boolean checkId) throws DataSetException {
    long position = (long) blockNo * (long) this.blockSize;
    stream.readVerified(position, buf, 0, this.blockSize);
    entry.id = readShort(buf, 5);
    if (readShort(buf, 1) != this.fileId || readShort(buf, 3) != this.storeIndex || readShort(buf, 7) > this.maxOffset || checkId && entry.id != (blockNo & 65535)) {
      TxException.throwInvalidLsn(stream.fileName, ((long) this.storeIndex << 32) + position);
    }

  }

  /**
   * Reuses entry when it already holds this block of this store; otherwise looks the page up in
   * the cache, first without and then with the cache lock, and loads it from disk only if both
   * miss.
   */
  final PageBuffer fetchBlock(BlockCacheEntry entry, int blockNo) throws DataSetException {
    if (entry.hits != blockNo || entry.owner == null || entry.header != this) {
      PageBuffer page = null;
      this.currentBlock = blockNo;
      page = blockCache.find(blockNo, this, this);
      if (page == null) {
        synchronized (blockCache) {
          page = blockCache.find(blockNo, this, this);
        }

        if (page == null) {
          page = this.loadBlock(entry, blockNo);
        }
      }

      ++super.targetOrdinal;
      int used = readShort(page.data, 7);
      int block;
      // Before any tail exists, a partly filled block may have a newer copy in the next slot: its
      // header is read into the same page, and if its id matches and its used length is larger
      // that copy is kept, otherwise the original block is read back over it.
      if (this.current.size == 0 && used < page.data.length - 1) {
        block = blockNo;
        int id = readShort(page.data, 5);
        if (this.readHeaderAt(this.primaryStream, page.data, entry, blockNo + 1) == id && readShort(page.data, 7) > used) {
          used = readShort(page.data, 7);
          block = blockNo + 1;
        }

        if (block == blockNo) {
          this.readAndVerify(this.primaryStream, page.data, entry, block, true);
        }
      }

      // Keeps page, data, block number and used length in entry so the next call for the same
      // block returns at once.
      entry.owner = page;
      entry.data = page.data;
      entry.hits = blockNo;
      entry.size = used;
      entry.id = readShort(page.data, 5);
    }

    return entry.owner;
  }

  /**
   * Gets or allocates the page for blockNo, sets its owner flags, bit 2 and accessMode under the
   * cache lock, then writes a fresh header whose used length is 9, the payload start.
   */
  private final PageBuffer createBlock(int blockNo) throws DataSetException {
    this.currentBlock = blockNo;
    PageBuffer page;
    synchronized (blockCache) {
      ++super.sourceOrdinal;
      page = blockCache.find(blockNo, this, this);
      if (page == null) {
        page = blockCache.allocate(blockNo, this.blockSize, this, this);
      }

      page.setOwnerFlags();
      page.flags |= super.accessMode | 2;
      ++super.rowCount;
    }

    // block header: file id, store index, block number, used length
    writeShort(page.data, 1, this.fileId);
    writeShort(page.data, 3, this.storeIndex);
    writeShort(page.data, 5, blockNo);
    writeShort(page.data, 7, 9);
    ++super.targetOrdinal;
    return page;
  }

  /**
   * Makes block current.hits a fresh empty tail: clears page flag bits 128 and 256 so no sync or
   * next-slot write is pending, charges blockSize to freeBytes and aims the first tail write at
   * the next slot.
   */
  private final void startNewBlock() throws DataSetException {
    this.current.owner = this.createBlock(this.current.hits);
    this.current.owner.flags &= -385;
    this.current.data = this.current.owner.data;
    this.current.size = 9;
    this.freeBytes -= this.blockSize;
    this.flipNext = true;
  }

  /**
   * Locks the tail block against write-back until removeFromLockList.
   */
  final void flushCurrent() throws DataSetException {
    this.pushLock(this.current);
  }

  /**
   * Moves to the next block number, first writing every block before it when a flush entry exists,
   * then unlocks the old tail and replaces current with an empty entry whose block number is -1.
   */
  final void advanceBlock() throws DataSetException {
    ++this.current.hits;
    if (this.activeTx != null) {
      synchronized (this.blockCache) {
        this.flushUpTo(this.current.hits - 1, -1);
      }
    }

    this.removeFromLockList(this.current);
    BlockCacheEntry entry = new BlockCacheEntry();
    entry.hits = -1;
    this.current = entry;
  }

  /**
   * Positions past boundary are served from the in-memory tail, which must be the requested block;
   * any other position is fetched through the cache into the cursor's own entry.
   */
  private BlockCacheEntry prepareBlock(BlockCacheEntry entry, int blockNo, int pos) throws DataSetException {
    if (this.current.size > 0 && pos > this.boundary) {
      if (blockNo != this.current.hits) {
        TxException.throwInvalidLsn(this.primaryName, (long) this.storeIndex << 32 | pos);
      }

      return this.current;
    }
    else {
      this.fetchBlock(entry, blockNo);
      return entry;
    }
  }

  /**
   * Copies length bytes starting at absolute position pos into dest, moving across blocks by
   * skipping each block's 9-byte header, and returns the position after the last byte copied. pos
   * must be at least 9, within what its block has written and, when a tail exists, the read must
   * end inside the tail's used part.
   */
  private final int readData(LogCursor cursor, long lsn, int pos, byte[] dest, int destPos, int length, boolean follow) throws DataSetException {
    BlockCacheEntry entry = cursor.cursorHolder;
    int blockNo = pos / this.blockSize;
    int offset = pos % this.blockSize;
    entry = this.prepareBlock(entry, blockNo, pos);
    if (pos >= 9 && pos <= entry.hits * this.blockSize + entry.size && (this.current.size <= 0 || pos + length <= this.boundary + this.current.size)) {
      int count;
      // A record at position 9 marked -85 is the link record appendRecord writes; with follow
      // false only that record is copied and the position after it returned, e.g. 9 + 13 = 22.
      if (pos == 9 && entry.data[offset] == -85) {
        offset += Packer.unpackShort(entry.data, offset + 1);
        if (!follow) {
          count = offset - pos;
          System.arraycopy(entry.data, pos, dest, 0, count);
          return offset;
        }
      }

      do {
        count = entry.size - offset;
        if (count > length) {
          count = length;
        }

        System.arraycopy(entry.data, offset, dest, destPos, count);
        length -= count;
        destPos += count;
        offset += count;
        if (length < 1) {
          return entry.hits * this.blockSize + offset;
        }

        // A read may continue into the next block only if this block's payload ran to maxOffset; a
        // shorter block means the requested bytes are not there.
        if (offset != this.maxOffset) {
          TxException.throwInvalidLsn(this.primaryName, lsn);
        }

        // While the position is still below the tail start the next block is fetched; otherwise
        // the in-memory tail is used.
        if (this.current.size <= 0 || this.boundary <= 0 || pos + 1 < this.boundary) {
          if (entry == this.current) {
            ;
          }

          ++blockNo;
          entry = this.prepareBlock(entry, blockNo, blockNo * this.blockSize + offset);
        }
        else {
          entry = this.current;
        }

        // Each following block's payload starts after its header.
        offset = 9;
      }
      while (true);
    }
    else {
      TxException.throwInvalidLsn(this.primaryName, lsn);
      return 0;
    }
  }

  /**
   * Finds the start of the record that ends just before lsn by reading the two length bytes stored
   * before it and walking back over block boundaries; returns that start with the store index, or
   * the stored link when the walk reaches position 9.
   */
  final long readRecordRef(LogCursor cursor, long lsn, boolean force) throws DataSetException {
    int pos = (int) lsn;
    int offset = pos % this.blockSize;
    byte[] buf = cursor.logBuf;
    // Declines with 0 when lsn lies less than five bytes before the tail start or beyond it,
    // unless force is set.
    if (this.current.size > 0 && pos + 5 > this.boundary && !force) {
      return 0L;
    }
    else {
      // At a block's payload start, stepping back 10 (9 header bytes and the final byte) lands on
      // the previous block's maxOffset; e.g. blockSize 4096 and pos 4105 give 4095.
      if (offset == 9) {
        pos -= 10;
        offset = pos % this.blockSize;
      }

      this.readData(cursor, lsn, pos - 1, buf, 1, 1, true);
      --pos;
      --offset;
      if (offset == 9) {
        pos -= 10;
        offset = pos % this.blockSize;
      }

      this.readData(cursor, lsn, pos - 1, buf, 0, 1, true);
      --pos;
      --offset;
      // Stored length less the two length bytes just read.
      int length = Packer.unpackShort(buf, 0);
      length -= 2;
      int blockStart = pos / this.blockSize * this.blockSize + 9;

      int start;
      // Each block start the record crosses hides 10 non-payload bytes, so the length grows by 10
      // and the comparison moves one block back until the start lies inside a payload.
      for (start = pos - length; start < blockStart; start = pos - length) {
        length += 10;
        blockStart -= this.blockSize;
      }

      // Reaching position 9 means the first record of the file, which must be the link record; its
      // link is read by Packer.a at buf offset 3, where appendRecord packed it.
      if (start <= 9) {
        this.readData(cursor, lsn, start, buf, 0, length, false);
        if (buf[0] == -85) {
          return Packer.a(buf, 3);
        }
        else {
          // Dumps the first 64 bytes of the read buffer and of the block before reporting the
          // position as invalid.
          Dumper.dump("buf:  ", buf, 0, 64);
          BlockCacheEntry entry = this.prepareBlock(cursor.cursorHolder, start / this.blockSize, start);
          Dumper.dump("blocRef.buf:  ", entry.data, 0, 64);
          TxException.throwInvalidLsn(this.primaryName, lsn);
          return 0L;
        }
      }
      else {
        return (long) this.storeIndex << 32 | (long) start;
      }
    }
  }

  /**
   * Reads a record whose first four bytes hold its length and returns the position just after it;
   * returns 0 when it is not yet available (near or inside the tail without force, or an empty
   * tail with force) and -1 for a zero length.
   */
  final int readRecordLength(LogCursor cursor, long lsn, boolean force) throws DataSetException {
    int pos = (int) lsn;
    byte[] buf = cursor.logBuf;
    if (this.current.size > 0 && pos + 5 > this.boundary) {
      if (!force) {
        return 0;
      }

      if (this.current.size == 9) {
        return 0;
      }
    }

    pos = this.readData(cursor, lsn, pos, buf, 0, 4, true);
    int length = Packer.unpackInt(buf, 0);
    if (length == 0) {
      return -1;
    }
    else if (this.current.size > 0 && pos + length + 1 > this.boundary && !force) {
      return 0;
    }
    else {
      pos = this.readData(cursor, lsn, pos, buf, 4, length - 4, true);
      return pos;
    }
  }

  /**
   * Appends length bytes to the tail, filling each block up to maxOffset; a full block gets its
   * used length written and a new block is started. cursor.startPos and endPos receive the
   * absolute positions before and after; e.g. blockSize 4096, tail size 4090 and 10 bytes put 5 in
   * block 0 and 5 in block 1, ending at base + 4096 + 14.
   */
  final void appendBytes(byte[] src, int length, TxContext context, LogCursor cursor) throws DataSetException {
    int srcPos = 0;
    int chunk = 0;

    this.writing = true;

    this.current.owner.setOwnerFlags();

    cursor.startPos = this.baseOffset + (long) (this.current.hits * this.blockSize + this.current.size);

    while (length > 0) {
      chunk = this.maxOffset - this.current.size;
      if (chunk > length) {
        chunk = length;
      }

      System.arraycopy(src, srcPos, this.current.data, this.current.size, chunk);
      length -= chunk;
      this.current.size += chunk;
      srcPos += chunk;
      if (this.current.size >= this.maxOffset) {
        writeShort(this.current.data, 7, this.current.size);
        context.blockFilled = true;
        ++this.current.hits;
        this.boundary = this.current.hits * this.blockSize;
        this.startNewBlock();
      }
    }

    // Records the used length of the last, partly filled block as well, so later reads and scans
    // see it.
    writeShort(this.current.data, 7, this.current.size);

    cursor.endPos = this.baseOffset + (long) (this.current.hits * this.blockSize + this.current.size);
    context.tailRef.offset = cursor.endPos;
    this.writing = false;
  }

  /**
   * True only when bytes leaves at least one byte of the budget; e.g. freeBytes 100 allows 99 but
   * not 100.
   */
  final boolean hasSpace(int bytes) {
    if (this.freeBytes - bytes > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * Writes count bytes at the first block boundary at or after pos, or at 0 when pos is 9, to both
   * files and syncs them; e.g. blockSize 4096 and pos 4100 give 8192, while pos 8192 stays 8192.
   */
  void writeBlock(int pos, int count) throws DataSetException {
    int start = pos / this.blockSize * this.blockSize;
    if (pos == 9) {
      start = 0;
    }
    else if (start < pos) {
      start += this.blockSize;
    }

    if (this.scratchBuf == null) {
      this.scratchBuf = BufferCache.newBuffer(this.blockSize);
    }

    this.primaryStream.writeBytes(this.scratchBuf, this.blockSize, start, count);
    if (this.mirrorStream != null) {
      this.mirrorStream.writeBytes(this.scratchBuf, this.blockSize, start, count);
    }

    this.primaryStream.syncFile();
    if (this.mirrorStream != null) {
      this.mirrorStream.syncFile();
    }
  }

  /**
   * Stores settings at fixed offsets of a header block, writing host and user names only when
   * modifiedTime is non-zero; null names are written as empty strings.
   */
  static synchronized void packHeader(byte[] buf, TxSettings settings) {
    Packer.a(buf, 19, settings.modifiedTime);
    Packer.a(buf, 11, settings.accessTime);
    Packer.a(buf, 27, settings.endTime);
    Packer.a(buf, 35, settings.startTime);
    Packer.packInt(buf, 43, settings.memoryLimit);
    Packer.packInt(buf, 47, settings.maxDepth);
    Packer.packInt(buf, 55, settings.pageSize);
    Packer.packInt(buf, 59, settings.cacheSize);
    buf[63] = (byte) settings.mode;
    buf[64] = (byte) settings.readOnly;
    if (settings.modifiedTime != 0) {
      encoder.encode(settings.hostName == null ? "" : settings.hostName, buf, 511, 254, true);
      encoder.encode(settings.userName == null ? "" : settings.userName, buf, 767, 254, true);
    }

  }

  /**
   * Reverses packHeader; an empty user name reads back as null, and both names are null when
   * modifiedTime is zero.
   */
  static synchronized void unpackHeader(byte[] buf, TxSettings settings) throws DataSetException {
    settings.modifiedTime = Packer.a(buf, 19);
    settings.accessTime = Packer.a(buf, 11);
    settings.endTime = Packer.a(buf, 27);
    settings.startTime = Packer.a(buf, 35);
    settings.memoryLimit = Packer.unpackInt(buf, 43);
    settings.maxDepth = Packer.unpackInt(buf, 47);
    settings.pageSize = Packer.unpackInt(buf, 55);
    settings.cacheSize = Packer.unpackInt(buf, 59);
    settings.mode = buf[63];
    settings.readOnly = buf[64];
    if (settings.modifiedTime != 0) {
      decoder.decode(buf, 511, 254);
      settings.hostName = decoder.getDecodedString();
      decoder.decode(buf, 767, 254);
      settings.userName = decoder.getDecodedString();
      if (settings.userName.length() < 1) {
        settings.userName = null;
      }
    }
    else {
      settings.hostName = null;
      settings.userName = null;
    }

  }

  boolean isOpen() {
    return false;
  }

  /**
   * Writes every block before the context's page, then the captured tail copy to the slot chosen
   * by locate: the next slot when flipped, otherwise the block's own.
   */
  final void syncTx(TxContext context) throws DataSetException {
    int pageNo = context.blockRef.pageNo;
    this.flushUpTo(pageNo - 1, pageNo);
    if (context.fullBlock) {
      if (context.flipped) {
        this.writeRaw((pageNo + 1) * this.blockSize, context.tailCopy);
      }
      else {
        this.writeRaw(pageNo * this.blockSize, context.tailCopy);
      }
    }

  }

  /**
   * Prepares a context for making lsn durable. Positions from another store are not found. A
   * position before the tail start lies in full blocks, so the next key is the tail start.
   * Otherwise the tail's used bytes and final byte are copied into tailCopy and the next key is
   * the end of the used bytes.
   */
  final void locate(long lsn, TxContext context, boolean sync) throws DataSetException {
    int storeNo = (int) (lsn >> 32);
    int pos = (int) lsn;
    if (storeNo != this.storeIndex) {
      context.found = false;
      context.blockRef = null;
    }
    else {
      context.found = true;
      context.blockRef = this.current.owner;
      if (pos < this.boundary) {
        context.fullBlock = false;
        context.nextKey = ((long) storeNo << 32 | (long) this.boundary);
      }
      else if (pos >= this.boundary) {
        context.fullBlock = true;
        int length = context.tailCopy.length;
        System.arraycopy(this.current.owner.data, 0, context.tailCopy, 0, this.current.size);
        --length;
        context.tailCopy[length] = this.current.owner.data[length];
        context.nextKey = ((long) storeNo << 32 | (long) this.boundary) + (long) this.current.size;
        // A full tail that is next to flush is counted as flushed here, since syncTx writes its
        // copy.
        if (this.current.size == this.maxOffset && this.nextFlushBlock == this.current.hits) {
          ++this.nextFlushBlock;
        }

        int page = pos / this.blockSize;
        // flipNext toggles on every call, so successive tail writes alternate between the block's
        // own slot and the slot after it.
        context.flipped = this.flipNext;
        if (!this.flipNext && sync) {
          this.current.owner.flags |= 256;
        }

        this.flipNext = !this.flipNext;
        // Clears flag bits 2 and 4 and, on sync, sets bit 128, which makes flushBlock sync after
        // writing the page; bit 256 above marks that the next slot must be written too.
        this.current.owner.flags &= -7;
        if (sync) {
          this.current.owner.flags |= 128;
        }
      }
    }

  }

  /**
   * With limit set, canWrite refuses blocks from the current flush pointer on; clearing restores
   * no limit.
   */
  final void setCheckpointLimit(boolean limit) {
    synchronized (blockCache) {
      if (limit) {
        checkpoint = nextFlushBlock;
      }
      else {
        checkpoint = Integer.MAX_VALUE;
      }
    }
  }

  final void syncStreams() throws DataSetException {
    this.primaryStream.syncFile();
    if (this.mirrorStream != null) {
      this.mirrorStream.syncFile();
    }

  }

  /**
   * Writes one whole block at position to the primary and, if present, the mirror.
   */
  private final void writeRaw(long position, byte[] buf) throws DataSetException {
    this.primaryStream.writeVerified(position, buf, 0, this.blockSize);
    if (this.mirrorStream != null) {
      this.mirrorStream.writeVerified(position, buf, 0, this.blockSize);
    }

  }

  /**
   * Writes blocks nextFlushBlock through lastBlock in order, advancing the pointer as each is
   * done; nextBlock is passed on to decide syncing. While this runs canWrite refuses dirty pages,
   * and a page still flagged 4 after its write is written once more.
   */
  private final void flushUpTo(int lastBlock, int nextBlock) throws DataSetException {
    boolean done = false;

    try {
      this.flushing = true;

      int limit;
      PageBuffer page;
      for (limit = lastBlock; this.nextFlushBlock <= limit; ++this.nextFlushBlock) {
        page = this.fetchBlock(this.activeTx, this.nextFlushBlock);
        this.flushBlock(page, nextBlock);
        if ((page.flags & 4) != 0) {
          this.flushBlock(page, nextBlock);
        }
      }

      done = true;
    }
    finally {
      this.flushing = false;
    }

  }

  /**
   * With bit 128 clear the block is written once. With it set, a pending next-slot copy (bit 256)
   * is written and synced first, then the block's own slot, followed by a sync unless nextBlock is
   * the block right after this one. Bits 2, 4, 128 and 256 are then cleared.
   */
  private final void flushBlock(PageBuffer page, int nextBlock) throws DataSetException {
    if ((page.flags & 128) != 0) {
      if ((page.flags & 256) != 0) {
        this.writeRaw((page.pageNo + 1) * this.blockSize, page.data);
        this.syncStreams();
      }

      this.writeRaw(page.pageNo * this.blockSize, page.data);
      if (nextBlock == -1 || nextBlock > page.pageNo + 1) {
        this.syncStreams();
      }
    }
    else {
      this.writeRaw(page.pageNo * this.blockSize, page.data);
    }

    page.flags &= -391;
  }

  /**
   * For a block before the tail, writes all earlier unflushed blocks first so the file fills in
   * order, then this page if it is dirty, advancing the flush pointer when it was next.
   */
  void prepare(PageBuffer page) throws DataSetException {
    if (page.pageNo < this.current.hits) {
      this.flushUpTo(page.pageNo - 1, -1);
      if ((page.flags & 4) != 0) {
        this.flushBlock(page, -1);
        if (page.pageNo == this.nextFlushBlock) {
          ++this.nextFlushBlock;
        }
      }
    }

  }

  final boolean canUpdate(PageBuffer page) throws DataSetException {
    return this.canDelete(page);
  }

  boolean canDelete(PageBuffer page) throws DataSetException {
    return this.canWrite(page);
  }

  void applyUpdate(PageBuffer page) throws DataSetException {
  }

  final void flushBuffers() throws DataSetException {
  }

  boolean canCommit(PageBuffer page) {
    return false;
  }

  /**
   * Refuses the block being read and the tail block.
   */
  boolean canRead(PageBuffer page) {
    return this.currentBlock != page.pageNo && page.pageNo != this.current.hits;
  }

  boolean accepts(BaseKey key, PageBuffer page) {
    if (key == this) {
      return this.canWrite(page);
    }
    else {
      return true;
    }
  }

  /**
   * With no open file any page may be written. Otherwise refuses blocks in the lock list, the
   * block being read, the tail, blocks at or past the checkpoint, and dirty pages while a flush is
   * running.
   */
  final boolean canWrite(PageBuffer page) {
    if (this.primaryStream != null) {
      for (BlockCacheEntry entry = this.lockList; entry != null; entry = entry.next) {
        if (entry.hits == page.pageNo) {
          return false;
        }
      }

      if (this.currentBlock != page.pageNo && page.pageNo != this.current.hits && page.pageNo < this.checkpoint) {
        return !this.flushing || (page.flags & 4) == 0;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * freeBytes starts at storeId less 10 bytes per whole block; e.g. storeId 40960 and blockSize
   * 4096 give 40960 - 100 = 40860.
   */
  private final void initState() throws DataSetException {
    this.initialized = true;
    this.baseOffset = (long) this.storeIndex << 32;
    this.freeBytes = this.storeId - this.storeId / this.blockSize * 10;
    this.maxOffset = this.blockSize - 1;
    this.blockCache = BufferCache.ensureInstance(48).sharedCache;
  }

  private final BlockStream openStream(String name, boolean create) throws DataSetException {
    return new BlockStream(this.listeners, name, this.storeName, create);
  }

  /**
   * Opens the primary and optional mirror without creating them, then sets the derived sizes, so
   * blockSize, storeIndex and the names must be set beforehand.
   */
  final void open() throws DataSetException {
    this.primaryStream = this.openStream(this.primaryName, false);
    if (this.mirrorName != null) {
      this.mirrorStream = this.openStream(this.mirrorName, false);
    }

    this.initState();
  }

  /**
   * Zeroes blocks after the one following pos's block, from the end backwards, so that block and
   * its next-slot copy survive; e.g. 10 blocks and pos in block 3 zero blocks 9 down to 5.
   */
  private final void truncateTail(BlockStream stream, int pos) throws DataSetException {
    int lastBlock = (int) stream.getFileLength() / this.blockSize - 1;
    int keepBlock = pos / this.blockSize + 1;
    if (lastBlock > keepBlock) {
      if (this.journal != null) {
        this.journal.truncatLog(stream.fileName, keepBlock + 1, lastBlock);
      }

      byte[] zeros = BufferCache.newBuffer(this.blockSize);
      while (lastBlock > keepBlock) {
        stream.writeVerified(lastBlock * this.blockSize, zeros, 0, this.blockSize);
        --lastBlock;
      }
    }

  }

  /**
   * Loads blockNo as the tail and makes it the next block to flush.
   */
  private final void seekBlock(int blockNo) throws DataSetException {
    this.current.owner = this.fetchBlock(this.current, blockNo);
    this.current.data = this.current.owner.data;
    this.current.id = readShort(this.current.data, 5);
    this.nextFlushBlock = blockNo;
  }

  /**
   * Sets the append point at lsn. With newBlock, block current.hits is started fresh with a
   * 13-byte link record: marker -85, the length, the 8-byte link and the length again. Otherwise
   * the block holding lsn becomes the tail, its used length is cut back to lsn's offset and later
   * blocks are zeroed in both files. Returns the append position with the store index.
   */
  final long appendRecord(long lsn, long link, boolean newBlock) throws DataSetException {
    int pos = (int) lsn;
    this.activeTx = new BlockCacheEntry();
    this.boundary = pos / this.blockSize * this.blockSize;
    if (newBlock) {
      this.startNewBlock();
      this.current.data[this.current.size] = -85;
      int linkLength = 13;
      Packer.packShort(this.current.data, this.current.size + 1, linkLength);
      Packer.a(this.current.data, this.current.size + 1 + 2, link);
      Packer.packShort(this.current.data, this.current.size + 1 + 2 + 8, linkLength);
      this.current.size += linkLength;
      writeShort(this.current.data, 7, this.current.size);
    }
    else {
      this.seekBlock(pos / this.blockSize);
      int offset = pos % this.blockSize;
      if (this.current.size != offset) {
        this.current.owner.setOwnerFlags();
        this.current.size = offset;
        writeShort(this.current.data, 7, offset);
      }

      // A tail that already holds data aims its next write at the next slot.
      if (this.current.size > 9) {
        this.flipNext = true;
      }

      this.truncateTail(this.primaryStream, pos);
      if (this.mirrorStream != null) {
        this.truncateTail(this.mirrorStream, pos);
      }
    }

    this.freeBytes -= pos;
    return ((long) this.storeIndex << 32) + (long) this.boundary + (long) this.current.size;
  }

  /**
   * Scans both files from lsn's block for their last valid block, copies the extra blocks of the
   * longer file into the shorter and makes that block the tail. When nothing valid lies at or
   * after the start, finding nothing at all in a store with index above 0 is an error; with clear
   * or lsn 9, three blocks are zeroed and lsn 9 also starts a block with a link of 0. Returns the
   * append position with the store index.
   */
  final long recover(long lsn, boolean clear) throws DataSetException {
    byte[] buf = BufferCache.newBuffer(this.blockSize);
    long length = this.primaryStream.getFileLength();
    int startBlock = (int) lsn / this.blockSize;
    int blockCount = (int) length / this.blockSize;
    int primaryEnd = this.scanBlocks(this.primaryStream, buf, startBlock, blockCount);
    int lastBlock = primaryEnd;
    int mirrorLength;
    if (this.mirrorStream != null) {
      mirrorLength = (int) this.mirrorStream.getFileLength();
      int mirrorBlocks = mirrorLength / this.blockSize;
      int mirrorEnd = this.scanBlocks(this.mirrorStream, buf, startBlock, mirrorBlocks);
      if (primaryEnd > mirrorEnd) {
        lastBlock = primaryEnd;
        this.repairDuplex(this.primaryStream, this.mirrorStream, mirrorEnd, primaryEnd, buf);
      }
      else if (primaryEnd < mirrorEnd) {
        lastBlock = mirrorEnd;
        this.repairDuplex(this.mirrorStream, this.primaryStream, primaryEnd, mirrorEnd, buf);
      }
    }

    if (lastBlock < startBlock) {
      if (lastBlock < 0 && this.storeIndex > 0) {
        TxException.throwInvalidLsn(this.primaryName, lsn);
      }

      if (clear || lsn == 9L) {
        this.zeroBlocks(startBlock, 3);
        int unused = 0;
        if (lsn == 9L) {
          this.appendRecord(lsn, 0L, true);
        }
      }
    }
    else {
      this.boundary = lastBlock * this.blockSize;
      this.seekBlock(lastBlock);
    }

    return ((long) this.storeIndex << 32) + (long) this.boundary + (long) this.current.size;
  }

  /**
   * Zeroes count blocks on both files from the highest down, syncing both after each block.
   */
  private final void zeroBlocks(int startBlock, int count) throws DataSetException {
    if (this.journal != null) {
      this.journal.clearBlocks(this.primaryStream.fileName, startBlock, count);
    }

    byte[] zeros = BufferCache.newBuffer(this.blockSize);

    for (int block = startBlock + count - 1; block >= startBlock; --block) {
      this.writeRaw(block * this.blockSize, zeros);
      this.primaryStream.syncFile();
      if (this.mirrorStream != null) {
        this.mirrorStream.syncFile();
      }
    }

  }

  /**
   * Copies blocks toBlock down to fromBlock + 1 from source to target, syncing after each;
   * fromBlock itself is not copied.
   */
  private final void repairDuplex(BlockStream source, BlockStream target, int fromBlock, int toBlock, byte[] buf) throws DataSetException {
    if (this.journal != null) {
      this.journal.repairingDuplexLog(source.fileName, target.fileName, fromBlock, toBlock);
    }

    while (toBlock > fromBlock) {
      source.readVerified(toBlock * this.blockSize, buf, 0, this.blockSize);
      target.writeVerified(toBlock * this.blockSize, buf, 0, this.blockSize);
      target.syncFile();
      --toBlock;
    }

    if (this.journal != null) {
      this.journal.repairedDuplexLog(target.fileName);
    }

  }

  /**
   * Walks block headers from blockNo, recording each valid block's used length, and stops at the
   * first mismatch; returns the last valid block, which can be one below the start when the first
   * block fails.
   */
  private final int scanBlocks(BlockStream stream, byte[] buf, int blockNo, int endBlock) throws DataSetException {
    int lastUsed = -1;
    DataSetException failure = null;

    stream.switchPending(true);

    while (blockNo < endBlock) {
      int expected = blockNo & '\uffff';
      int found = this.readHeaderAt(stream, buf, this.current, blockNo);
      if (found == expected) {
        lastUsed = readShort(buf, 7);
        ++blockNo;
      }
      else {
        if (found != -1) {
          // An id one below expected is a next-slot copy of the previous block; when it holds more
          // data than that block it is written back over it, and the previous block becomes the
          // last.
          if (found == expected - 1) {
            if (lastUsed < readShort(buf, 7)) {
              --blockNo;
              failure = this.rewriteBlock(stream, blockNo, buf);
            }
            else if (lastUsed == this.maxOffset) {
              // After a full previous block, a block in the next slot carrying the expected id is
              // copied into this slot.
              if (this.readHeaderAt(stream, buf, this.current, blockNo + 1) == expected) {
                failure = this.rewriteBlock(stream, blockNo, buf);
              }
              else {
                --blockNo;
              }
            }
            else {
              --blockNo;
            }
          }
          else {
            // Any other id ends the valid run at the previous block.
            --blockNo;
          }
        }
        else if (this.readHeaderAt(stream, buf, this.current, blockNo + 1) == expected) {
          failure = this.rewriteBlock(stream, blockNo, buf);
        }
        else {
          --blockNo;
        }
        break;
      }
    }

    stream.switchPending(false);
    if (failure != null) {
      throw failure;
    }
    else {
      // Running off the end leaves blockNo one past the last block read.
      if (blockNo == endBlock) {
        --blockNo;
      }

      return blockNo;
    }
  }

  /**
   * Writes buf to blockNo and syncs, returning any failure instead of throwing so scanBlocks can
   * turn switchPending off before raising it.
   */
  private final DataSetException rewriteBlock(BlockStream stream, int blockNo, byte[] buf) {
    DataSetException failure = null;

    try {
      if (this.journal != null) {
        this.journal.pingPongRewrite(stream.fileName, blockNo);
      }

      stream.writeVerified(blockNo * this.blockSize, buf, 0, this.blockSize);
      stream.syncFile();
    }
    catch (DataSetException e) {
      if (this.journal != null) {
        this.journal.operationFailed(stream.fileName, e);
      }

      failure = e;
    }

    return failure;
  }

  /**
   * Returns the header id at blockNo, or -1 when the block cannot be read or fails the file id,
   * store index or length check.
   */
  private final int readHeaderAt(BlockStream stream, byte[] buf, BlockCacheEntry entry, int blockNo) throws DataSetException {
    try {
      this.readAndVerify(stream, buf, entry, blockNo, false);
    }
    catch (DataSetException e) {
      return -1;
    }

    return readShort(buf, 5);
  }

  /**
   * Writes a zeroed first block to both files.
   */
  final void initHeader() throws DataSetException {
    byte[] zeros = BufferCache.newBuffer(this.blockSize);

    this.primaryStream.writeVerified(0L, zeros, 0, this.blockSize);
    if (this.mirrorStream != null) {
      this.mirrorStream.writeVerified(0L, zeros, 0, this.blockSize);
    }

  }

  void openStreams() throws DataSetException {
    this.primaryStream = this.openOrCreate(this.primaryName);
    if (this.mirrorName != null) {
      this.mirrorStream = this.openOrCreate(this.mirrorName);
    }

  }

  /**
   * An existing file whose first block records more than 9 used bytes already holds data and is
   * refused; a shorter file is reused and a missing one created.
   */
  private BlockStream openOrCreate(String name) throws DataSetException {
    BlockStream stream;
    if (new File(name).exists()) {
      stream = this.openStream(name, false);
      if (stream.getFileLength() >= this.blockSize) {
        byte[] header = new byte[this.blockSize];
        stream.readRaw(0L, header, 0, header.length);
        if (readShort(header, 7) > 9) {
          stream.closeFiles();
          TxException.throwLogExists(name);
        }
      }
    }
    else {
      stream = this.openStream(name, true);
    }

    this.initState();
    return stream;
  }

  /**
   * Big-endian unsigned 16-bit value; e.g. bytes 1 and 2 give 258.
   */
  private static final int readShort(byte[] buf, int pos) {
    return (buf[pos] << 8 | buf[pos + 1] & 255) & '\uffff';
  }

  private static final void writeShort(byte[] buf, int pos, int value) {
    buf[pos] = (byte) (value >> 8);
    buf[pos + 1] = (byte) value;
  }

  void setListener(EventMulticaster listeners) {
    this.listeners = listeners;
    if (this.primaryStream != null) {
      this.primaryStream.setEventHandler(listeners);
    }

    if (this.mirrorStream != null) {
      this.mirrorStream.setEventHandler(listeners);
    }

  }

  void setStoreId(int storeId) {
    this.storeId = storeId;
  }

  /**
   * Payload per block excludes the 9-byte header and the final byte; e.g. 4096 gives 4086.
   */
  void setBlockSize(int blockSize) {
    this.blockSize = blockSize;
    this.payloadSize = this.blockSize - 9 - 1;
  }

  void setFileId(long fileId) {
    // Only the low 16 bits are kept, the width of the header field it is compared with.
    this.fileId = (int) fileId & '\uffff';
  }

  void setOwner(TxContext owner) {
    this.owner = owner;
  }

  void setStoreIndex(int storeIndex) {
    this.storeIndex = storeIndex;
  }

  void setMirrorName(String mirrorName) {
    this.mirrorName = mirrorName;
  }

  void setPrimaryName(String primaryName) {
    this.primaryName = primaryName;
  }

  final void setStoreName(String storeName) throws DataSetException {
    this.storeName = storeName;
  }

  String describe() {
    return this.primaryName;
  }


}
