/*
 * Provides the SQL layer's entry points into the datastore: opening, locking and closing table
 * streams, checking and dropping indexes, bulk-appending rows, building temporary tables, and
 * wrapping cursors into join, sort, union, locate and index-range cursors. Each instance is bound
 * to one DataStoreConnection and registers itself as that connection's access listener when
 * constructed. Instance state is a reusable SqlIndexCursor for bound probing, plus one current
 * blob row index and a four-slot pool of empty ones. mkBlob, setBlobUser, setBlobOwner and
 * releaseBlob move that index between the pool, this helper and cursors, and accessChange closes
 * the pool. Temporary stream names come from one synchronized counter shared by all instances.
 */
package com.borland.datastore;

import com.borland.dx.dataset.AccessEvent;
import com.borland.dx.dataset.AccessListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DirectIndex;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.InputStream;

public class SqlHelp implements AccessListener
{
  /**
   * Scratch cursor reused by compareCursor only to compute candidate bounds; the cursor it returns
   * is always a separate one.
   */
  private SqlIndexCursor indexCursor;
  /**
   * Up to four empty blob row indexes kept for reuse by mkBlob; null until releaseBlob first pools
   * one, and reset to null by accessChange.
   */
  private IndexInfo[] blobPool;
  private IndexInfo blob;
  /**
   * Shared odometer for temporary stream names; nextTempName mutates it in place under the class
   * lock.
   */
  private static char tempNameChars[] =
  {
    '$', '@', '$', '_', 't', 'm', 'p', 'A', 'A', 'A',
    'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A', 'A'
  };
  private DataStoreConnection connection;

  public final Object getRoMonitor()
  {
    return connection.session.readOnlyMonitor;
  }

  public final boolean isReadOnly()
  {
    return connection.session.isReadOnly();
  }

  public static final void setTxRequired(DataStoreConnection ds)
      throws DataSetException
  {
    ds.markPendingUpdate();
  }

  public static StreamProperties getStreamProperties(DataStoreConnection ds,
      String name, short token) throws DataSetException
  {
    return ds.session.findProperties(ds, name, token);
  }

  /**
   * Opens a temporary TableDataSet on the stream only for the length of the call, and closes it in
   * the finally block even when dropIndex or indexExists throws.
   */
  private static final boolean manageIndex(DataStoreConnection ds, String storeName, String name, boolean drop) throws DataSetException
  {
    boolean result = false;
    SortDescriptor sort = new SortDescriptor(name, null, null, false, false, null);
    StorageDataSet tds;
    tds = new TableDataSet();
    tds.setStoreName(storeName);
    tds.setStore(ds);
    tds.open();
    try
    {
      if (drop)
      {
        result = tds.dropIndex(sort, null);
      }
      else
      {
        result = tds.indexExists(sort, null);
      }
    }
    finally
    {
      tds.close();
    }
    return result;
  }

  public static boolean dropIndex(DataStoreConnection ds, String storeName, String name) throws DataSetException
  {
    return manageIndex(ds, storeName, name, true);
  }

  public static boolean indexExists(DataStoreConnection ds, String storeName, String name) throws DataSetException
  {
    return manageIndex(ds, storeName, name, false);
  }

  public static boolean exists(DataStoreConnection ds, String name, int type)
      throws DataSetException
  {
    return ds.session.catalog.hasStream(name, type);
  }

  public static int getMajorVersion(DataStoreConnection ds)
  {
    return ds.dataStore.majorVersion;
  }

  public void lockRow(TxException tex) throws DataSetException
  {
    tex.location.lockRow(connection, tex.position, true);
  }

  /**
   * Under any isolation level other than 8, a requested lock count that is negative or above the
   * store's row-lock limit escalates to a lock on the whole data set; otherwise it does nothing.
   */
  public void canRowLock(StorageDataSet set, int locks) throws DataSetException
  {
    if (this.connection.txIsolation != 8)
    {
      if (locks < 0 || locks > this.connection.getDataStore().getMaxRowLocks())
        lock(set, 4103, false);
    }
  }

  public void lock(String stream, int level) throws DataSetException
  {
    StreamEntry stream_entry = new StreamEntry(stream, 1);
    this.connection.lockStream(stream, stream_entry, 1, level, 0).markDeferred(stream_entry);
  }

  /**
   * With unlock set, level is ignored and every lock held by the data set's transactions is
   * released.
   */
  public void lock(StorageDataSet set, int level, boolean unlock) throws DataSetException
  {
    TxMatrixData md = (TxMatrixData)MatrixData.getData(set);
    if (unlock)
      md.transactions.releaseLocks(md.connection, true);
    else md.setLevel(level);
  }

