package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.beans.Beans;

class BufferCache {
  BufferCache sharedCache;
  private ListenerScheduler pageIndex;


  // clock hand for sweeping through the whole buffer list
  int clockHand = 0;

  // the number of buffers
  private int capacity;

  // bucket tables
  private int bucketCount;
  private PageBuffer[] buckets;
  private PageBuffer[] slots;

  private static BufferCache instance;

  /**
   * Bit 8 of length is the flush mark set by flushTable.
   */
  final synchronized void clearScanFlag(PageBuffer buf) {
    buf.length &= ~8;
  }

  /**
   * Writes marked pages of cursor in slots below maxBufCount, where a negative value means all
   * slots. Returns false if any marked page could not be prepared, and such pages keep their mark.
   */
  final boolean writeDirtyPages(LogCursor logCursor, StoreFile cursor, int maxBufCount, boolean safeOnly) throws DataSetException {
    byte[] tmp = null;
    int errorCount = 0;
    int firstError = 0;
    TxContext ctx = logCursor.logStore;

    if (maxBufCount < 0) {
      maxBufCount = capacity;
    }

    int bufIdx = 0;
    // Each pass writes at most one page and resumes at the same index. The cleared scan flag makes
    // that slot skipped next time. The loop ends once a pass reaches maxBufCount without finding a
    // page.
    while (bufIdx < maxBufCount) {
      int pageNo = -1;
      int pageSize = 0;
      synchronized (this) {
        for (; bufIdx < maxBufCount; bufIdx++) {
          PageBuffer buf = slots[bufIdx];
          if (buf == null || buf.pageOwner != cursor) {
            continue;
          }
          if ((buf.length & 8) == 0) {
            continue;
          }
          if ((buf.flags & 6) != 0) {
            try {
              if (!prepareWrite(buf)) {
                errorCount++;
                if (firstError < 1) {
                  firstError = bufIdx;
                }
                continue;
              }

              pageNo = buf.pageNo;

              // size of the page contents to copy
              pageSize = LogCursor.computeBlockSize(buf.data);
              if (tmp == null || tmp.length < buf.data.length) {
                tmp = new byte[buf.data.length];
              }
              // Copies pageSize + 1 bytes, so computeBlockSize must return at most data.length -
              // 1.
              System.arraycopy(buf.data, 0, tmp, 0, pageSize + 1);
              clearScanFlag(buf);
            } finally {
              // prepareWrite sets the busy bit even when it refuses, so it is cleared here on
              // every path, including continue and break.
              buf.length &= ~2;
            }

            break;
          } else {
            buf.length &= ~8;
          }
        }
      }

      // don't hold a lock on the buffer manager while we write this out
      if (pageNo != -1) {
        // The write uses tmp, a copy taken under the lock, so the buffer can change while the
        // write runs without the lock held.
        logCursor.writeRaw(pageNo, tmp, pageSize);
      }
    }

    return errorCount == 0;
  }


  final boolean flushTable(LogCursor logCursor, StoreFile cursor, long xactId) throws DataSetException {
    int bufIdx = 0;
    TxContext ctx = logCursor.logStore;
    for (; ; ) {
      // sequence through in steps of 100 buffers
      int limitIdx;
      synchronized (this) {
        limitIdx = bufIdx + 100;
        if (limitIdx > capacity) {
          limitIdx = capacity;
        }
        for (; bufIdx < limitIdx; bufIdx++) {
          PageBuffer buf = slots[bufIdx];
          if (buf == null || buf.pageOwner != cursor) {
            continue;
          }

          // only mark for flushing if bit 0x80 of header byte 10 is clear
          if ((buf.data[10] & 0x80) == 0) {
            // Pages with bit 0x80 set stay unmarked and are not written by writeDirtyPages.
            buf.length |= 8;
          }
        }

        if (bufIdx != capacity) {
          // Leaving the synchronized block through continue releases the lock between batches, so
          // other threads can use the cache during a long flush. With capacity 250 the batches are
          // 0-99, 100-199 and 200-249.
          continue;
        }
      }

      cursor.setLastChange(0L);

      // Only reached after the last batch, when limitIdx equals capacity, so every marked slot is
      // considered.
      return writeDirtyPages(logCursor, cursor, limitIdx, true);
    }
  }

