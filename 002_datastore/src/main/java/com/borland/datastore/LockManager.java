/*
 * Arbitrates locks on one named table or stream among connections. A doubly linked queue of
 * StreamEntry objects runs from head to tail. acquireLock grants a request by returning the head
 * or an entry it places at the front, and otherwise flags the entry deleted as a waiter and blocks
 * in awaitGrant. releaseLocks, releaseHead and demoteExclusive unlink or downgrade entries and
 * notify the waiter now at the head. Row locks are kept apart, in a 29-bucket hash table with its
 * own waiter list and free list. A row lock stays live only while its txCounter equals its
 * owner's. The monitor of this guards the queue and both tables, while all blocking happens on the
 * monitor of the entry or request, so releasers can still get in.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.MatrixData;

import java.io.PrintStream;

class LockManager
{
  /**
   * Set by releaseLocks to the connection of a released head entry whose options are 2055 or more,
   * and cleared by releaseHead.
   */
  DataStoreConnection lastOwner;
  LockManager parent;
  /**
   * Queue ends, linked through next and prev; the head is the entry that acquireLock grants to.
   */
  StreamEntry tail;
  StreamEntry head;
  /**
   * When set, releaseLocks clears its owner for a stream lock; when null, the stream is looked up
   * by tableName in the session instead.
   */
  BlobStreamWriter lockHolder;
  /**
   * When set, acquireLock moves it to the granted connection and releaseLocks detaches it; when
   * null, releaseLocks looks the store up by tableName.
   */
  StoreDataSet tableLock;
  int lockNumber;
  /**
   * Bit 0x1 marks a table lock; matchesLock compares the whole value against the requested type.
   */
  int flags;
  String tableName;
  int index;
  DataStoreConnection owner;
  /**
   * Recycled RowLock objects, chained through next; filled by purgeBucket and drained by
   * allocRowLock.
   */
  private RowLock freeRowLock;
  private RowLock rowLockTail;
  /**
   * Row waiters, ordered by addRowWaiter so that waiters for the same row stay next to each other.
   */
  private RowLock rowLockHead;
  /**
   * Stays 0 until initBuckets sets 29 on the first lockRow.
   */
  private int bucketCount;
  private RowLock[] rowLockTable;
  /**
   * Counts wakeRowWaiters calls for dirty connections; once it passes 20, the next allocRowLock
   * sweeps every bucket.
   */
  private int recycleCount;
  
  /**
   * Synchronized on this and on out, so lines from concurrent dumps do not interleave; the numeric
   * options are printed under the labels listed in the switch.
   */
  final synchronized void dump(PrintStream out)
  {
    StreamEntry entry = head;
    boolean printedRowLock = false;
    synchronized (out)
    {
      out.println(String.valueOf(new StringBuffer(String.valueOf(isTableLock() ? "Table stream:  " : "File stream:  ")).append(tableName).append(" ").append(lockNumber)));
      while (entry != null)
      {
        String mode;
        switch (entry.options)
        {
        case 1047: 
          mode = "SLOCK";
          break;
        case 4103: 
          mode = "XLOCK";
          break;
        case 2055: 
          mode = "SHORT_XLOCK";
          break;
        default: 
          mode = "UNKNOWN";
        }
        out.println(String.valueOf(new StringBuffer("  ").append(mode).append(entry.deleted ? ".  Waiter:  " : ".  Owner:  ").append(entry.connection.getUserName())));
        
        entry = entry.next;
      }
      out.println();
      if (rowLockTable != null) {
        for (int j = 0; j < rowLockTable.length; j++) {
          for (RowLock lock = rowLockTable[j]; lock != null; lock = lock.next) {
            // Stale locks, whose counter no longer matches their owner's, are not printed.
            if (lock.txCounter == lock.owner.txCounter)
            {
              printedRowLock = true;
              out.println(String.valueOf(new StringBuffer("  Row lock for row:  ").append(lock.row).append(".  Owner:  ").append(lock.owner.getUserName())));
            }
          }
        }
      }
      // Row waiters are listed only when at least one live row lock was printed.
      if (printedRowLock)
      {
        out.println();
        RowLock waiter = rowLockHead;
        while (waiter != null)
        {
          out.println(String.valueOf(new StringBuffer("  Row lock for row:  ").append(waiter.row).append(".  Waiter:  ").append(waiter.owner.getUserName())));
          
          waiter = waiter.next;
        }
        if (rowLockHead != null) {
          out.println();
        }
      }
    }
  }
  
  /**
   * Only a connection marked dirty by a granted row lock takes part. For each row waiter blocked
   * by that connection, the connection's txCounter is raised, which turns all of its row locks
   * stale. The waiter then wakes and, on its retry in lockRow, finds the bucket purged. If no
   * waiter names this connection as its blocker, the counter is left alone and its locks stay
   * live.
   */
  final void wakeRowWaiters(DataStoreConnection connection)
  {
    RowLock firstWaiter = rowLockHead;
    if (connection.dirty)
    {
      recycleCount += 1;
      synchronized (this)
      {
        if (connection.rowLockWaiting) {
          for (RowLock waiter = rowLockHead; waiter != null; waiter = waiter.next) {
            if (waiter.blocker == connection)
            {
              connection.txCounter += 1;
              // waiting is cleared under the waiter's monitor, so a lockRow that has not yet
              // reached wait sees false and skips it, and the wake-up is not lost.
              synchronized (waiter)
              {
                waiter.waiting = false;
                waiter.notify();
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Reuses a free RowLock when there is one and creates a new one otherwise. For example, after 21
   * dirty wake-ups the next allocation first purges all 29 buckets and resets the count.
   */
  private final RowLock allocRowLock()
  {
    if (recycleCount > 20)
    {
      for (int i = 0; i < bucketCount; i++) {
        if (rowLockTable[i] != null) {
          purgeBucket(i);
        }
      }
      recycleCount = 0;
    }
    if (freeRowLock != null)
    {
      RowLock lock = freeRowLock;
      freeRowLock = freeRowLock.next;
      // Unlinks the reused lock so that it does not carry the rest of the free list along.
      lock.next = null;
      return lock;
    }
    return new RowLock();
  }
  
  // Row locks whose counter no longer matches their owner's are stale and go back to the free list.
  private final void purgeBucket(int bucket)
  {
    RowLock lock = rowLockTable[bucket];
    RowLock prev = null;
    int i = 0;
    while (lock != null)
    {
      i++;
      if (lock.txCounter != lock.owner.txCounter)
      {
        lock.owner = null;
        if (prev == null)
        {
          rowLockTable[bucket] = lock.next;
          lock.next = freeRowLock;
          freeRowLock = lock;
          // After unlinking, the scan goes on from the node that took the removed one's place, and
          // prev stays where it is.
          lock = rowLockTable[bucket];
        }
        else
        {
          prev.next = lock.next;
          lock.next = freeRowLock;
          freeRowLock = lock;
          lock = prev.next;
        }
      }
      else
      {
        prev = lock;
        lock = lock.next;
      }
    }
  }
  
  /**
   * Unlinks the waiter from the row waiter list, moving rowLockTail back when the waiter was last,
   * and clears its blocker.
   */
  private final void removeRowWaiter(RowLock waiter)
  {
    if (rowLockHead != waiter)
    {
      RowLock prev = rowLockHead;
      while (prev.next != null)
      {
        if (prev.next == waiter)
        {
          prev.next = waiter.next;
          if (waiter.next != null) {
            break;
          }
          rowLockTail = prev;
          break;
        }
        prev = prev.next;
      }
    }
    else
    {
      rowLockHead = waiter.next;
      if (rowLockHead == null) {
        rowLockTail = null;
      }
    }
    waiter.blocker = null;
    waiter.owner.rowLockWaiting = true;
  }
  
  /**
   * The scan stops at the last waiter for the same row, or at the end of the list. Example: with
   * waiters for rows 5, 5, 7, a new waiter for row 5 is placed between the second 5 and the 7, and
   * its blocker becomes the second 5's owner. If no waiter shares the row, the new waiter goes
   * last and keeps the blocker the caller set.
   */
  private final void addRowWaiter(RowLock waiter)
  {
    if (rowLockHead == null)
    {
      rowLockHead = waiter;
    }
    else
    {
      RowLock prev;
      for (prev = rowLockHead; (prev.next != null) && ((prev.row != waiter.row) || (prev.next.row == waiter.row)); prev = prev.next) {}
      if (prev.row == waiter.row) {
        waiter.blocker = prev.owner;
      }
      RowLock next = prev.next;
      prev.next = waiter;
      waiter.next = next;
    }
    // Inserting after the old last node, or into an empty list, makes the new waiter the tail.
    if (waiter.next == null) {
      rowLockTail = waiter;
    }
  }
  
  /**
   * Row numbers are truncated to int for hashing and matching. A row lock is live while its
   * txCounter equals its owner's. Asking for a row the connection already holds returns at once.
   * With wait false, a conflict throws instead of waiting.
   */
  final void lockRow(DataStoreConnection paramDataStoreConnection, long row, boolean wait)
    throws DataSetException
  {
    int i = (int)row;
    RowLock request = null;
    int j = 0;
    if (bucketCount == 0) {
      initBuckets();
    }
    // Picks the bucket. Example: row 100 with 29 buckets gives 100 % 29 = 13.
    int k = i % bucketCount;
    int m = 0;
    RowLock holder;
    for (;;)
    {
      m++;
      synchronized (this)
      {
        holder = rowLockTable[k];
        while (holder != null)
        {
          // Meeting a stale lock purges the whole bucket and restarts the scan from its new first
          // node.
          if (holder.txCounter != holder.owner.txCounter)
          {
            purgeBucket(k);
            holder = rowLockTable[k];
          }
          else if (holder.row != i)
          {
            holder = holder.next;
          }
          else
          {
            if (paramDataStoreConnection == holder.owner) {
              return;
            }
            // The request is allocated and queued on the first conflict only; later passes reuse
            // it.
            if (request == null)
            {
              request = allocRowLock();
              request.owner = paramDataStoreConnection;
              request.row = i;
              request.blocker = holder.owner;
              addRowWaiter(request);
            }
            break;
          }
        }
        // No live lock on this row. The first queued waiter for the same row still goes first,
        // unless that waiter is the caller itself.
        if (holder == null)
        {
          RowLock earlierWaiter = rowLockHead;
          while (earlierWaiter != null)
          {
            if (earlierWaiter.row != i)
            {
              earlierWaiter = earlierWaiter.next;
            }
            else
            {
              if (earlierWaiter.owner == paramDataStoreConnection) {
                earlierWaiter = null;
              }
              break;
            }
          }
          if (request == null)
          {
            request = allocRowLock();
            request.owner = paramDataStoreConnection;
            request.row = i;
          }
          else
          {
            // A request queued on an earlier pass is taken out of the waiter list before it is
            // either granted or queued again.
            removeRowWaiter(request);
          }
          if (earlierWaiter == null)
          {
            // Granting stamps the request with the connection's current txCounter and pushes it
            // onto the front of the bucket; dirty lets wakeRowWaiters act later.
            paramDataStoreConnection.dirty = true;
            request.txCounter = paramDataStoreConnection.txCounter;
            request.next = rowLockTable[k];
            rowLockTable[k] = request;
            break;
          }
          request.blocker = earlierWaiter.owner;
          earlierWaiter.owner.rowLockWaiting = true;
          request.waiting = true;
          addRowWaiter(request);
          holder = earlierWaiter;
        }
        else
        {
          // Flags the holder so that its next wakeRowWaiters scans the waiter list.
          holder.owner.rowLockWaiting = true;
          request.waiting = true;
        }
        // && binds tighter than ||. With wait false, the request is dropped and the timeout is
        // thrown at once. Otherwise the first pass always waits, and a second pass throws only
        // when a wait time is set. A wait time of 0 retries without end.
        if ((!wait) || (++j > 1) && (paramDataStoreConnection.getLockWaitTime() != 0L))
        {
          removeRowWaiter(request);
          TxException.throwRowLockTimeout(paramDataStoreConnection.getUserName(), tableName, holder.owner.getUserName(), this, row);
        }
      }
      // Wait until the holder of the row releases it or the wait time runs out.
      long l = paramDataStoreConnection.getLockWaitTime();
      synchronized (request)
      {
        if (request.waiting)
        {
          try
          {
            if (l == 0L) {
              request.wait();
            } else {
              request.wait(l);
            }
            // An interrupt is swallowed, and the loop simply makes another pass.
            request.waiting = false;
          }
          catch (InterruptedException localInterruptedException) {}
        }
      }
    }
  }
  
  /**
   * lockRow tests bucketCount without the lock; the check here, made under the lock, ensures the
   * table is created only once.
   */
  final synchronized void initBuckets()
  {
    if (bucketCount == 0)
    {
      bucketCount = 29;
      rowLockTable = new RowLock[bucketCount];
    }
  }
  
  /**
   * Wakes a waiting head entry and closes it. The deleted flag is tested again under the entry's
   * monitor because it was first read without a lock.
   */
  final void releaseHead()
  {
    StreamEntry headEntry = head;
    if ((headEntry != null) && (headEntry.deleted)) {
      synchronized (headEntry)
      {
        if (headEntry.deleted)
        {
          lastOwner = null;
          headEntry.notify();
          headEntry.open = false;
        }
      }
    }
  }
  
  /**
   * Releases every entry of the connection. Entries without bit 0x100 are always unlinked and
   * reset to options 0. An entry with bit 0x100 is kept unless complete is set or markDeferred
   * marked it; a kept 8448 entry becomes 791. Returns true when the head left behind is a waiting
   * entry.
   */
  final synchronized boolean releaseLocks(DataStoreConnection connection, boolean complete)
    throws DataSetException
  {
    int releasedOptions = 0;
    boolean headWaiting = false;
    StoreDataSet store = null;
    StreamEntry entry = head;
    while (entry != null) {
      if (entry.connection == connection)
      {
        // A table lock also wakes row waiters blocked by this connection, which makes that
        // connection's row locks stale.
        if (isTableLock())
        {
          wakeRowWaiters(connection);
          if (tableLock != null)
          {
            if (tableLock.connection == connection) {
              tableLock.setConnection((DataStoreConnection)null);
            }
          }
          else {
            store = ((DataStoreConnection)entry.connection).session.findStore(tableName);
            if ((store != null) && (store.connection == connection)) {
              store.setConnection((DataStoreConnection)null);
            }
          }
        }
        else if (lockHolder != null)
        {
          if (lockHolder.owner == connection) {
            lockHolder.owner = null;
          }
        }
        else
        {
          BlobStreamWriter stream = ((DataStoreConnection)entry.connection).session.findStream(tableName);
          if ((stream != null) && (stream.owner == entry.connection)) {
            stream.owner = null;
          }
        }
        if ((entry == head) && (entry.options >= 2055)) {
          lastOwner = entry.connection;
        }
        releasedOptions = entry.options;
        boolean wasHead = entry == head;
        // next is saved first, because removeLock clears the entry's links.
        StreamEntry next = entry.next;
        if ((entry.options == 8448) && (!complete) && (!entry.dirty))
        {
          entry.options = 791;
        }
        else if (((entry.options & 0x100) == 0) || (complete) || (entry.dirty))
        {
          removeLock(entry);
          entry.options = 0;
        }
        entry = next;
        // headWaiting is set when, after releasing one of the caller's entries, the head is left
        // as a waiting entry.
        if ((head != null) && (head.deleted)) {
          headWaiting = true;
        }
      }
      else
      {
        entry = entry.next;
      }
    }
    return headWaiting;
  }
  
  final void demoteExclusive(DataStoreConnection connection)
    throws DataSetException
  {
    Object localObject = null;
    int demoted = 0;int collapsed = 0;int woke = 0;
    synchronized (this)
    {
      StreamEntry waiter;
      // A waiter that a release left at the head is woken to take the lock.
      if (head != null && head.deleted && head.connection != connection)
      {
        waiter = head;
        synchronized (waiter)
        {
          if (waiter.open)
          {
            waiter.open = false;
            waiter.notify();
          }
        }
      }
      else if (head != null && head.options == 2055)
      {
        demoted = 1;
        head.options = 1047;
        if ((head.next != null) && (head.next.deleted))
        {
          collapsed = 1;
          collapseHead();
          if ((head.connection != connection) && (head.deleted))
          {
            woke = 1;
            waiter = head;
            synchronized (waiter)
            {
              // waiter == head is tested again because the head could have changed before the
              // waiter's monitor was taken.
              if ((waiter == head) && (waiter.open))
              {
                waiter.open = false;
                waiter.notify();
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Unlinks the entry from any place in the queue, then clears its links and locked flag. The
   * middle case expects both neighbours to be present.
   */
  final synchronized void removeLock(StreamEntry entry)
  {
    if (entry == head)
    {
      head = entry.next;
      if (head == null) {
        tail = null;
      } else {
        head.prev = null;
      }
    }
    else if (tail == entry)
    {
      tail = entry.prev;
      if (tail == null) {
        head = null;
      }
      tail.next = null;
    }
    else
    {
      entry.next.prev = entry.prev;
      entry.prev.next = entry.next;
    }
    entry.next = null;
    entry.prev = null;
    entry.locked = false;
  }
  
  /**
   * Takes off the head and puts it back after the first entry that is not waiting or has options
   * 4103, or at the end when no such entry has a successor. Example: queue H, W1(1047, waiting),
   * W2(4103, waiting), X becomes W1, W2, H, X; queue H, W1 becomes W1, H.
   */
  private final void collapseHead()
  {
    StreamEntry oldHead = head;
    if (head.next == null) {
      return;
    }
    removeLock(oldHead);
    StreamEntry boundary;
    for (boundary = head; (boundary != null) && (boundary.deleted) && (boundary.options != 4103); boundary = boundary.next) {}
    if ((boundary != null) && (boundary.next != null)) {
      insertBefore(boundary.next, oldHead);
    } else {
      appendLock(oldHead);
    }
  }
  
  /**
   * Moves the entry to just in front of the first non-waiting entry after the head. When the entry
   * is already queued and a 4103 entry lies before it, the search restarts at that 4103 entry.
   * Nothing moves when the entry is already at that place.
   */
  private final void reorderWaiter(StreamEntry entry)
  {
    StreamEntry spot;
    for (spot = head.next; (spot != entry) && (spot != null) && (spot.deleted); spot = spot.next) {}
    if ((spot != entry) && (entry.locked))
    {
      StreamEntry xlock;
      for (xlock = spot; (xlock != entry) && (xlock.options != 4103); xlock = xlock.next) {}
      if ((xlock != null) && (xlock != entry)) {
        for (spot = xlock; (spot != entry) && (spot != null) && (spot.deleted); spot = spot.next) {}
      }
    }
    if (spot != entry)
    {
      if (entry.locked) {
        removeLock(entry);
      }
      if (spot == null) {
        appendLock(entry);
      } else {
        insertBefore(spot, entry);
      }
    }
  }
  
  /**
   * Walks back from the tail to the last waiting entry and inserts after it, so new waiters go
   * behind earlier waiters but ahead of non-waiting entries. Example: H, W1, A becomes H, W1, E,
   * A.
   */
  private final void queueWaiter(StreamEntry entry)
  {
    StreamEntry lastWaiter;
    for (lastWaiter = tail; (lastWaiter != head) && (!lastWaiter.deleted); lastWaiter = lastWaiter.prev) {}
    if (lastWaiter == tail) {
      appendLock(entry);
    } else {
      insertBefore(lastWaiter.next, entry);
    }
  }
  
  // Links the second entry into the queue directly in front of the first one.
  private final void insertBefore(StreamEntry anchor, StreamEntry entry)
  {
    if (head == anchor)
    {
      entry.next = head;
      head.prev = entry;
      head = entry;
    }
    else
    {
      entry.prev = anchor.prev;
      entry.next = anchor;
      anchor.prev.next = entry;
      anchor.prev = entry;
    }
    entry.locked = true;
  }
  
  private final void appendLock(StreamEntry entry)
  {
    if (tail != null)
    {
      tail.next = entry;
      entry.prev = tail;
      tail = entry;
    }
    else
    {
      tail = entry;
      head = entry;
    }
    entry.locked = true;
  }
  
  private final boolean canGrant(LockManager paramLockManager, boolean paramBoolean)
  {
    return true;
  }
  
  private final boolean checkGrant()
  {
    return true;
  }
  
  /**
   * Returns the entry if it is queued. Otherwise it returns the first queued entry of the same
   * connection without bit 0x100, or the entry itself; it never returns null.
   */
  private final StreamEntry findCompatible(StreamEntry entry)
  {
    if (entry.locked) {
      return entry;
    }
    StreamEntry queued = head;
    while (queued != null)
    {
      if ((queued.connection == entry.connection) && ((queued.options & 0x100) == 0)) {
        return queued;
      }
      queued = queued.next;
    }
    return entry;
  }
  
  final synchronized void markDeferred(StreamEntry entry)
  {
    // acquireLock's first loop clears this flag on every pass.
    entry.dirty = true;
  }
  
  /**
   * Blocks only while open is set. Releasers clear open and notify under the same monitor, so a
   * release that comes before the wait simply skips it. A wait time of 0 waits without limit, and
   * an interrupt becomes a DataSetException.
   */
  private final void awaitGrant(StreamEntry entry)
    throws DataSetException
  {
    DataStoreConnection connection = entry.connection;
    try
    {
      long waitTime = connection.getLockWaitTime();
      synchronized (entry)
      {
        if (entry.open)
        {
          if (waitTime == 0L) {
            entry.wait();
          } else {
            entry.wait(waitTime);
          }
          entry.open = false;
        }
      }
    }
    catch (InterruptedException e)
    {
      DataSetException.throwExceptionChain(e);
    }
  }
  
  /**
   * Returns the entry that now holds the lock for the caller: the caller's own, another entry of
   * the same connection, or the head. Returns null for a temporary entry that would have to wait.
   * Requests with bit 0x100 use the first loop and others the second. Most branches only raise
   * options, to requestedOptions when it is larger.
   */
  final StreamEntry acquireLock(DataStoreConnection connection, StreamEntry entry, int requestedOptions)
    throws DataSetException
  {
    StreamEntry waiter = null;
    DataStoreConnection holder = null;
    int i = 0;
    // The connection's transaction is started before the entry is linked anywhere.
    connection.startTransactionIfNeeded();
    entry.connection = connection;
    StreamEntry headEntry;
    StreamEntry queued;
    StreamEntry firstOther;
    if ((requestedOptions & 0x100) != 0)
    {
      for (;;)
      {
        synchronized (this)
        {
          headEntry = head;
          entry.dirty = false;
          // A 791 request that is not queued scans up to the first 8448 entry. It returns any
          // entry met there with the same payload object, and otherwise appends itself. It is
          // granted when no 8448 entry exists or that entry is the caller's, and then takes 8448
          // in the second case.
          if (requestedOptions == 791)
          {
            if (!entry.locked)
            {
              queued = head;
              while ((queued != null) && (queued.options != 8448))
              {
                if (entry.payload == queued.payload) {
                  return queued;
                }
                queued = queued.next;
              }
              if ((queued != null) && (queued.connection == connection) && (queued.options == 8448)) {
                entry.options = 8448;
              }
              if (requestedOptions > entry.options) {
                entry.options = requestedOptions;
              }
              appendLock(entry);
              entry.connection = connection;
              if ((queued == null) || (queued.connection == connection)) {
                return entry;
              }
            }
            else
            {
              // An already queued 791 entry raises its options only on the first pass. It is
              // granted once the head belongs to the caller or is not 8448.
              if ((waiter == null) && (requestedOptions > entry.options)) {
                entry.options = requestedOptions;
              }
              if ((head.connection == connection) || (head.options != 8448)) {
                return entry;
              }
            }
          }
          else
          {
            if (requestedOptions > entry.options) {
              entry.options = requestedOptions;
            }
            // Other 0x100 requests are granted at once on an empty queue. A queued entry is
            // unlinked and placed again. If every entry belongs to the caller, the request goes to
            // the front; otherwise it is appended and waits.
            if (head == null)
            {
              appendLock(entry);
              return entry;
            }
            if (entry.locked)
            {
              removeLock(entry);
              entry.deleted = false;
            }
            firstOther = head;
            while ((firstOther != null) && (firstOther.connection == connection)) {
              firstOther = firstOther.next;
            }
            if (firstOther == null)
            {
              if (head == null) {
                appendLock(entry);
              } else {
                insertBefore(head, entry);
              }
              return entry;
            }
            appendLock(entry);
          }
          waiter = entry;
          waiter.deleted = true;
          i++;
          // On a second pass with a wait time set, the waiter is unlinked, reset to 0 and a
          // timeout is thrown.
          if ((i > 1) && (connection.getLockWaitTime() != 0L) && (head != null))
          {
            waiter.deleted = false;
            removeLock(waiter);
            entry.options = 0;
            TxException.throwLockTimeout(connection.getUserName(), waiter.name, head.connection.getUserName());
          }
          // open is set while still under the queue lock, so a release that comes before
          // awaitGrant clears it and the wait is skipped.
          waiter.open = true;
        }
        awaitGrant(waiter);
      }
    }
    for (;;)
    {
      if (holder != null)
      {
        // The holder's commit runs outside this lock, then the loop retries.
        holder.commit();
        holder = null;
      }
      synchronized (this)
      {
        if (head != null)
        {
          if (entry == head)
          {
            if ((tableLock != null) && (tableLock.connection != connection)) {
              tableLock.setConnection(connection);
            }
            head.deleted = false;
            if (requestedOptions > head.options) {
              head.options = requestedOptions;
            }
            return head;
          }
          // When the head is the caller's own, the request is granted. With bit 0x100 on the head,
          // the entry goes in front of the head, or just behind an 8448 head unless a compatible
          // queued entry is reused. Without that bit, the caller shares the head entry and raises
          // its options.
          if (head.connection == connection)
          {
            if ((head.options & 0x100) != 0)
            {
              if (requestedOptions > entry.options) {
                entry.options = requestedOptions;
              }
              if (entry.locked) {
                removeLock(entry);
              }
              entry.deleted = false;
              if (head.options == 8448)
              {
                StreamEntry compatible = findCompatible(entry);
                if ((compatible != null) && (compatible.locked))
                {
                  entry = compatible;
                  if (requestedOptions > entry.options) {
                    entry.options = requestedOptions;
                  }
                }
                else if (head.next == null)
                {
                  appendLock(entry);
                }
                else
                {
                  insertBefore(head.next, entry);
                }
              }
              else
              {
                insertBefore(head, entry);
              }
              return entry;
            }
            if ((tableLock != null) && (tableLock.connection != connection)) {
              tableLock.setConnection(connection);
            }
            if (requestedOptions > head.options) {
              head.options = requestedOptions;
            }
            head.deleted = false;
            return head;
          }
          // A 791 head owned by another connection does not block; the entry is put at the front
          // and returned as the new head.
          if (head.options == 791)
          {
            if (requestedOptions > entry.options) {
              entry.options = requestedOptions;
            }
            insertBefore(head, entry);
            return head;
          }
          entry = findCompatible(entry);
          entry.options = requestedOptions;
          reorderWaiter(entry);
          // A 1047 or 2055 request behind a non-waiting 1047 head can share it. Example: A holds
          // 1047 and B asks 1047 with no waiters. queueWaiter puts B after A, and collapseHead
          // turns the queue into B, A, with B granted.
          if (((requestedOptions == 1047) || (requestedOptions == 2055)) && (head.options == 1047) && (!head.deleted))
          {
            if (!entry.locked) {
              queueWaiter(entry);
            }
            if ((head.options == 1047) && (head.next == entry))
            {
              if ((tableLock != null) && (tableLock.connection != connection)) {
                tableLock.setConnection(connection);
              }
              entry.deleted = true;
              collapseHead();
              head.deleted = false;
              return head;
            }
          }
          if (((connection.designTime) || ((head != null) && (((DataStoreConnection)head.connection).designTime))) && (((DataStoreConnection)head.connection).connectionMode == 0) && (connection.connectionMode == 0))
          {
            // Commit the holder's work first, then try again.
            holder = head.connection;
            continue;
          }
          else
          {
            // A temporary entry gets null instead of waiting.
            if (entry.temporary) {
              return null;
            }
            if (waiter == null)
            {
              entry.connection = connection;
              entry.options = requestedOptions;
              entry.deleted = true;
              waiter = entry;
            }
            i++;
            if ((i > 1) && (connection.getLockWaitTime() != 0L) && (head != null))
            {
              waiter.deleted = false;
              removeLock(waiter);
              entry.options = 0;
              TxException.throwLockTimeout(connection.getUserName(), waiter.name, head.connection.getUserName());
            }
            waiter.open = true;
          }
        }
        else
        {
          // Empty queue: the entry becomes the only one and is granted.
          head = entry;
          tail = entry;
          head.locked = true;
          head.connection = connection;
          if (requestedOptions > head.options) {
            head.options = requestedOptions;
          }
          return head;
        }
      }
      awaitGrant(waiter);
    }
  }
  
  /**
   * Matches by payload reference, not by equals; gives null when nothing queued shares the entry's
   * payload.
   */
  final synchronized StreamEntry findOwnerLock(StreamEntry entry)
  {
    if (entry.locked) {
      return entry;
    }
    StreamEntry queued = head;
    while (queued != null)
    {
      if (entry.payload == queued.payload) {
        return queued;
      }
      queued = queued.next;
    }
    return null;
  }
  
  /**
   * The comparison is strict. Example: a threshold of 1047 finds the connection's 2055, 4103 or
   * 8448 entries but not its 1047 ones.
   */
  final synchronized StreamEntry findLockAbove(DataStoreConnection connection, int threshold)
  {
    StreamEntry entry = head;
    while (entry != null)
    {
      if ((entry.connection == connection) && (entry.options > threshold)) {
        return entry;
      }
      entry = entry.next;
    }
    return null;
  }
  
  final boolean isTableLock()
  {
    return (flags & 0x1) != 0;
  }
  
  final boolean matchesLock(String name, int type, int number)
  {
    return (flags == type) && (MatrixData.identifierEquals(tableName, name)) && (lockNumber == number);
  }
  
  /**
   * The entry's size is compared with lockNumber, and its name with tableName through
   * MatrixData.identifierEquals.
   */
  final boolean matchesLockEntry(StreamEntry entry)
  {
    return (flags == entry.type) && (MatrixData.identifierEquals(tableName, entry.name)) && (lockNumber == entry.size);
  }
}