  /**
   * The key element is first written as its default into scratch at offset, and the blob is then
   * read back from that same spot.
   */
  public static InputStream getBlob(Cursor c, int fno,
                                    byte[] scratch, int offset) throws
      DataSetException
  {
    BlobCodec blob = (BlobCodec)c.getKeyElement(fno);
    blob.writeDefault(scratch, offset);
    return blob.readBlob(scratch, offset, false);
  }

  /**
   * A non-positive row size falls back to summing computeLength over every column's key element,
   * so variable-length rows get an upper estimate.
   */
  public static int getMaxRowSize(Cursor c) throws DataSetException
  {
    int rowsize = c.getRowSize();
    if (rowsize <= 0)
    {
      int fno;
      for (fno = 0, rowsize = 0; fno < c.getColumnCount(); ++fno)
      {
        KeyElement ck = c.getKeyElement(fno);
        rowsize += ck.computeLength();
      }
    }
    return rowsize;
  }

  public static boolean parseProperties(DataStoreConnection ds,
      StreamProperties props,
      String stream, int hint) throws DataSetException
  {
    props.text = stream;
    return ds.session.loadProperties(props, hint, null);
  }

  public static final StreamProperties createStreamProperties()
  {
    return new StreamProperties();
  }

  public static final StorageDataSet getDataSetOf(Cursor c)
  {
    if (! (c instanceof CachedRowCursor))
      return null;
    return ( (CachedRowCursor) c).storage;
  }

  public final int[] getSortProjections(Cursor cur)
  {
    return ( (OrdinalCursor) cur).ordinals;
  }

  /**
   * Rows are read from dst, not src, and dst is closed on every exit path; src only identifies the
   * target storage and its owning table.
   */
  public final int append(Cursor src, Cursor dst) throws DataSetException
  {
    CachedRowCursor impo = src.requireSource();
    int colCount = impo.getColumnCount();
    StoreDataSet owner = ( (RowCursor) impo.owner).tableRef;
    StorageDataSet storage = impo.storage;
    CachedRowCursor cur = ( (BaseDataView) owner).cursor;
    int rows = 0;
    try
    {
    // An empty dst adds nothing and returns 0.
    if (dst.first())
    {
      // Any calc listener, store class factory, validation or row filter forces the row-by-row
      // addRow path so those hooks run for each appended row.
      if (storage.getCalcFieldsListener() != null
          || storage.getCalcAggFieldsListener() != null
          || storage.getStoreClassFactory() != null
          || ( (DataSet) storage).hasValidations()
          || owner.hasRowFilters())
      {
        DataRow dataRow = new DataRow(storage);
        do
        {
          for (int fno = 0; fno < colCount; ++fno)
          {
            dataRow.setVariant(fno, dst.getValue(fno));
          }
          storage.addRow(dataRow);
          ++rows;
        }
        while (dst.next());
      }
      else
      {
        // Identity mapping: column k of dst is copied into column k of the target row buffer.
        int[] ordinals = new int[colCount];
        for (int k = 0; k < colCount; ++k)
          ordinals[k] = k;
        // The copy and insert hint is 4 for a resolvable storage and 8 otherwise.
        int hint = storage.isResolvable() ? 4 :
            8;
        do
        {
          dst.copyColumnsTo(ordinals, cur, cur.rowBytes, 0, hint);
          owner.insertStoreRow(cur.owner.getStorageValue() - 1, hint);
          ++rows;
        }
        while (dst.next());
      }
    }
    }
    finally
    {
      dst.close();
    }
    return rows;
  }

  /**
   * The stream-locked table cursor is passed as the first argument, so it is the target, while src
   * supplies the rows; both cursors end up closed.
   */
  public final int append(String tableName, Cursor src) throws DataSetException
  {
    CachedRowCursor dst = connection.getStreamLock(tableName);
    try
    {
      return append(dst, src);
    }
    finally
    {
      dst.close();
    }
  }

  /**
   * Appends every row of src, projected through ordinals, to dst; unless mark is set, dst first
   * gets the shared blob index attached as its reader.
   */
  public final void copyTemp(Cursor src, Cursor dst, int[] ordinals,
                             boolean first,
                             boolean mark) throws DataSetException
  {
    // Flag 0x10 requests a one-time clear of dst's rows; the flag is reset so later calls append.
    if ( (dst.flags & 0x10) != 0)
    {
      dst.flags &= ~0x10;
      ( (CachedRowCursor) dst).owner.clearRows();
    }
    if (!mark)
    {
      if (dst.reader != null)
        dst.reader.close(true);
      setBlobUser(dst);
    }
    Cursor t = dst;
    // When first is false, src must already sit on a row, because the loop copies before it
    // advances.
    if (first && !src.first())
      return;

    do
    {
      src.copyColumnsTo(ordinals, t, t.rowBytes, 0, 8);
      t.add();
    }
    while (src.next());
  }