  final void discardPages(CursorBase cursor, BaseKey table) throws DataSetException {
    for (int bufIdx = 0; bufIdx < capacity; bufIdx++) {
      PageBuffer buf = slots[bufIdx];
      if (buf == null || buf.pageOwner != cursor) {
        continue;
      }
      synchronized (this) {
        // The unlocked read above is only a filter. The slot is read again under the lock because
        // it may have changed.
        buf = slots[bufIdx];
        if (buf != null && buf.pageOwner == cursor) {
          if ((buf.length & 1) != 0) {
            syncBuffer(buf, 3);
          }

          // don't delete it if table says it doesn't own it
          if (table != null) {
            if (!buf.pageFile.accepts(table, buf) || table != buf.pageFile) {
              continue;
            }
          }

          // Must run before pageNo is reset, because the bucket index is computed from pageNo.
          removeFromBucket(buf);
          slots[bufIdx] = null;
          buf.pageNo = -1;
          buf.pageFile = null;
        }
      }
    }

  }

  final synchronized void evictAll(CursorBase cursor) throws DataSetException {
    // flush everything
    cursor.rowNumber = -1;
    reclaimPages(cursor, capacity);
  }

  /**
   * Returns true if it's OK to write the contents of the given buffer.
   * Marks the buffer busy unless it is being read.
   */
  private final boolean prepareWrite(PageBuffer buf) throws DataSetException {
    // don't write if someone is reading
    if ((buf.length & 1) != 0) {
      return false;
    }

    // mark it as busy
    buf.length |= 2;
    // The busy bit stays set on every path from here, and the caller clears it.
    if (buf.pageFile.canRead(buf) && (buf.flags & 4) == 4) {
      // write only if no record is attached or the file is not readable
      return !buf.hasRecord() || !buf.pageFile.isReadable();
    }

    return false;
  }

  // scan up to maxCount pages looking for buffers associated with owner,
  // visiting at most twice that many slots
  final synchronized int scanPages(CursorBase cursor, int maxCount, int mask) throws DataSetException {
    int count = 0;
    PageBuffer buf = null;
    if (!cursor.isOpen()) {
      return 0;
    }

    // start with the previous end point
    int bufIdx = cursor.rowNumber;
    // The sweep limit is twice maxCount, and a shift that overflows to a negative value falls back
    // to capacity. The loop also stops after one lap back to startIdx.
    int maxSweep = maxCount << 1;
    if (maxSweep < 0) {
      maxSweep = capacity;
    }

    if (bufIdx < 0 || bufIdx > capacity) {
      bufIdx = clockHand;
    }
    int startIdx = bufIdx;
    try {
      do {
        // keep scanning if not enough pages flushed
        if (count >= maxCount) {
          break;
        }
        if (--maxSweep <= 0) {
          break;
        }
        bufIdx++;

        // roll over at end
        if (bufIdx >= capacity) {
          bufIdx = 0;
        }
        buf = slots[bufIdx];

        // skip unoccupied buffers or buffers not owned by this cursor
        if (buf == null || buf.pageOwner != cursor) {
          continue;
        }

        // buffer doesn't match flags
        if ((buf.flags & mask) != mask) {
          continue;
        }

        // syncronize modified pages while we're at it
        if ((buf.length & 1) != 0) {
          buf.length |= 2;
          if (buf.pageFile.canRead(buf)) {
            // synchronize with child buffers
            syncBuffer(buf, 2);
          }
        }

        // only flush pages that may be written and the cursor accepts
        if (prepareWrite(buf) && cursor.canUpdate(buf) && (buf.length & 2) != 0) {
          buf.pageOwner.prepare(buf);
          count++;
        }
        buf.length &= ~2;
      } while (bufIdx != startIdx);
    } finally {
      // If an exception ends the loop, the busy bit of the buffer being examined is still cleared.
      if (buf != null) {
        buf.length &= ~2;
      }
    }

    // resume from here on the next pass
    cursor.rowNumber = bufIdx;
    return count;
  }

