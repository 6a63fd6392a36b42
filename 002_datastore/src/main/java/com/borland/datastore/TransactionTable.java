package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.PrintStream;

// a class for keeping track of lock entries and the lock history for each
// lock. The list is only changed inside synchronized blocks to keep it in one
// piece and prevent dangling links.
class TransactionTable {
    private LogCursor handles;
    private LockManager transactions;

    // dump the txn table
    final synchronized void dump(PrintStream err) {
        // Entries are prepended, so this prints the newest first.
        LockManager e = transactions;
        for (; e != null;) {
            e.dump(err);
            e = e.parent;
        }
    }

    // add a LogCursor to the collection of DataStore handles known
    final synchronized void addHandle(LogCursor handle) {
        LogCursor h = handles;
        while (h != null) {
            if (h == handle) {
                return;
            }
            h = (LogCursor) h.next;
        }
        // The handle is prepended only if it is not already listed, so each LogCursor appears once.
        handle.next = handles;
        handles = handle;
    }

    // does any known handle have the given block marked?
    final synchronized boolean hasHandle(int blockNumber, LogCursor handle) {
        for (LogCursor h = handles; h != null; h = (LogCursor) h.next) {
            if (h.isBitSet(blockNumber)) {
                return true;
            }
        }
        return false;
    }

    // called by a connection to release locks in the table
    final void releaseFor(DataStoreConnection connection) {
        for (LockManager e = transactions; e != null; e = e.parent) {
            if (e.lastOwner == connection && e.head != null) {
                e.releaseHead();
            }
        }
    }

    // reposition any locked data sets for this connection
    final void applyTo(DataStoreConnection connection, int position) throws DataSetException {
        // Any isolation other than 8 takes the demoting path below.
        boolean isReadCommitted = connection.getTxIsolation() != 8;
        // walk all current entries, raising our lock where needed
        synchronized (this) {
            for (LockManager txEntry = transactions; txEntry != null; txEntry = txEntry.parent) {
                // merely get the lock
                StreamEntry lock = txEntry.findLockAbove(connection, 791);
                if (lock != null) {
                    if (txEntry.isTableLock()) {
                        boolean demoting = false;
                        // The raise is temporary and must be undone by the demote after the
                        // reposition, or the connection keeps the stronger level.
                        if (isReadCommitted && (lock != txEntry.head || lock.options < 2055)) {
                            demoting = true;
                            txEntry.acquireLock(connection, lock, 2055);
                        }
                        if (txEntry.tableLock != null) {
                            txEntry.tableLock.moveTo(position);
                        } else {
                            StoreDataSet ds = connection.session.findStore(txEntry.tableName);
                            if (ds != null && ds.connection == connection) {
                                ds.moveTo(position);
                            }
                        }
                        if (demoting) {
                            txEntry.demoteExclusive(connection);
                        }
                    } else {
                        // use the public reposition for the lockHolder
                        if (txEntry.lockHolder != null && ((DataViewBase)txEntry.lockHolder).session != null) {
                            txEntry.lockHolder.reposition(position);
                        } else {
                            BlobStreamWriter blob = connection.session.findStream(txEntry.tableName);
                            if (blob != null && blob.connection == connection) {
                                blob.reposition(position);
                            }
                        }
                    }
                }
            }
        }
    }

    // release the connection's locks and drop entries that are no longer needed
    final boolean detach(DataStoreConnection connection, boolean complete) throws DataSetException {
        LockManager prevTxn = null;
        boolean releasedLock = false;
        int tid = -1;
        synchronized (this) {
            LockManager txn = transactions;
            while (txn != null) {
                // The parent is saved first so the walk continues past an entry that gets
                // unlinked.
                LockManager save = txn.parent;
                LockManager keep = txn;
                // if this entry currently has a lock head...
                if (txn.head != null) {
                    // a true result means a lock was released
                    if (txn.releaseLocks(connection, complete)) {
                        releasedLock = true;
                    } else if (txn.lockNumber != 0 || txn.owner == connection && txn.index == 0) {
                        // handle the dangling pointer
                        if (prevTxn == null) {
                            // An entry whose locks were not released is unlinked when it has a
                            // lock number, or when this connection owns it with no acquire in
                            // progress.
                            transactions = txn.parent;
                            // Removing the first entry leaves the next entry with no predecessor.
                            keep = null;
                        } else {
                            prevTxn.parent = txn.parent;
                            // prevTxn stays on the last kept entry so a later unlink splices from
                            // the right place.
                            keep = prevTxn;
                        }
                    }
                }

                // make sure this connection no longer owns the lock
                if (txn.owner == connection) {
                    // Ownership is cleared even for entries just unlinked.
                    txn.owner = null;
                }
                prevTxn = keep;
                txn = save;
            }

            // ok, we no longer refer to pending transactions; done!
            connection.inTransaction = false;
            connection.dirty = false;
            // txCounter advances once per detach.
            connection.txCounter++;

            // get the tid to ask the session to drop handles with
            tid = connection.txLog.takeDirtyBlock();

            // remove this connection's LogCursor from the handle cache
            LogCursor check = handles;
            LogCursor prev = null;
            while (check != null) {
                if (connection.txLog == check) {
                    if (check == handles) {
                        handles = (LogCursor) check.next;
                    } else {
                        // prev is set whenever check is not the first handle, so this never runs
                        // with prev null.
                        prev.next = check.next;
                    }
                    // The removed LogCursor is detached so a later addHandle can relink it cleanly.
                    check.next = null;
                    break;
                } else {
                    prev = check;
                    check = (LogCursor) check.next;
                }
            }
        }

        // have the session drop the handles for that tid
        if (tid != -1) {
            // This runs after leaving the monitor, so the session is not entered while the table
            // is locked; a tid of -1 skips it.
            connection.session.dropHandles(tid);
        }

        return releasedLock;
    }