  /**
   * On success the caller owns the returned cursor; if any step throws, the half-built temporary
   * table is closed, while src is closed whenever dispose is set.
   */
  public final CachedRowCursor makeTempTable(Cursor src,
      boolean first,
      boolean dispose, boolean all) throws DataSetException
  {
    CachedRowCursor dst = null;
    boolean completed = false;
    try
    {
      DataStoreConnection ds = connection.getActiveDataStore();
      String tableName = nextTempName();
      // With all false only unique columns are kept, and the ordinals map those columns back to
      // positions in src.
      Column[] cols = src.getUniqueColumns(!all);
      int[] ordinals = src.getOrdinals(!all, cols.length);
      dst = ds.openTableStream(tableName, cols, 0);
      ( ( (RowCursor) dst.owner).cursor).flags |= 4;
      copyTemp(src, dst, ordinals, first, false);
      completed = true;
      return dst;
    }
    finally
    {
      if (dispose)
        src.close();
      if (!completed && dst != null)
        dst.close();
    }
  }

  public final Cursor createCursor(String name, Column[] cols) throws DataSetException
  {
    return connection.openTableStream(name, cols, 0);
  }

  public final Cursor createMergeJoinCursor(Cursor left, Cursor right,
                                            int keyCount, boolean uniqueLeft, boolean uniqueRight,
                                            int[] leftMap, int[] rightMap) throws
      DataSetException
  {
    return new SqlMergeJoinCursor(left, right, keyCount, uniqueLeft, uniqueRight, leftMap, rightMap);
  }

  public final Cursor createMasterCursor(Cursor[] levelCursors, int[] keyColumnMap,
                                         int[] duplicateCounts) throws
      DataSetException
  {
    return new Sql8(levelCursors, keyColumnMap, duplicateCounts);
  }

  public final Cursor createSortCursor(Cursor cur, Column[] cols,
                                       Column[] sel, SortDescriptor sort,
                                       int[] select_ordinals, boolean mt,
                                       boolean sorted) throws DataSetException
  {
    ColumnLayout cl = new ColumnLayout();
    // Sorting uses 64 partitions, doubled to 128 when mt is set.
    int partitions = 64;
    if (mt)
      partitions *= 2;
    cl.init(connection, connection.session,
            cur, cols, sel,
            sort,
            select_ordinals, null, null, null,
            14,
            17, blob, mt, partitions, sorted);
    Cursor ci = cl.prepareSort();
    return ci;
  }

  public final Cursor createIndexJoinCursor(Cursor cur, Cursor idx,
      int keyColumn) throws DataSetException
  {
    return new Sql6(cur, (SqlIndexCursor)idx, keyColumn);
  }

  public final String[] getIndexKeys(Cursor c) throws DataSetException
  {
    if (! (c instanceof SqlIndexCursor))
      return null;
    int keys = c.getFixedCount();
    Column[] cols = c.getColumns();
    String[] names = new String[keys];
    for (int i = 0; i < keys; ++i)
      names[i] = cols[i].getColumnName();
    return names;
  }

  /**
   * A unique index always qualifies, with a range of at most one row. Otherwise the range must be
   * non-empty relative to the table and cover at most one seventh of it: with 700 rows, 100
   * matches pass since 700 >= 700, but 101 fail.
   */
  public final boolean goodRange(SqlIndexCursor idx, Variant[] keys) throws
      DataSetException
  {
    if (idx.isUnique)
    {
      idx.computeUniqueBounds(idx.indexCursor, keys, idx.matchCount);
      idx.setRange(idx.lowIndex, idx.highIndex);
      return true;
    }

    //
    // Compute whether index is a good strategy when cursor is not unique
    //
    int size = idx.dataCursor.owner.getSize();
    idx.computeBounds(idx.indexCursor, keys, idx.matchCount,
                      idx.ascendingHigh, idx.ascendingLow,
                      idx.reversed);
    int rows = idx.highIndex - idx.lowIndex;
    if (rows < 0 || rows >= size || size < 7 * rows)
      return false;

    return true;
  }