  // try to free the buffers
  final int reclaimPages(CursorBase cursor, int count) throws DataSetException {
    int pagesSaved = 0;

    // first scan for dirty pages that can be flushed
    if (cursor.rowCount > 0) {
      // Mask 6 requires flag bits 2 and 4. The second pass needs only bit 4.
      pagesSaved = scanPages(cursor, count, 6);
    }

    // then scan for pages that can just be flushed
    if (pagesSaved < count) {
      // This asks for count again rather than the remainder, so the total can exceed count. It
      // resumes where the first pass stopped, through rowNumber.
      pagesSaved += scanPages(cursor, count, 4);
    }

    return pagesSaved;
  }

  /**
   * Creates a buffer of the given size with a marker byte at both ends.
   */
  static final byte[] newBuffer(int minSize) {
    // minSize must be at least 1. With size 1, both markers are the same byte.
    byte[] ret = new byte[minSize];
    ret[0] = 85;
    ret[ret.length - 1] = 85;
    return ret;
  }


  // find a buffer to use
  final synchronized PageBuffer allocate(int pageNo, int minSize, CursorBase cursor, BaseKey table) throws DataSetException {
    int iterations = 0;
    int yieldCount = 0;
    int selectedIdx = 0;

    // we use the clockhand as our starting point
    byte[] buffer = null;
    int startIdx = clockHand;

    // find a buffer that is not locked
    for (; ; ) {
      // we might need to wrap around at the end
      if (++clockHand >= capacity) {
        clockHand = 0;
      }

      // every slot has been visited without finding a free one
      iterations++;
      // After a full lap with no usable slot, 128 slots are added. The hand reaches the new empty
      // slots as it moves on.
      if (iterations > capacity) {
        if (yieldCount < 10) {
          // expand the buffer
          expand();
        } else {
          Thread.yield();
        }
      }

      // an empty slot can be used directly
      PageBuffer buf = slots[clockHand];
      if (buf == null) {
        break;
      }

      // skip buffers that are busy
      if ((buf.length & 0x11) == 0) {
        // mark it busy while checking whether it can be released
        buf.length |= 2;
        if (buf.pageOwner.canDelete(buf)) {
          // a buffer with an attached record is not reused
          if (buf.hasRecord()) {
            buf.length &= ~2;
            continue;
          }

          // only use this buffer if no records are associated
          if (!buf.hasRecord()) {
            // prepare to release this buffer
            if ((buf.flags & 4) == 4) {
              buf.pageOwner.prepare(buf);
            }

            // remove the buffer from the hash table
            removeFromBucket(buf);

            // take over its byte array
            buf.pageFile = null;
            buf.pageOwner = null;
            buffer = buf.data;
            buf.data = null;
            break;
          }
        }
      }

      // Clears the busy bit set above for a buffer that was not taken.
      buf.length &= ~2;
    }

    // create a new byte array if none was freed or its size differs
    if (buffer == null || buffer.length != minSize) {
      buffer = newBuffer(minSize);
    }

    // wrap the buffer
    PageBuffer retvalue = new PageBuffer(pageNo, cursor, buffer, table);

    // and relink all
    retvalue.pageFile = table;
    retvalue.offset = table.targetOrdinal;
    retvalue.flags |= 0x40;

    slots[clockHand] = retvalue;

    // add to hash table
    addToBucket(retvalue);

    return retvalue;
  }

  // remove the page buffer from the hash table
  private final void removeFromBucket(PageBuffer buf) {
    // remove from hash table
    int bucketIdx = buf.pageNo % bucketCount;
    // pageNo must be non-negative, and buf must be linked in this chain. Otherwise the index or
    // the walk fails.
    PageBuffer currBucket = buckets[bucketIdx];
    if (currBucket == buf) {
      // buf is the head
      buckets[bucketIdx] = currBucket.nextPage;
    } else {
      // not the head, search through the list
      PageBuffer prev;
      do {
        prev = currBucket;
        currBucket = currBucket.nextPage;
      } while (currBucket != buf);
      prev.nextPage = currBucket.nextPage;
    }

    buf.nextPage = null;
  }