    // claim authority over the lock described by tableName, objectType, and depth.
    final synchronized void claim(DataStoreConnection connection, String tableName, int objectType, int depth) throws DataSetException {
        LockManager e = transactions;
        while (e != null) {
            // if the parameters match the transaction entry, then we claim it
            // else, get the next one
            if (e.matchesLock(tableName, objectType, depth)) {
                // Only the first matching entry is claimed.
                e.owner = connection;
                break;
            } else {
                e = e.parent;
            }
        }
    }

    // is this entry owned by this connection?
    final boolean isOwnedBy(DataStoreConnection connection, StreamEntry lock) throws DataSetException {
        LockManager e = null;
        synchronized(this) {
            // get lock history
            e = transactions;
            while (e != null && !e.matchesLockEntry(lock)) {
                e = e.parent;
            }
        }

        if (e != null) {
            return e.head != null && e.head.connection == connection;
        }

        return false;
    }

    // get a transaction handle
    final LockManager acquire(DataStoreConnection connection, StreamEntry index, int lockLevel) throws DataSetException {
        // find or create the entry while holding the table lock
        LockManager txEntry;
        synchronized (this) {
            // get lock history
            txEntry = transactions;
            while (txEntry != null && !txEntry.matchesLockEntry(index)) {
                txEntry = txEntry.parent;
            }
            if (txEntry == null) {
                // New entries go to the front, identified by the name, kind and lock number later
                // matches compare.
                txEntry = new LockManager();
                txEntry.tableName = index.name;
                txEntry.flags = index.type;
                txEntry.lockNumber = index.size;
                txEntry.parent = transactions;
                transactions = txEntry;
            }
            // disconnect anyone from stage 2 processing
            txEntry.owner = null;
            // A nonzero index marks an acquire in progress, which keeps detach from unlinking an
            // entry this connection owns while it is above zero.
            txEntry.index++;
        }

        // set defaults based on the txn kind
        // a non-zero lock level given by the caller takes precedence
        if (lockLevel == 0) {
            // Kind 4, or kind 1 under isolation 8, gets 1047; everything else gets 4103.
            if (index.type == 4) {
                lockLevel = 1047;
            } else if (connection.txIsolation == 8 && index.type == 1) {
                lockLevel = 1047;
            } else {
                lockLevel = 4103;
            }
        }

        // acquireLock runs outside the monitor so other connections can use the table meanwhile; a
        // refused lock returns null but the entry stays listed.
        LockManager result = (txEntry.acquireLock(connection, index, lockLevel) == null) ? null : txEntry;

        // clear the claimed txhandle
        synchronized (this) {
            // disconnect anyone from stage 2 processing
            txEntry.owner = null;
            // and guard against the count going negative
            if (--txEntry.index < 0) {
                // Clamped so the count never stays negative and the zero test in detach can still
                // match.
                txEntry.index = 0;
            }
        }

        return result;
    }

    // lower this connection's exclusive locks again after a commit or rollback
    final void demoteExclusive(DataStoreConnection connection) throws DataSetException {
        for (LockManager e = transactions; e != null; e = e.parent) {
            e.demoteExclusive(connection);
        }
    }

    // release the connection's lock on one stream
    final synchronized void release(DataStoreConnection connection, String tableName, int type, int lockNumber) throws DataSetException {
        for (LockManager e = transactions; e != null; e = e.parent) {
            if (e.matchesLock(tableName, type, lockNumber)) {
                e.releaseLocks(connection, false);
                return;
            }
        }
    }
}