  /**
   * Returns a cursor over the slice of di matching keys when that slice passes the same
   * one-seventh test as goodRange and is smaller than idx's current range; otherwise idx is
   * returned unchanged, possibly null.
   */
  public final SqlIndexCursor compareCursor(DirectIndex di, SqlIndexCursor idx,
      Variant[] keys, int match,
      boolean high, boolean low) throws
      DataSetException
  {
    SortedIndex2 dix = (SortedIndex2) di;
    RowCursor owner = dix.rowStore;
    CachedRowCursor cache = owner.cursor;
    SortDescriptor sort = di.getSort();
    // The range is treated as reversed when the first sort column is descending but the descriptor
    // as a whole is not.
    boolean reversed = sort.isDescending(0) && !sort.isDescending();
    int size = owner.getSize();
    if (indexCursor == null)
      indexCursor = new SqlIndexCursor();
    indexCursor.computeBounds(cache, keys, match, high, low, reversed);
    int rows = indexCursor.highIndex - indexCursor.lowIndex;
    if (rows >= 0 && rows < size && size >= 7 * rows)
    {
      // A new or reused idx is set up only when it is null or the new range has fewer rows, so
      // callers comparing several indexes keep the narrowest.
      if (idx == null || rows < idx.getRowCount())
      {
        if (idx == null)
          idx = new SqlIndexCursor();
        idx.setup(connection, dix.keyPart, cache,
                  high, indexCursor.lowIndex,
                  low, indexCursor.highIndex,
                  reversed);
      }
    }
    return idx;
  }

  public final SqlIndexCursor mkIRCursor(Cursor cur, Variant[] keys)
      throws DataSetException
  {
    CachedRowCursor cache = (CachedRowCursor) cur;
    SqlIndexCursor idx = new SqlIndexCursor();
    idx.computeUniqueBounds(cache, keys, 1);
    idx.setup(connection, cache, cache,
              true, idx.lowIndex,
              true, idx.highIndex,
              false);
    return idx;
  }

  public final SqlIndexCursor mkUniqueCursor(DirectIndex di, Variant[] keys,
                                             int match)
      throws DataSetException
  {
    SortedIndex2 dix = (SortedIndex2)di;
    SqlIndexCursor idx = new SqlIndexCursor();
    idx.computeUniqueBounds(dix.sortIndex, keys, match);
    idx.setup(connection, dix.keyPart, dix.sortIndex,
              true, idx.lowIndex,
              true, idx.highIndex,
              false);
    return idx;
  }

  public final Cursor mkJoinCursor(Cursor cur) throws DataSetException
  {
    SqlIndexCursor idx = new SqlIndexCursor();
    CachedRowCursor cache = (CachedRowCursor) cur;
    idx.setup(connection, cache, cache, true, 0, true, 0, false);
    return idx;
  }

  public final Cursor mkJoinCursor(Cursor cur, DirectIndex di,
                                   boolean reversed) throws DataSetException
  {
    SqlIndexCursor idx = new SqlIndexCursor();
    SortedIndex2 dix = (SortedIndex2) di;
    idx.setup(connection, (CachedRowCursor) cur, dix.sortIndex, true, 0, true, 0,
              reversed);
    return idx;
  }

  public static final StorageDataSet getDataSet(Cursor c)
  {
    return ( (CachedRowCursor) c).storage;
  }

  public final Cursor createUnionCursor(Cursor[] c)
  {
    return new Sql11(c);
  }

  public final Cursor createParallelCursor(Cursor[] c) throws DataSetException
  {
    return new Sql10(c);
  }

  public final Cursor createCrossProductCursor(Cursor[] c) throws
      DataSetException
  {
    return new Sql2(c);
  }

  public final SqlLocateCursor createLocateCursor(Cursor c, int[] keys,
      RowVariant[] vars) throws
      DataSetException
  {
    return new SqlLocateCursor(connection, (CachedRowCursor) c, keys, vars);
  }

  /**
   * Flag 2 marks the cursor as opened through this path, and bumping the generation invalidates
   * any field state cached from earlier positions.
   */
  public static final Cursor openCursor(DataStoreConnection ds, String stream) throws
      DataSetException
  {
    Cursor c = ds.getStreamLock(stream);
    c.flags |= 2;
    c.bumpGeneration();
    return c;
  }

  /**
   * Cursors carrying flag 1, such as those from the three-argument openCursor, are closed under
   * the connection's lock with flag 2 cleared; otherwise the data set is closed instead.
   */
  public static final void close(DataStoreConnection ds, Cursor c, StorageDataSet set) throws DataSetException
  {
    if ( (c.flags & 1) != 0)
    {
      synchronized (ds.getLockObject())
      {
        c.flags &= ~2;
        c.close();
      }
    }
    else set.close();
  }