  // add the page buffer to the hash table
  private final void addToBucket(PageBuffer buf) {
    int bucketIdx = buf.pageNo % bucketCount;
    if (buckets[bucketIdx] == null) {
      buckets[bucketIdx] = buf;
    } else {
      buf.nextPage = buckets[bucketIdx];
      buckets[bucketIdx] = buf;
    }
  }

  final synchronized void notifyReleased(PageBuffer buf) throws DataSetException {
  }

  /**
   * Synchronizes the buffer with its related buffers if its file allows it.
   * Returns true if that was done.
   */
  final boolean writeBuffer(PageBuffer buf, int forceFlags) throws DataSetException {
    boolean flushed = false;

    // mark the buffer busy
    buf.length |= 2;
    if (buf.pageFile.canRead(buf)) {
      // copy the contents to the related buffers
      syncBuffer(buf, forceFlags);
      flushed = true;
    }
    buf.length &= ~2;
    return flushed;
  }

  // copy the contents of a modified buffer into the buffers of the same page
  // that belong to cursors whose parent owns this buffer
  final void syncBuffer(PageBuffer mainBuffer, int forceFlags) throws DataSetException {
    // synchronize with the child buffers
    if ((mainBuffer.length & 1) != 0) {
      // now sync with all the child buffers
      for (PageBuffer child = bucketHead(mainBuffer.pageNo); child != null; child = child.nextPage) {
        if (child.pageNo != mainBuffer.pageNo) {
          continue;
        }

        // skip child buffers that are not flagged for refresh
        if ((child.length & 4) == 0) {
          continue;
        }

      	// don't sync if cursor is not parent
        if (((CursorBase)child.pageOwner).parentCursor != mainBuffer.pageOwner) {
          continue;
        }

        // The whole main array is copied, so each child array must be at least as long.
        System.arraycopy(mainBuffer.data, 0, child.data, 0, mainBuffer.data.length);

        // A zero pageId is read from the copied data starting at byte 1.
        if(mainBuffer.pageId == 0)
          child.pageId = Packer.getInt(child.data, 1);
        else
          child.pageId = mainBuffer.pageId;

        // clear the refresh flag of the child buffer
        child.length &= ~4;
      }
    }
    // set the buffer to not 'modified'
    mainBuffer.length &= ~1;
  }


  // get the buffer for a page number if it is in the buffer
  final PageBuffer find(int pageNo, CursorBase cursor, BaseKey table) throws DataSetException {
    PageBuffer retvalue;
    synchronized (this) {
      retvalue = buckets[pageNo % bucketCount];
      for (; retvalue != null && (retvalue.pageNo != pageNo || retvalue.pageOwner != cursor); ) {
        retvalue = retvalue.nextPage;
      }
    }
    if (retvalue != null) {

      if (retvalue != null) {
        // if it is modified, make sure it is synchronized as well
        if ((retvalue.length & 3) != 0) {
          // Null here means the page is busy, not that it is absent.
          if ((retvalue.length & 2) != 0) {
            // wait for this page to stabilize
            return null;
          }
          if ((retvalue.length & 1) != 0) {
            // synchronize buffer in synchronized block
            synchronized (this) {
              // can't write while busy
              if ((retvalue.length & 2) == 0) {
                retvalue.length |= 2;
                if (retvalue.pageFile.canRead(retvalue)) {
                  // copy the changes to the related buffers
                  syncBuffer(retvalue, 1);
                }
                retvalue.length &= ~2;
              }
            }
          }
        }

        retvalue.offset = table.targetOrdinal;

        if ((retvalue.length & 2) != 0) {
          // wait for this page to stabilize
          return null;
        }

        // make sure the buffer's owner matches requested cursor
        if (retvalue.pageFile != table) {
          synchronized (this) {
            // the page could have been discarded, the the pageFile is no more set
            if (retvalue.pageFile == null) {
              return null;
            }

            // make sure the buffer still holds this page
            if (retvalue.pageNo != pageNo || retvalue.pageOwner != cursor) {
              return null;
            }

            if (!retvalue.pageFile.isOpen() || retvalue.isOwnedBy(retvalue.pageFile, cursor)) {
              retvalue.pageFile = table;
            } else {
              retvalue.pageFile = retvalue.pageFile.resolve(table, retvalue);
            }
          }
        }
      }
    }

    return retvalue;
  }

