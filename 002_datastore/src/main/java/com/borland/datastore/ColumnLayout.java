package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.IndexData;
import com.borland.dx.dataset.LoadCancel;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.jb.io.FastBufferedOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class ColumnLayout implements LoadCancel
{

  //-- Static state ---------------------------------------------------------

  // lock shared by all sorters while sort buffers are handed out

  private static Object classLock;

  // head of the list of sorters holding sort buffers

  private static ColumnLayout activeSorts;


  //-- Buffer sharing between sorters ---------------------------------------

  // next sorter in the list of active sorters

  private ColumnLayout nextSorter;

  // this instance has waited for buffer memory

  private boolean waiting;

  // the buffers are no longer resized between runs

  private boolean sortFinished;

  // no further doubling of the buffers

  private boolean growthStopped;


  //-- Duplicate Keys state -------------------------------------------------

  private long savedPosition;

  // key length handed to the key elements

  private int keyLength;

  // null key values are allowed

  private boolean nullKeysAllowed;

  // set when checkDuplicates is on and an equal key was found

  boolean duplicateFound;

  // we want to set the duplicateFound flag, even when "unique" option was off

  private boolean checkDuplicates;

  private IndexInfo parentIndex;

  // length, offset and buffer of the last key taken from the merge

  private int keyDataLength;

  private int keyDataOffset;

  private byte[] lastBlockBytes;

  // rows with duplicate keys are copied to a separate table

  private boolean keepDuplicates;

  // duplicate keys are dropped from the sort output

  private boolean unique;

  // input cursor has more rows

  private boolean hasMoreRows = true;

  // count of rows loaded to key buffer

  private int rowsLoaded;


  //-- Filtered Index management  ----------------------------------------

  // cursor save/restore variants for filter listener

  private RowVariant[] rowVariants;

  // input row

  private ReadRow rowSource;

  // client data set filter listener

  private RowFilterListener filterListener;

  // current available buffer space

  private int maxBufferSize;

  private boolean ascendingFlag;


  //-- Expression Index management  ------------------------------------------

  // columns placed after the key columns

  private Column[] extraColumns;

  // all columns in source data set

  private Column[] allColumns;

  // explicit key ordinals, if given

  private int[] keyOrdinals;

  private SortDescriptor sortDescriptor;

  // number of rows to sort

  private int totalRows;


  //-- Temp sort files (aka blocks) manager ---------------------------------

  // run files being merged, ordered by their current key

  ReadAheadFile blockList;

  // counter for unique temp file names

  private static int tempCounter;

  // counter value taken by this sort for its temp file names

  private int tempNumber;


  //-- Dynamic buffer management --------------------------------------------

  // bytes used by the key buffer and the pointer array

  private int memoryNeeded;

  // maximum size of one key record

  private int maxKeySize;

  private StoreFile sortFactory;

  private DataStoreConnection connection;

  // path prefix for temp files

  private String tempPrefix;

  // dataSet being filtered or sorted

  private StorageDataSet dataSet;

  // number of temp files

  private int fileCount;

  // size of the key buffer

  private int bufferSize;

  // number of entries in the pointer array

  private int pointerCapacity;

  // bytes used in the key buffer

  private int bufferLength;

  // key buffer fill level that triggers buffer growth

  private int flushThreshold;

  // highest column involved in sort

  private int maxColumnIndex;


  //-- Sort files state -----------------------------------------------------

  private RowCursor sorter;

  // table that receives rows with duplicate keys

  private CachedRowCursor duplicatesTable;

  // cursor that lays out the key records

  private Cursor sortCursor;

  // input cursor

  private Cursor dataCursor;

  // position of each extra column in the sort record

  private int[] columnMap;

  private boolean ignoreCaseKeys;

  // number of key columns

  private int keyCount;

  // number of columns in the sort record

  private int sortColumnCount;

  // column ordinals of the sort record

  private int[] sortOrdinals;

  // first 8 bytes of the quick sort pivot key

  private int prefixByte7;

  private int prefixByte6;

  private int prefixByte5;

  private int prefixByte4;

  private int prefixByte3;

  private int prefixByte2;

  private int prefixByte1;

  private int prefixByte0;


  //---------------------------------------------------------------
  //-- Static constants
  //---------------------------------------------------------------

  // fan in of parallel file merge

  private static final int RUN_SIZE = 10;

  private static final int PREFIX_BYTES = 8;

  // each entry in key buffer starts with its key length

  static final int LENGTH_BYTES = 2;

  static final int SMALL_BUFFER = 16384;


  //-- I/O stream buffer parameter
  private static final int IO_BUFFER_SIZE = 65536;

  //-- this is the array to sort, contains offsets to the data buffer

  private int[] pointers;

  // key records

  private byte[] keyBuffer;

  private boolean cancelled;

  public final void cancelLoad()
  {
    cancelled = true;
  }

  // Sort Engine

  /**
   * Get the columns of the sort record.
   */
  final Column[] getSortColumns()
  {
    Column[] columns = new Column[sortColumnCount];
    for (int k = 0; k < sortColumnCount; k++)
    {
      int ordinal = sortOrdinals[k];
      columns[k] = allColumns[ordinal];
    }
    return columns;
  }

  /**
   * Returns the index of the next key if it equals the key at index, else -1.
   @ index of the previous key
   @ length of key
   */
  final int findEqualNext(int index, int length)
  {
    index++;
    // The index runs off the end of the pointer array when the previous key was the last one.
    if (index == pointers.length)
    {
      return -1;
    }
    else
    {
      return (compareBytes(keyBuffer, pointers[index], keyBuffer, pointers[index - 1], length) == 0 ? index : -1);
    }
  }

  /**
   Binary search of the sorted key buffer. Returns -1 if not found.
   @ buffer containing key record
   @ offset of key to look for
   @ key length
   */
  final int findKey(byte[] buf, int row, int length)
  {

    int now;
    boolean hasDuplicate = false;
    int top = 0;
    int bottom = rowsLoaded;

    // bottom is exclusive and starts at rowsLoaded. When duplicateFound is set, an equal key
    // narrows the search downward, so the first of a group of equal keys is returned.
    while ((bottom > top + 1))
    {
      now = (bottom + top) >> 1;
      int result = compareBytes(keyBuffer, pointers[now], buf, row, length);
      if (result > 0)
      {
        bottom = now;
      }
      else if (result < 0)
      {
        top = now + 1;
      }
      else
      {
        if (!duplicateFound)
        {
          return now;
        }
        else
        {
          bottom = now;
          hasDuplicate = true; // to make sure first dup key found is found
        }
      }
    }

    if (top >= pointers.length)
      return -1;

    if (compareBytes(keyBuffer, pointers[top], buf, row, length) == 0)
      return top;

    if (hasDuplicate)
      return bottom;

    return -1;
  }

  final int getAvailableSpace(AbstractRowCursor bc) throws DataSetException
  {
    if (blockList != null)
    { /* merging from disk files */
      // While run files are merged, there is no single key buffer, so -1 is returned.
      return -1;
    }
    else
      return keyBuffer.length;
  }
  //---------------------------------------------------------------
  //-- Support for keeping duplicate keys
  //---------------------------------------------------------------

  /**
   * Copy the row at dupPosition to the duplicates table.
   */
  private final void saveDuplicate(long dupPosition) throws DataSetException
  {
    if (duplicatesTable == null)
    {
      // Duplicate rows go to one table named after the store with "$DUPS$" appended. It is created
      // on the first duplicate.
      String name = String.valueOf(dataSet.getStoreName()).concat(String.valueOf("$DUPS$"));
      Column[] columns = dataSet.cloneColumns();
      duplicatesTable = sortFactory.createEmptyStorage(connection, name, columns, 0);
    }

    // This moves dataCursor. Callers that keep loading rows must restore its position.
    dataCursor.goToInternalRow(dupPosition);

    // write dup row
    duplicatesTable.copyRowFrom((CachedRowCursor) dataCursor, true);

    duplicatesTable.add(false);
  }

  private final void checkCancelled() throws DataStoreException
  {
    DataStoreException.throwCanceled();
  }

  /**
   Move the first run file to its place in the list ordered by current key.
   */
  private final void insertBlockSorted()
  {
    ReadAheadFile last = null;
    ReadAheadFile item = blockList.next;
    ReadAheadFile first = blockList;
    while (item != null)
    {
      if (compareBlocks(first, item) > 0)
      {
        last = item;
        item = item.next;
      }
      else
      {
        break;
      }
    }

    if (last != null)
    {
      ReadAheadFile save = blockList.next;
      last.next = first;
      first.next = item;
      blockList = save;
    }
  }

  private final void loadCurrentKey() throws DataSetException
  {
    // This records the key part of the current merge key, which advance compares later keys
    // against.
    byte[] data = blockList.buffer;
    keyDataOffset = blockList.pos;
    keyDataLength = ((sortCursor.copyFields(data, keyDataOffset, keyCount)) - keyDataOffset);
    lastBlockBytes = data;
  }

  /**
   Move to the next key of the merge. Returns false when all run files are done.
   */
  final boolean advance() throws DataSetException
  {
    while (true)
    {
      if (cancelled)
      {
        checkCancelled();
      }
      // An exhausted file is deleted and dropped from the list. The merge ends when no file
      // remains.
      if (!blockList.advance())
      {
        blockList.deleteFile();
        blockList = blockList.next;
        if (blockList == null)
          return false;
      }
      if (blockList.next != null)
      {
        insertBlockSorted();
      }
      if (!unique)
      {
        return true;
      }
      // Only the key part of the last emitted key, keyDataLength bytes, is compared. Equal keys
      // are skipped in unique sorts, and their rows are saved when keepDuplicates is set.
      if (compareBytes(blockList.buffer, blockList.pos, lastBlockBytes, keyDataOffset, keyDataLength) != 0)
      {
        break;
      }
      if (keepDuplicates)
      {
        long rowKey = Packer.unpackRowKey(blockList.buffer, blockList.pos + blockList.value - 1);
        saveDuplicate(rowKey);
      }
    }
    loadCurrentKey();
    return true;
  }

  private void fillBlocks(int blockPos, int blockCount) throws DataSetException
  {
    while (--blockCount >= 0)
    {
      String name = getTempFileName(blockPos + blockCount);
      ReadAheadFile rawDiskFile = new ReadAheadFile(name, maxKeySize);
      rawDiskFile.openFile();
      if (blockList == null)
      {
        blockList = rawDiskFile;
      }
      else
      {
        rawDiskFile.next = blockList;
        blockList = rawDiskFile;
        insertBlockSorted();
      }
    }
    if (unique)
      loadCurrentKey();
  }

  /**
   Merge 10 run files starting at offset into a new run file.
   */
  private void writeRun(int offset) throws DataSetException
  {
    fillBlocks(offset, 10);
    FastBufferedOutputStream mos = null;

    try
    {
      mos = new FastBufferedOutputStream(new FileOutputStream(getTempFileName(fileCount++)), IO_BUFFER_SIZE);
      do
      {
        // The length bytes before pos are written too, so the new file keeps the same record
        // layout as a run file.
        mos.write(blockList.buffer, blockList.pos - 2, blockList.value + 2);
      }
      while (advance());
      mos.close();
    }
    catch (DataSetException de)
    {
      if (mos != null)
      {
        try
        {
          mos.close();
        }
        catch (IOException ee)
        {
        }
      }
      throw de;
    }
    catch (IOException ie)
    {
      if (mos != null)
      {
        try
        {
          mos.close();
        }
        catch (IOException ee)
        {
          DataSetException.IOException(ee);
        }
      }
      DataSetException.IOException(ie);
    }
  }

  /**
   Reduce the run files to at most 10 and open them for the final merge.
   */
  private void writeAllRuns() throws DataSetException
  {

    int offset = 0;
    // Groups of 10 files are merged into new files that are appended after the existing ones. With
    // 25 files, 0-9 become file 25 and 10-19 become file 26. The remaining 7 files, 20 through 26,
    // are then opened for the final merge.
    while (fileCount - offset > 10)
    {
      writeRun(offset);
      offset += 10;
    }
    fillBlocks(offset, fileCount - offset);
  }

  /**
   Merge the run files into the appender.
   * @param whichSort number of run files
   */
  private void streamRows(RecordAppender appender, int whichSort) throws DataSetException, IOException
  {
    byte[] lastBuff = null;
    int lastPos = 0;
    int lastLen = 0;

    int pos = 0;
    int rows = 0;
    int upfront = 0;

    writeAllRuns();

    dataSet.statusMessage(13, Res.messages.format(
      23, Integer.toString(pos), Integer.toString(whichSort)));

    do
    {
      upfront = 0;

      if (lastBuff != null)
      {
        // count the leading bytes shared with the previous key
        int lp, p, c;
        lp = blockList.pos - 1;
        p = lastPos - 1;
        c = blockList.value;
        if (c > lastLen)
          c = lastLen;
        byte[] m = blockList.buffer;

        for (c++; --c > 0; )
        {
          if (m[++lp] != lastBuff[++p])
            break;
        }
        // upfront is the number of leading bytes this key shares with the previous key, up to the
        // shorter length. The appender receives it with each key.
        upfront = p - lastPos;
      }
      // retain last key
      lastBuff = blockList.buffer;
      lastPos = blockList.pos;
      lastLen = blockList.value;
      rows++;
      appender.appendBytes(blockList.buffer, blockList.pos, blockList.value, upfront);
    }
    while (advance());

  }

  /**
   Generate file names
   * @param index integer for temp file.
   */
  private String getTempFileName(int index)
  {
    // The prefix is built once per instance. It uses the temp directory or, failing that, the
    // directory of the store file. Names take the form TEMP_<hex millis>_<tempNumber>_<index>.
    if (tempPrefix == null)
    {
      tempPrefix = sortFactory.dataStore.getTempDirName();
      if (tempPrefix == null)
      {
        tempPrefix = new File(((DataStoreConnection) sortFactory.dataStore).getFileName()).getAbsolutePath();
        int lastSlash = tempPrefix.lastIndexOf(File.separatorChar);
        if (lastSlash > 0)
          tempPrefix = tempPrefix.substring(0, lastSlash);
        else
          tempPrefix = "";
      }
      if (tempPrefix.length() > 0)
        tempPrefix = String.valueOf(tempPrefix).concat(String.valueOf(File.separator));
      tempPrefix = String.valueOf(tempPrefix).concat(String.valueOf(String.valueOf(new StringBuffer(
        "TEMP_").append(Integer.toHexString((int) System.currentTimeMillis())).append("_").append(tempNumber).append("_"))));
    }
    return String.valueOf(tempPrefix).concat(String.valueOf(index));
  }

  /**
   Write the sorted keys of the buffer to a run file.
   */
  private void writeRunFile(int fileIndex, int filled, int totalDupRows) throws DataSetException
  {
    if (keepDuplicates)
    {
      dataSet.statusMessage(
        13, Res.messages.format(
        24, Integer.toString(fileIndex), Integer.toString(filled), Integer.toString(totalDupRows)));
    }

    getTempFileName(fileIndex);
    FastBufferedOutputStream fs = null;
    try
    {
      fs = new FastBufferedOutputStream(new FileOutputStream(getTempFileName(fileIndex)), IO_BUFFER_SIZE);

      for (int ind = 0; ind < filled; ind++)
      {
        int position = pointers[ind];
        int len = (((((int) keyBuffer[position - 2]) & 0xFF) << 8) | (((int) keyBuffer[position - 1]) & 0xFF));
        fs.write(keyBuffer, position - 2, len + 2);
      }
      fs.close();
    }
    catch (java.io.IOException ie)
    {
      if (fs != null)
      {
        try
        {
          fs.close();
        }
        catch (IOException ee)
        {
          DataSetException.IOException(ee);
        }
      }
      DataSetException.IOException(ie);
    }
  }

  /**
   Insertion sort that also handles keys comparing equal: they are saved as
   duplicates and dropped when unique, returns the remaining count.
   */
  private final int insertionSortDedupe(int last) throws DataSetException
  {
    int i = 0;
    int offset = 0;
    long lastKey = 0;
    boolean hasDupTable = keepDuplicates;

    // saveDuplicate moves dataCursor. Its row is saved here and restored at the end, so loading
    // continues from the same place.
    if (hasDupTable)
      lastKey = dataCursor.readRowKey(0);

    while (++i < last)
    { // skip first
      int j = i + offset;
      int k = pointers[i];

      // find place to insert k
      int t = 0;
      // copyFields returns the end offset of the key columns. Only the key columns are compared,
      // so extra columns after the key never make two keys differ. The value is one more than the
      // key length, to fit the pre-decrementing loop.
      int ti = 1 + sortCursor.copyFields(keyBuffer, k, keyCount) - k;
      while (--j > -1)
      {
        int v = pointers[j];
        int q = k;
        int u = ti;
        for (v--, q--; --u > 0; )
        {
          t = (((int) keyBuffer[++v]) & 0xFF) - (((int) keyBuffer[++q]) & 0xFF);
          if (t != 0)
            break;
        }
        if (u < 1)
        {
          t = 0;
        }
        else
        {
          if (t < 0)
            break;
          // next loop j
          continue;
        }
        // keys are equal

        if (hasDupTable)
        {
          // A duplicate raises an error when checkDuplicates is on and rows are also being kept.
          // Otherwise duplicateFound is only recorded.
          if (checkDuplicates)
            DataStoreException.throwDuplicateKey();
          // copy current row out
          int len = (((((int) keyBuffer[k - 2]) & 0xFF) << 8) | (((int) keyBuffer[k - 1]) & 0xFF));
          long rowKey = Packer.unpackRowKey(keyBuffer, k + len - 1);
          saveDuplicate(rowKey);
        }

        if (checkDuplicates)
          duplicateFound = true;
        if (unique)
        {
          offset--;
          t = 0;
          break;
        }

        // When duplicates are not dropped, an equal key is inserted after the existing one, which
        // keeps equal keys in arrival order.
        t = -1;
        break;
      }
      // location found 
      j++;
      if (t != 0)
      {
        int end = i + offset;
        if (j < end)
        {
          while (j < end)
            pointers[end] = pointers[--end]; // shift up
          if (t != 0)
            pointers[end] = k;
        }
        else
        {
          if (offset < 0)
            pointers[end] = k;
        }
      }
    }

    if (hasDupTable)
      dataCursor.goToInternalRow(lastKey);

    return last + offset;
  }

  /**
   Insertion sort, finishes the partitions left by quickSort.
   */
  private final void insertionSort(int last)
  {
    int i = 0;
    while (++i < last)
    { // skip first
      int j = i;
      int k = pointers[j];
      // find place to insert k
      while (--j > -1)
      {
        if (this.compareBytesAt(pointers[j], k) > 0)
        {
          continue;
        }

        break;
      }
      // now shift up
      if (++j < i)
      {
        int l = i;
        while (j < l)
          pointers[l] = pointers[--l];
        pointers[j] = k;
      }
    }
  }

  /**
   Quick sort with median of three; partitions of 5 or fewer keys are left
   for the insertion sort.
   */
  private final void quickSort(int pos, int i)
  {
    // Ranges with 5 or fewer keys (i - pos <= 4) are left unsorted here. The following insertion
    // sort places them.
    while ((i - pos) > 4)
    {
      // The median of three leaves the smallest of the three keys at pos and the largest at i.
      // These act as sentinels, so the inner scans below need no bounds check.
      int jmiddle = (pos + i) / 2;

      int cmp = compareBytesAt(pointers[pos], pointers[jmiddle]);
      if (cmp > 0)
      {
        int k = pointers[pos];
        pointers[pos] = pointers[jmiddle];
        pointers[jmiddle] = k;
      }

      cmp = compareBytesAt(pointers[pos], pointers[i]);
      if (cmp > 0)
      {
        int k = pointers[pos];
        pointers[pos] = pointers[i];
        pointers[i] = k;
      }

      cmp = compareBytesAt(pointers[jmiddle], pointers[i]);
      if (cmp > 0)
      {
        int k = pointers[jmiddle];
        pointers[jmiddle] = pointers[i];
        pointers[i] = k;
      }

      int k1 = pos;
      int l = i - 1;

      // move the median next to the last key and use it as pivot
      int swap = pointers[jmiddle];
      pointers[jmiddle] = pointers[l];
      pointers[l] = swap;

      // The pivot sits at i - 1. The scans start at pos + 1 and i - 2, and the final swap puts the
      // pivot at k1, its sorted position.
      int pivot = pointers[l];

      // cache the pivot prefix for compareKeys
      prefixByte0 = (((int) keyBuffer[pivot]) & 0xFF);
      prefixByte1 = (((int) keyBuffer[pivot + 1]) & 0xFF);
      prefixByte2 = (((int) keyBuffer[pivot + 2]) & 0xFF);
      prefixByte3 = (((int) keyBuffer[pivot + 3]) & 0xFF);
      prefixByte4 = (((int) keyBuffer[pivot + 4]) & 0xFF);
      prefixByte5 = (((int) keyBuffer[pivot + 5]) & 0xFF);
      prefixByte6 = (((int) keyBuffer[pivot + 6]) & 0xFF);
      prefixByte7 = (((int) keyBuffer[pivot + 7]) & 0xFF);

      while (true)
      {
        while (compareKeys(pointers[++k1], pivot) < 0)
        {

        }

        while (compareKeys(pointers[--l], pivot) > 0)
        {

        }

        if (k1 >= l)
        {
          break;
        }

        int k2 = pointers[k1];
        pointers[k1] = pointers[l];
        pointers[l] = k2;
      }

      int k = pointers[k1];
      pointers[k1] = pointers[i - 1];
      pointers[i - 1] = k;

      // recurse into the smaller partition, loop on the larger one
      if ((k1 - pos) > (i - k1))
      {
        quickSort(k1 + 1, i);
        i = k1 - 1;
      }
      else
      {
        quickSort(pos, k1 - 1);
        pos = k1 + 1;
      }

    }
  }

  /**
   Compare the key at offset1 with the pivot key at offset2, using the cached pivot prefix.
   */
  private final int compareKeys(int offset1, int offset2)
  {

    // This makes the pivot compare equal to itself, so the scans stop on it.
    if (offset1 == offset2)
      return 0;

    int k = ((int) keyBuffer[offset1]) & 0xFF;
    k -= prefixByte0;
    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte1;

    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte2;

    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte3;
    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte4;
    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte5;

    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte6;
    if (k != 0)
    {
      return k;
    }
    k = ((int) keyBuffer[++offset1]) & 0xFF;
    k -= prefixByte7;
    if (k != 0)
    {
      return k;
    }

    // The cached bytes covered pivot bytes 0 to 7. With the pre-increment, the comparison resumes
    // at pivot byte 8.
    offset2 += 7;

    do
    {
      k = (((int) keyBuffer[++offset1]) & 0xFF) - (((int) keyBuffer[++offset2]) & 0xFF);
    }
    while (k == 0);

    return k;
  }

  /**
   Comparison routine that justs takes two offsets
   */
  private final int compareBytes(byte[] b1, int b1offset, byte[] b2, int b2offset, int length)
  {
    int x = length;
    b1offset--;
    b2offset--;
    for (x++; --x > 0; )
    {
      int k = (((int) b1[++b1offset]) & 0xFF) - (((int) b2[++b2offset]) & 0xFF);
      if (k != 0)
      {
        return k;
      }
    }
    return 0;
  }

  /**
   Compare the current keys of two run files.
   */
  private final int compareBlocks(ReadAheadFile rf1, ReadAheadFile rf2)
  {
    int k;
    int pos2 = rf2.pos - 1;
    byte[] b2 = rf2.buffer;
    int pos1 = rf1.pos - 1;
    byte[] b1 = rf1.buffer;
    int len = rf1.value;
    if (len > rf2.value)
      len = rf2.value;
    for (len++; --len > 0; )
    {
      k = (((int) b1[++pos1]) & 0xFF) - (((int) b2[++pos2]) & 0xFF);
      if (k != 0)
        return k;
    }
    // Keys with equal bytes and equal length compare as 0.
    if (rf1.value==rf2.value) return 0;
    if (rf1.value>rf2.value)
      return 1;
    else
      return -1;
  }

  /**
   Compare two keys of the key buffer by their offsets.
   */
  private final int compareBytesAt(int l, int v)
  {
    if (l == v)
      return 0;
    l--;
    v--;
    while (true)
    {
      int k = (((int) keyBuffer[++l]) & 0xFF) - (((int) keyBuffer[++v]) & 0xFF);
      if (k != 0)
      {
        return k;
      }
    }
  }

  /**
   Write the sorted keys of the buffer to the appender.
   */
  private void emitRows(RecordAppender appender, int filled) throws DataSetException
  {
    int lastRow = -1;
    for (int i = 0; i < filled; i++)
    {
      int k = pointers[i];
      int len = 0;
      len = (((((int) keyBuffer[k - 2]) & 0xFF) << 8) + (((int) keyBuffer[k - 1]) & 0xFF));
      int upfront = 0;
      if (i > 0)
      {
        // count the leading bytes shared with the previous key
        int p, q;
        for (p = lastRow - 1, q = k - 1; keyBuffer[++p] == keyBuffer[++q]; )
        {
        }
        // upfront counts the leading bytes shared with the previous key in the buffer. For the
        // first key it is 0.
        upfront = q - k;
      }
      appender.appendBytes(keyBuffer, k, len, upfront);
      lastRow = k;
    }
  }

  //----------------------------------------------------Pointerbuffer fill operator
  /**
   Load keys from the input cursor into the key buffer and sort them.
   Returns the number of keys loaded.
   */
  private int fillPointers(int maxSortRows) throws DataSetException
  {
    bufferLength = 0;
    int count = 0;
    int keysMaxOffset = ((flushThreshold * 80) / 100);
    boolean satisfy = true;
    int whichOffset;
    RowFilterResponse r = null;

    if (rowsLoaded > 0)
    {
      if (!sortFinished)
      {
        int prevbufferSize = bufferSize;
        // Between runs, the buffers are rebuilt at the full maxBufferSize only if that is more
        // than about 11% (10/9) larger. sortFinished stops further resizing once no such gain is
        // possible.
        if ((bufferSize * 10 / 9) < maxBufferSize)
        {
          releaseBuffers();
          // Two pointers are allowed per maximum key record. For example, maxBufferSize 1,000,000
          // with maxKeySize 48 gives 1,000,000 / 50 * 2 = 40000 pointers, which take 160000 bytes,
          // leaving 840000 bytes for keys.
          pointerCapacity = (((maxBufferSize / (maxKeySize + 2)) * 2));
          bufferSize = maxBufferSize - (pointerCapacity * 4);
          allocateBuffers();
          if ((prevbufferSize * 10 / 9) > bufferSize)
            sortFinished = true;
        }
        else
          sortFinished = true;
      }
    }

    if (filterListener != null)
      r = new RowFilterResponse();

    hasMoreRows = true;
    while (hasMoreRows)
    {
      if (flushThreshold < bufferLength)
      {
        // key buffer nearly full, try to double the buffers
        if (growthStopped || memoryNeeded * 3 >= maxBufferSize)
        {
          break;
        }
        // releaseBuffers clears both fields. The old arrays are kept here to copy the loaded keys
        // over, or to be put back when no larger buffer was granted.
        byte[] prevKeyBuffer = this.keyBuffer; //these are needed for exception recovery case
        int[] prevpointers = pointers;
        int prevPointerCapacity = pointerCapacity;
        int prevBufferSize = bufferSize;
        int prevMemoryNeeded = memoryNeeded;
        releaseBuffers();
        pointerCapacity = pointerCapacity * 2;
        bufferSize = bufferSize * 2;
        allocateBuffers();
        // allocateBuffers caps or halves bufferSize. If the result is not larger, the old arrays
        // are still in use and growth is switched off for the rest of the sort.
        if (bufferSize <= prevBufferSize)
        { // we are at the limit, put old stuff back
          this.keyBuffer = prevKeyBuffer;
          pointers = prevpointers;
          pointerCapacity = prevPointerCapacity;
          bufferSize = prevBufferSize;
          memoryNeeded = prevMemoryNeeded;
          growthStopped = true;
          break;
        }
        System.arraycopy(prevpointers, 0, pointers, 0, count);
        System.arraycopy(prevKeyBuffer, 0, this.keyBuffer, 0, bufferLength);
        prevpointers = (null);
        prevKeyBuffer = null;
      }
      if (count == pointerCapacity)
      {
        // pointer array full while key buffer has room: grow the pointer array
        if (count >= pointerCapacity && bufferLength < keysMaxOffset)
        {
          whichOffset = pointerCapacity;
          // The pointer array grows in proportion to the free part of the key buffer. For example,
          // 1000 pointers with the buffer 25% full gives a factor of 0.75, so the array grows to
          // 1750 pointers, never more than maxSortRows.
          double shortDataFactor = 1 - ((double) bufferLength) / flushThreshold;
          int increase;
          increase = (int) (whichOffset * shortDataFactor);
          whichOffset += (increase);
          if (whichOffset > maxSortRows)
            whichOffset = maxSortRows;
          try
          {
            int[] tmp = new int[whichOffset];
            System.arraycopy(pointers, 0, tmp, 0, count);
            pointers = tmp;
            pointerCapacity = whichOffset;
          }
          catch (java.lang.OutOfMemoryError eo)
          {
            // ignore failure to increase pointers
          }
        }
        // This is reached when growth did not happen, either because the buffer was above 80% or
        // because of an OutOfMemoryError. The run ends here and its keys are sorted.
        if (count >= pointerCapacity)
          break;
      }
      if (filterListener != null)
      {
        r.ignore();
        filterListener.filterRow(rowSource, r);
        satisfy = r.canAdd();
      }
      if (satisfy)
      {
        // Record layout: a two-byte big-endian length comes first, then the key data. The pointer
        // holds the offset of the key data, not of the length. A key of 300 bytes written at
        // offset 0 stores 0x01, 0x2C and gets pointer 2.
        whichOffset = bufferLength;
        bufferLength += LENGTH_BYTES;
        pointers[count] = bufferLength;
        dataCursor.getRowOffsets(maxColumnIndex);
        bufferLength = sortCursor.writeRowTo(dataCursor, sortOrdinals, keyCount, sortColumnCount, ignoreCaseKeys, keyBuffer, bufferLength);
        // The length is measured after writeRowTo, so it covers exactly the bytes the sort cursor
        // wrote.
        int len = bufferLength - whichOffset - LENGTH_BYTES; // store the key length in front of the key
        keyBuffer[whichOffset] = (byte) (len >> 8);
        keyBuffer[whichOffset + 1] = (byte) len;
        count++;
      }
      else
      {
        // Rows rejected by the filter are taken off both limits, so the loop in initSort ends when
        // every accepted row has been loaded.
        maxSortRows--;
        totalRows--;
      }
      hasMoreRows = dataCursor.next();
    } // end while hasMoreRows
    if (sortDescriptor != null)
    {
      if (count > 1)
      {
        quickSort(0, count - 1);
        // Duplicate handling in the insertion pass is needed only when duplicates are dropped or
        // reported.
        if (!unique && !checkDuplicates)
           insertionSort(count);
        else
           count = insertionSortDedupe(count);
      }
    }
    return count;
  }

  /**
   * Every instance locks the same object, the class. This makes the active-sorter list and the
   * memory accounting consistent across sorters.
   */
  private final Object getLock()
  {
    if (classLock == null)
    {
      classLock = this.getClass();
    }
    return classLock;
  }

  /**
   Allocate buffers, waiting for memory held by other sorters and
   scaling the buffers down as necessary.
   */
  private final void allocateBuffers() throws DataSetException
  {
    int tooSmallSum = 0;
    int usedSum = 0;
    Object object = this.getLock();
    synchronized (object)
    { // need synchronization on class rather than instance
      maxBufferSize = sortFactory.dataStore.getMaxSortBuffer();
      if (bufferSize > maxBufferSize)
      {
        bufferSize = maxBufferSize;
      }
      memoryNeeded = (bufferSize + (pointerCapacity * 4));
      // Sorters needing less than 10% of the limit share that 10% reserve. Larger sorters share
      // the other 90%. For example, a limit of 1,000,000 gives a 100,000-byte reserve and 900,000
      // bytes for large sorters.
      int csize = (maxBufferSize / 10);
      int buffer = maxBufferSize - csize;
      registerSorter();
      boolean shareConnection = false;
      // This sorter waits only while it is not at the head of the list. A sorter on the same
      // connection as another active sorter never waits.
      while (activeSorts != this)
      {
        // Each pass counts the memory of the sorters ahead anew.
        tooSmallSum = 0;
        usedSum = 0;
        ColumnLayout nextSorter = activeSorts;
        do
        {
          if (nextSorter.memoryNeeded < csize)
          { // its really small
            tooSmallSum += nextSorter.memoryNeeded;
          }
          else
          {
            usedSum += nextSorter.memoryNeeded;
          }
          if (nextSorter.connection == connection && connection != null)
          {
            shareConnection = true;
          }
          nextSorter = nextSorter.nextSorter;
        }
        while (nextSorter != this);

        if (shareConnection ||
          ((memoryNeeded < csize) ?
          (((csize - tooSmallSum) > memoryNeeded)) :
          (((buffer - usedSum) > memoryNeeded))))
        {
          break;
        }
        else
        {
          waiting = true;
          try
          {
            getLock().wait();
          }
          catch (InterruptedException ie)
          {
            DataSetException.throwExceptionChain(ie);
          }
        }
      }
      // now decide if there is enough memory
      if (memoryNeeded > csize)
      {
        // if more than what remains
        if (memoryNeeded > (buffer - usedSum))
        {
          maxBufferSize = buffer - usedSum;
          if (maxBufferSize < csize)
            maxBufferSize = csize;
          memoryNeeded = maxBufferSize;
          bufferSize = maxBufferSize;
          pointerCapacity = (((maxBufferSize / (maxKeySize + 2)) * 2));
          bufferSize = bufferSize - (pointerCapacity * 4);
        }
      }
      while (keyBuffer == null)
      {
        try
        {
          pointers = new int[pointerCapacity];
          keyBuffer = new byte[bufferSize];
        }
        catch (OutOfMemoryError ooe)
        {
          pointers = null;
          keyBuffer = null;
          // After an OutOfMemoryError, both arrays are halved and allocation is retried. The error
          // is rethrown once the key buffer could no longer hold two maximum keys plus the prefix
          // bytes.
          pointerCapacity = pointerCapacity >> 1;
          bufferSize = bufferSize >> 1;
          maxBufferSize = bufferSize;
          if (bufferSize < ((2 * (maxKeySize + LENGTH_BYTES)) + PREFIX_BYTES))
          {
            throw ooe;
          }
        }
      }

    }
  }

  /**
   Remove this sorter from the active list and free the buffers.
   */
  private final void releaseBuffers()
  {
    Object object = this.getLock();

    synchronized (object)
    {
      if (activeSorts != null)
      {
        ColumnLayout prevSorter = null;
        ColumnLayout nextSorter = activeSorts;
        while (nextSorter != null)
        {
          if (nextSorter != this)
          {
            prevSorter = nextSorter;
          }
          else
          {
            break;
          }
          nextSorter = nextSorter.nextSorter;
        }
        // nextsorter==this --> delete it
        if (nextSorter != null)
        {
          if (prevSorter == null)
          { // is first in the list activeSorts
            activeSorts = activeSorts.nextSorter;
          }
          else if (nextSorter.nextSorter != null)
          {
            prevSorter.nextSorter = nextSorter.nextSorter;
          }
          else
          {
            prevSorter.nextSorter = null;
          }
          // wake waiting sorters
          nextSorter = activeSorts;
          while (nextSorter != null)
          {
            if (nextSorter.waiting)
            {
              // One notifyAll wakes every waiting sorter. Each one then checks the memory left
              // against its own need.
              object.notifyAll();
              break;
            }
            nextSorter = nextSorter.nextSorter;
          }
        }
      }
    }

    pointers = null;
    keyBuffer = null;
  }

  /**
   Append this sorter to the list of active sorters.
   */
  private final void registerSorter()
  {
    ColumnLayout lastBuff = lastSorter();
    if (lastBuff == null)
    {
      activeSorts = this;
    }
    else
    {
      lastBuff.nextSorter = this;
    }
  }

  /**
   Get last sorter in sequence of active processes 
   */
  private final ColumnLayout lastSorter()
  {
    ColumnLayout ks = activeSorts;
    ColumnLayout prev = null;
    while (ks != null)
    {
      prev = ks;
      ks = ks.nextSorter;
    }
    return prev;
  }

  /**
   Size and allocate the buffers, then load and sort the rows,
   writing run files when they do not fit in memory.
   */
  private final void initSort() throws DataSetException
  {
    // A new counter value keeps the temp names of this sort apart from those of earlier sorts in
    // the same millisecond.
    synchronized (getLock())
    {
      tempNumber = ++tempCounter;
    }
    try
    {
      totalRows = dataCursor.getRowCount();
    }
    catch (DataSetException de)
    {
      totalRows = -1;
    }
    // If the row count is unknown, the row limit is unbounded. The first buffer is sized from the
    // estimate: at least 100 rows, or 5000 rows when there is no estimate.
    if (totalRows < 0)
    {
      totalRows = Integer.MAX_VALUE;
      pointerCapacity = dataCursor.getEstimatedRowCount();
      if (pointerCapacity < 0)
      {
        pointerCapacity = 5000;
      }
      else if (pointerCapacity < 100)
      {
        pointerCapacity = 100;
      }
    }
    else
    {
      pointerCapacity = totalRows;
    }
    maxKeySize = sortCursor.getRowSize();
    int blockSize = dataCursor.getFixedRowSize();
    // If stored rows are smaller than the key record, the key size is taken as 10/9 of the row
    // size.
    if (blockSize > 0 && blockSize < maxKeySize)
    {
      maxKeySize = (blockSize * 10 / 9);
    }
    // Each slot holds a two-byte length and a key of at most maxKeySize bytes. One extra slot, the
    // eight prefix bytes and one byte are added. For example, 100 pointers and maxKeySize 30 give
    // 101 * 32 + 8 + 1 = 3241 bytes.
    bufferSize = ((pointerCapacity + 1) * ((maxKeySize) + LENGTH_BYTES)) + PREFIX_BYTES + 1;
    allocateBuffers();
    // This turns the highest ordinal into a count of columns for getRowOffsets. An ordinal of 4
    // becomes 5.
    maxColumnIndex++;
    // Room is kept for one more maximum-size key, its length bytes and the prefix bytes. Once
    // bufferLength passes this mark, the next row written still cannot run past the end of
    // keyBuffer.
    flushThreshold = bufferSize - (PREFIX_BYTES + maxKeySize + LENGTH_BYTES);
    int totalDupRows = 0;
    fileCount = 0;
    if (dataCursor.first())
    { // load rows in
      while (true)
      {
        rowsLoaded = fillPointers(totalRows - totalDupRows);
        totalDupRows += rowsLoaded;
        // The loop ends when the buffer held the last row. If no run file was written, the keys
        // stay only in memory and are read from there.
        if (totalDupRows >= totalRows || !hasMoreRows)
        {
          break;
        }
        if (cancelled)
          checkCancelled();
        writeRunFile(fileCount++, rowsLoaded, totalRows);
      }
      // The last buffer goes to a file only when earlier runs are on disk, so that every key
      // passes through the merge.
      if (fileCount > 0 && rowsLoaded > 0)
      { // write the last buffer
        writeRunFile(fileCount++, rowsLoaded, totalRows);
      }
    }
  }

  //----------------------------------------------------------- global release

  /**
   Delete the remaining run files and release the buffers.
   */
  final void flushBlocks() throws DataSetException
  {
    while (blockList != null)
    {
      blockList.deleteFile();
      blockList = blockList.next;
    }
    releaseBuffers();
  }

  private final void cleanup() throws DataSetException
  {
    if (sorter != null)
    {
      if (keepDuplicates)
      {
        // When keepDuplicates is set, the sort table is saved under the store name instead of
        // being dropped.
        sortFactory.writeResult(connection, dataSet.getStoreName(), sorter);
      }
    }
    sorter = null;
    flushBlocks();
  }

  /**
   * Sort the data set into a new index.
   * Rows with duplicate keys are removed from the index if it is unique.
   */
  SortedIndex sort(DataStoreConnection conn, StoreFile keyFactory, StorageDataSet dSet, SortDescriptor sortDesc,
                   RowFilterListener rfl, DataRow rowInput, RowVariant[] rvLists, int startRow, int fetchRows) throws DataSetException
  {
    SortedIndex2 idx = null;
    // Loading is synchronized on the data set, so the rows cannot change while they are read.
    synchronized (dSet)
    {
      this.dataSet = dSet;
      connection = conn; // required for temp dir
      sortFactory = keyFactory;
      filterListener = rfl;
      rowSource = rowInput;
      rowVariants = rvLists;
      sortDescriptor = sortDesc;
      unique = (sortDesc != null && sortDesc.isUnique());
      ignoreCaseKeys = true;
      keepDuplicates = true;
      String[] keys = StoreFile.sortKeys(sortDesc);
      sortColumnCount = keys.length;
      keyCount = sortColumnCount;
      sortOrdinals = new int[sortColumnCount];
      StoreDataSet indexFactory = StoreDataSet.fromSet(dSet);
      CachedRowCursor rset = ((BaseDataView) indexFactory).rows.getKeyCursor();
      dataCursor = new CachedRowCursor(rset, ((Cursor) rset).buffer);
      // the filter listener reads the rows through the sort cursor
      CursorFilterRow crow = new CursorFilterRow(dSet);
      crow.owner = (CachedRowCursor) dataCursor;
      rowSource = crow;
      ((IndexData) indexFactory).setLoadCancel(dSet, this);
      try
      {
        sorter = keyFactory.createSortedResult(connection, indexFactory.storeDescriptor, sortDesc,
                                    rfl, startRow, fetchRows, -16377, indexFactory.txHandle);
        sortCursor = sorter.getKeyCursor();

        maxColumnIndex = -1;
        // index columns to sort
        for (int k = 0; k < keys.length; k++)
        {
          sortOrdinals[k] = indexFactory.mapOrdinal(dSet.getColumn(keys[k]).getOrdinal());
          if (sortOrdinals[k] > maxColumnIndex)
          {
            maxColumnIndex = sortOrdinals[k];
          }
          if (sortOrdinals[k] < 0)
          {
            DataStoreException.throwNeedsRestructure(dSet.getColumn(keys[k]));
          }
        }
        if (dataCursor.getRowCount() > 0)
        {
          dataCursor.findPosition(0);
          initSort();
          RecordAppender appender = new RecordAppender();
          appender.openWithCompressor(sorter, sorter.currentRow);
          // write out rows
          if (fileCount < 1)
          {
            emitRows(appender, rowsLoaded);
          }
          keyBuffer = null; //free up memory
          pointers = null;
          if (fileCount > 0)
          {
            streamRows(appender, fileCount);
          }
          appender.flushBlock();
        }
        // remove the rows with duplicate keys from the index
        if (duplicatesTable != null)
        {
          duplicatesTable.findPosition(0);
          ((DataSet) dSet).enableDataSetEvents(false);

          do
          {
            ((IndexData) indexFactory).emptyRow(duplicatesTable.readRowKey(0));
          }
          while (duplicatesTable.next());
          ((DataSet) dSet).enableDataSetEvents(true);
        }
        String prefix = null;
        if (rfl != null)
        {
          prefix = rfl.getClass().getName();
        }
        idx = new SortedIndex2(indexFactory.storeDescriptor, indexFactory, sorter, prefix, rfl, sortDesc, startRow, fetchRows);
      }
      catch (IOException ioe)
      {
        cleanup(); // roll back
        DataSetException.IOException(ioe);
      }
      finally
      {
        // idx is still null only when an exception escaped, so the sort output and run files are
        // discarded.
        if (idx == null)
        { // rolling back
          cleanup();
        }
      }
      // Run files and buffers are released on success as well.
      flushBlocks();
    }
    return idx;
  }

  /**
   Map column onto index within sort
   */
  private final int findSortOrdinal(Column column, int position) throws DataSetException
  {
    for (int k = 0; k < sortColumnCount; k++)
    {
      if (position == sortOrdinals[k])
      {
        // An extra column reuses a key slot only when that key is ascending, and only if it is not
        // of data type 16 when null keys are not allowed. Otherwise it is appended to the sort
        // record.
        if (sortDescriptor.isDescending(k))
          return -1;
        if (!nullKeysAllowed && column.getDataType() == 16)
          return -1;
        return k;
      }
    }
    return -1;
  }

  /**
   Lay out the sort record, sort the rows and return a cursor on the result.
   */
  final OrdinalCursor prepareSort() throws DataSetException
  {
    if (keyOrdinals == null)
    { // find the key columns by name
      String[] keys = sortDescriptor.getKeys();
      keyCount = keys.length;
      sortOrdinals = new int[keyCount + extraColumns.length];
      int keyFound = 0;
      maxColumnIndex = -1;
      // index columns to sort
      keys: for (int k = 0; k < allColumns.length; k++)
      {
        for (int j = 0; j < keys.length; j++)
        {
          if (allColumns[k].getColumnName().equalsIgnoreCase(keys[j]))
          {
            // sortColumnCount counts the keys matched by name. Unmatched names leave their ordinal
            // at 0.
            sortColumnCount++;
            sortOrdinals[j] = k;
            if (k > maxColumnIndex)
              maxColumnIndex = k;
            if (++keyFound == keys.length)
              break keys;
          }
        }
      }
    }
    else
    { // use the key ordinals passed in
      keyCount = keyOrdinals.length;
      sortColumnCount = keyCount;
      sortOrdinals = new int[keyCount + extraColumns.length];
      maxColumnIndex = -1;
      for (int k = 0; k < keyCount; k++)
      {
        int v = keyOrdinals[k];
        sortOrdinals[k] = v;
        if (v > maxColumnIndex)
        {
          maxColumnIndex = v;
        }
      }
    }
    // place the extra columns, reusing key columns where possible
    columnMap = new int[extraColumns.length];
    Column column;
    int v;
    for (int k = 0; k < extraColumns.length; k++)
    {
      column = extraColumns[k];
      for (v = 0; v < allColumns.length; v++)
      {
        if (allColumns[v] == column)
        {
          break;
        }
      }
      int position = findSortOrdinal(column, v);

      if (position > -1)
      { // already in sort buffer
        columnMap[k] = position;
      }
      else
      { // append to the sort record
        if (v > maxColumnIndex)
          maxColumnIndex = v;
        columnMap[k] = sortColumnCount;
        sortOrdinals[sortColumnCount++] = v;
      }
    }
    KeyElement[] keyElements = new KeyElement[sortColumnCount];
    for (int i = 0; i < sortColumnCount; i++)
    {
      v = sortOrdinals[i];
      Column k = allColumns[v];
      k.setLocale(dataCursor.getKeyElement(v).getLocale());
      keyElements[i] = StoreFile.createCodec(k,
                                                  i < keyCount, // is component of key
                                                  nullKeysAllowed,
                                                  keyLength, sortDescriptor.isCaseInsensitive(), i < keyCount ? sortDescriptor.isDescending(i) : false,
                                                  sortDescriptor.getLocale(), null, null, sortFactory.dataStore.version);

    }

    int keySize = 0;

    int i;
    for (i = 0; i < keyCount; i++)
    {
      keySize += keyElements[i].getEncodedLength();
    }
    int rowlength = keySize;
    for (; i < keyElements.length; i++)
    {
      rowlength += keyElements[i].getEncodedLength();
    }
    RecordIndexCursor rset = new RecordIndexCursor();
    OrdinalCursor keyBox = new OrdinalCursor(keySize, keyCount, keyElements, -1, rset, rowlength, null, dataCursor.encoder, dataCursor.decoder, 2 << 11, columnMap, extraColumns, this);
    keyBox.reader = parentIndex;
    keyBox.sortOutput = true;
    sortCursor = keyBox;

    try
    {
      initSort();
    }
    catch (Throwable e)
    {
      // A failed sort leaves the active sorters, whose memory later sorts wait for.
      flushBlocks();
      throw e;
    }
    // Without run files, the result cursor reads the sorted buffer directly. Otherwise the buffers
    // are released and a BlockCursor reads the merge.
    if (fileCount < 1)
    {
      rset.init(keyBuffer, 0, pointers, rowsLoaded);
      return keyBox;
    }
    else
    {
      keyBuffer = null;
      pointers = null;

      writeAllRuns();
      BlockCursor origData = new BlockCursor(this);
      OrdinalCursor keyBox2 = new OrdinalCursor(keySize, keyCount, keyElements, -1, origData, rowlength, null, dataCursor.encoder, dataCursor.decoder, 2 << 11, columnMap, extraColumns, this);
      keyBox2.reader = parentIndex;
      keyBox2.sortOutput = true;
      return keyBox2;
    }
  }

  /**
   * Initialize state members that are re-used by the Ordinal Index sort.
   */
  final void init(DataStoreConnection conn, StoreFile factory, Cursor cursor, Column[] cols, Column[] vars, 
                  SortDescriptor sd, int[] sortBoost, RowFilterListener rfl, DataRow rowIn, RowVariant[] vLists, 
                  int firstRow, int maxRows, IndexInfo fbi, boolean canBeNull,
    int length, boolean dCheck) throws DataSetException
  {
    connection = conn;
    sortFactory = factory;
    dataCursor = cursor;
    allColumns = cols;
    extraColumns = vars;
    filterListener = rfl;
    rowSource = rowIn;
    rowVariants = vLists;
    sortDescriptor = sd;
    unique = sd != null && sd.isUnique();

    keyOrdinals = sortBoost;
    parentIndex = fbi;
    checkDuplicates = false;
    duplicateFound = false;
    nullKeysAllowed = canBeNull;
    keyLength = length;
    checkDuplicates = dCheck;
  }

  /**
   Initialize with default settings and no filter.
   */
  final void init(DataStoreConnection conn, StoreFile factory, Cursor packet, Column[] columns, Column[] valCols, SortDescriptor sd, IndexInfo indexInfo) throws DataSetException
  {
    init(conn, factory, packet, columns, valCols, sd, (int[]) null, (RowFilterListener) null, (DataRow) null, (RowVariant[]) null,
         14, 17, indexInfo, false, PREFIX_BYTES << 3, false);
  }
}