  /**
   * Builds a new row cursor over the same descriptor and transaction log as the query view,
   * sharing its storage and table reference, and positions it on the first row.
   */
  public static final Cursor openCursor(DataStoreConnection ds, String stream, Object qview) throws DataSetException
  {
    CachedRowCursor src = (CachedRowCursor) qview;
    src.owner.hasPending = true;
    RowCursor dst = new RowCursor( ( (RowCursor) src.owner).descriptor,
                                   ( (TxOperation) src.owner).txLog);
    dst.hasPending = true;
    CachedRowCursor c = dst.cursor;
    c.storage = src.storage;
    ( (RowCursor) c.owner).tableRef = ( (RowCursor) src.owner).tableRef;
    c.variants = BaseDataView.createVariants(src.getColumns());
    // Setting flags 1 and 2 makes close release this cursor directly rather than closing the data
    // set.
    c.flags |= 3;
    c.first();
    return c;
  }

  /**
   * The data set is opened with the new sort so the index is built. A unique sort that finds
   * duplicates is rolled back by dropping the index and reopening with the old sort before
   * throwing a duplicate-key error.
   */
  public static void createIndex(DataStoreConnection ds, StorageDataSet set, SortDescriptor sort) throws DataSetException
  {
    SortDescriptor old = set.getSort();
    set.setSort(sort);
    set.open();
    if (sort.isUnique())
    {
      if (set.getDuplicates() != null)
      {
        set.close();
        set.dropIndex();
        set.setSort(old);
        set.open();
        DataStoreException.throwDuplicateKey();
      }
    }
    // The old sort is restored on the descriptor, but the set is not reopened here.
    set.setSort(old);
  }

  /**
   * Transfers ownership of the current blob index to cur, which then closes it automatically; this
   * helper forgets it so the next mkBlob supplies another.
   */
  public final void setBlobOwner(Cursor cur) throws DataSetException
  {
    if (cur.reader != null && cur.reader != blob)
    {
      releaseBlob();
      return;
    }

    // A missing or empty blob is not handed over; releaseBlob either pools it or closes it.
    if (blob == null || blob.getStoreRowCount() <= 0)
    {
      releaseBlob();
      return;
    }

    cur.reader = blob;
    cur.attached = true;
    cur.autoClose = true;
    blob = null;
  }

  public final void setBlobUser(Cursor dst) throws DataSetException
  {
    if (blob == null)
      mkBlob();
    dst.attachReader(blob);
  }

  /**
   * An empty blob goes into the first free pool slot; a blob that holds rows, or one that finds
   * all four slots taken, is closed.
   */
  final void releaseBlob() throws DataSetException
  {
    if (blob != null)
    {
      if (blob.getStoreRowCount() == 0)
      {
        if (blobPool == null)
          blobPool = new IndexInfo[4];
        for (int i = 0; i < blobPool.length; ++i)
          if (blobPool[i] == null)
          {
            blobPool[i] = blob;
            blob = null;
            break;
          }
      }
      if (blob != null)
      {
        blob.close(true);
        blob = null;
      }
    }
  }

  /**
   * Prefers a pooled index over opening a new one, and opens a fresh index under a new temporary
   * name only when the pool has none.
   */
  public final void mkBlob() throws DataSetException
  {
    if (blob == null && blobPool != null)
    {
      for (int i = 0; i < blobPool.length; ++i)
        if (blobPool[i] != null)
        {
          blob = blobPool[i];
          blobPool[i] = null;
          break;
        }
    }
    if (blob == null)
    {
      DataStoreConnection ds = connection.getActiveDataStore();
      blob = ds.session.openRowIndex(ds, nextTempName(), null);
    }
  }

  /**
   * Increments the name like an odometer from its last character: a trailing ...AZ becomes ...BA,
   * and the carry moves left. Index 0 is never changed.
   */
  private static final synchronized String nextTempName()
  {
    for (int k = tempNameChars.length - 1; k > 0; --k)
    {
      if ( ( ++tempNameChars[k]) <= 'Z')
        break;
      tempNameChars[k] = 'A';
    }
    return new String(tempNameChars);
  }

  public SqlHelp(DataStoreConnection con)
  {
    connection = con;
    con.addAccessListener(this);
  }

  /**
   * Closes every pooled blob index and drops the pool on any access change of the connection; the
   * current blob is left alone.
   */
  public void accessChange(AccessEvent accessEvent)
  {
    if (blobPool != null)
    {
      try
      {
        for (int i = 0; i < blobPool.length; ++i)
        {
          if (blobPool[i] != null)
            blobPool[i].close(true);
        }
        blobPool = null;
      }
      catch (Exception ex)
      {}
    }
  }
}