  // get a bucket head
  final PageBuffer bucketHead(int pageNo) {
    return buckets[pageNo % bucketCount];
  }


  private final void rehashChain(PageBuffer chainHead) {
    if (chainHead != null) {
      // The tail is re-added first. Because addToBucket pushes at the head, buffers landing in the
      // same new bucket keep their old order. Recursion depth equals chain length.
      rehashChain(chainHead.nextPage);
      chainHead.nextPage = null;
      addToBucket(chainHead);
    }
  }

  // grow to a new capacity
  final synchronized void grow(int targetCap) {
    if (targetCap > capacity) {
      // increase the dimensions of the hash queue
      PageBuffer[] currSlots = buckets;
      // For example, a target of 512 gives nextPrime(128) = 131 buckets, about four slots per
      // bucket.
      bucketCount = nextPrime(targetCap / 4);
      buckets = new PageBuffer[bucketCount];

      // increase the dimensions of the fixed size queue
      PageBuffer[] newSlots = new PageBuffer[targetCap];
      // Existing buffers keep their slot indexes, so the clock hand and saved rowNumbers stay
      // valid.
      for (int i = 0; i < capacity; i++) {
        newSlots[i] = slots[i];
      }

      slots = newSlots;
      capacity = targetCap;

      // readd each pagebuffer to table
      for (int i = 0; i < currSlots.length; i++) {
        rehashChain(currSlots[i]);
      }
    }
  }

  // expand by 128 buffers
  private final void expand() {
    grow(capacity + 128);
  }


  synchronized WakeableListener findPage(WakeableListener owner) throws DataSetException {
    return ListenerScheduler.findListener(pageIndex, owner);
  }

  synchronized void removePage(WakeableListener owner) {
    pageIndex = ListenerScheduler.removeListener(pageIndex, owner);
  }

  synchronized void addPage(WakeableListener owner, long pageTime) {
    pageIndex = ListenerScheduler.addListener(pageIndex, owner, pageTime);
  }

  BufferCache(int bufferCount, boolean shared) {
    // use a larger number for the default
    if (bufferCount < 48) {
      if (Beans.isDesignTime()) {
        bufferCount = 256;
      } else {
        bufferCount = 512;
      }
    }

    // dimension the hash buckets
    bucketCount = nextPrime(bufferCount / 4);
    buckets = new PageBuffer[bucketCount];

    // set the capacity
    capacity = bufferCount;
    slots = new PageBuffer[capacity];

    // A shared cache leaves sharedCache null. A private one points to itself.
    if (!shared) {
      this.sharedCache = this;
    }
  }

  // find the smallest odd number not below start that passes the divisor test
  private final int nextPrime(int start) {
    if (start <= 1) {
      return 1;
    }

    int fence, next;
    for (next = start; next < Integer.MAX_VALUE; next++) {
      boolean prime = true;
      if ((next & 1) != 0) {
        fence = next;
        for (int divisor = 3; divisor <= fence; divisor += 2) {
          if ((next % divisor) == 0) {
            prime = false;
            break;
          }
          // After each divisor the fence drops to next / divisor + 1, so testing stops near the
          // square root. For 131 the fence is 12 after divisor 11, and 13 exceeds it.
          fence = (next / divisor) + 1;
        }
        if (prime) {
          return next;
        }
      }
    }

    return -1;
  }

  static final int getSharedCapacity() {
    return instance == null ? 0 : instance.capacity;
  }

  static final BufferCache getInstance() {
    return instance;
  }

  static final synchronized boolean tryRelease() {
    // The singleton is dropped only while no listener is registered.
    if (instance != null && instance.pageIndex == null) {
      instance = null;
    }

    return instance == null;
  }

  static final synchronized BufferCache ensureInstance(int targetCapacity) {
    if (instance == null) {
      instance = new BufferCache(targetCapacity, false);
    }
    // This runs for an existing instance too, and grow never shrinks it. A target under 48 at
    // first creation yields the default size.
    instance.grow(targetCapacity);
    return instance;
  }

}
