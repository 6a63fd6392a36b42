/*
 * Checks the block tree of one stream, or of every stream in a store, for consistency and writes
 * findings to a PrintStream. The verifier is itself a RowCursor restored from the target's
 * properties, so its own rowBuffer is loaded block by block: verifyStream walks the tree from the
 * root with verifyNode, checking block headers, subtree row counts, leaf depth and sibling links,
 * then verifyLeafChain walks the leaf list both ways. reportError counts errors and throws at
 * maxErrors, or at once under SILENT. The static verify methods lock the stream and drive
 * verifyWithRetry, which repeats a failed silent pass with output on.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.MatrixData;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;

import java.io.PrintStream;
import java.sql.Timestamp;

public class StreamVerifier extends RowCursor {

  private boolean nested;
  /**
   * visitDepth is the level being visited; it starts at -1 so the root is level 0. prevLeafBlock and
   * lastLeafRightSib hold the last leaf seen in tree order, for the sibling link checks.
   */
  int visitDepth, lastLeafRightSib, prevLeafBlock;
  /**
   * The cursor whose stream is checked; its caches are discarded and its buffers flushed around
   * each pass, while the walk itself reads through this verifier's own rowBuffer.
   */
  RowCursor target;

  /**
   * Properties of the checked stream; verifyStream marks them read-only and restores this cursor
   * from them.
   */
  StreamProperties props;
  /**
   * True when the next printText or printLine output starts a line and so needs indentText in
   * front.
   */
  boolean atLineStart;
  /**
   * errorCount restarts at 0 on each verifyStream; flags holds the option bits tested by isEnabled
   * and reportError.
   */
  int maxErrors, errorCount, flags;
  java.io.PrintStream out;
  private int indentLevel;
  private String indentText = "";

  // params to verifyProps, verify and verifyToStream
  public final static int SILENT_VERBOSE_EXCEPTION = StreamVerifier.SILENT | StreamVerifier.VERBOSE |
      StreamVerifier.EXCEPTION;

  /**
   * The constant above works out to 0xF and this one to 0xB; both include SILENT, so
   * verifyWithRetry makes a quiet pass before any output.
   */
  public final static int SILENT_VERBOSE = StreamVerifier.SILENT | StreamVerifier.VERBOSE;

  public final static int EXCEPTION = 0x4;
  public final static int SILENT = 0x8;
  /**
   * VERBOSE is 0x3, so it also sets the PROGRESS and DATA bits and turns on the block dump as well
   * as the per-stream lines.
   */
  public final static int VERBOSE = 0x3;
  public final static int PROGRESS = 0x2; // print one line for each stream being verified

  /**
   * Enables the per-block and per-entry dump written by verifyNode and printNode.
   */
  public final static int DATA = 0x1;

  private static void verifyPassFlagged(RecordBlock rowBuffer, CachedRowCursor cursor, boolean flag) throws DataSetException {
  }

  static void verifyPass(RecordBlock rowBuffer, CachedRowCursor cursor) throws DataSetException {
  }

  static void verifyPassTwo(RecordBlock rowBuffer, CachedRowCursor cursor) throws DataSetException {
  }

  /**
   * Exceptions are swallowed; afterwards the block that rowBuffer held is loaded again by its
   * blockId.
   */
  static void verifyQuietly(RecordBlock rowBuffer, CachedRowCursor cursor) {
    try {
      verifyPassFlagged(rowBuffer,new CachedRowCursor(cursor, cursor.buffer), false);
      rowBuffer.loadBlock(rowBuffer.blockId);
    }
    catch (DataSetException de) {
      //ignore
    }
  }

  /**
   * indentText is the level, "| ", then indentLevel spaces; for example visitDepth 1 and indentLevel 2
   * give "1|   ". indentLevel must stay within 0..36, the length of the padding. Nothing changes
   * unless DATA output is on.
   */
  private void adjustIndent(int indent) {
    if (!isEnabled(DATA) || indent == 0) {
      return;
    }
    indentLevel += indent;
    indentText = "" + visitDepth + "| " + "                                    "
        .substring(0, indentLevel);
  }

  /**
   * Starts at -1 so that adjustIndent(1) lands on 0 and rebuilds indentText for the current
   * visitDepth; with DATA off adjustIndent does nothing and indentLevel stays -1, which is
   * harmless since nothing prints then.
   */
  private void resetIndent() {
    indentLevel = -1;
    adjustIndent(1);
  }

  // recursively check a tree node and the nodes below it

  void verifyNode(int block, int tallyCount, int leftSibId, int rightSibId) throws
      DataSetException {
    // Loads block into rowBuffer and checks its header; everything below reads this buffer, so
    // each recursive call must be followed by reloading this block, as done after each child
    // visit.
    verifyBlock(rowBuffer, block);
    // visitDepth becomes this node's level, 0 for the root, and is restored on exit so siblings
    // share a level.
    visitDepth++;
    adjustIndent(2);
    printLine(DATA,"");
    if ( (rowBuffer ).compact) {
      printText(DATA,"Leaf ");
    }

    if (isEnabled(DATA)) {
      printText(DATA,"Block:  " + rowBuffer.blockId);
      printText(DATA," NodeEnd: " + rowBuffer.getDataEnd());
      printText(DATA," LeftChild: " + rowBuffer.getLeafCount());
      printText(DATA," LeftSib: " + rowBuffer.getPrevBlockId());
      printText(DATA," RightSib: " + rowBuffer.getNextBlockId());
      printLine(DATA," LeftChildCoverCount: " + rowBuffer.getRecordCount());
    }
    rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);

    cursor.bindBuffer(rowIterator);

    if (isEnabled(DATA)) {
      while (rowIterator.advance()) {
        printNode();
      }
    }

    // The rows this block covers must equal the count the parent recorded for it; the root is
    // called with the stream's full size.
    int tallySum = rowBuffer.seekAndCount(rowBuffer.blockId);
    if (tallySum != tallyCount) {
      reportError("Expecting:  " + tallyCount + " rows in " + rowBuffer.blockId +
        " Not:  " + tallySum);
    }
    if (isEnabled(DATA) && ! (rowBuffer ).compact) {
      printLine(DATA,"Total CoverCounts:  " + tallySum + "  (" + tallyCount + ")");
    }

    // A leaf must sit at the tree's depth, so all leaves share one level.
    if ( (rowBuffer ).compact) {
      if (depth != visitDepth) {
        reportError("Unbalanced tree.  Expecting depth of:  " + depth +
                    ".  Not:  " + visitDepth);
      }
      // The root as a leaf has no siblings to check. Other leaves are visited left to right: the
      // left link must name the previous leaf, and the block id must match the previous leaf's
      // right link, except for the first leaf, while prevLeafBlock is still 0.
      if (rowBuffer.blockId != currentRow) {
        if (rowBuffer.getPrevBlockId() != prevLeafBlock) {
          reportError("Block " + rowBuffer.blockId +
                      " Expecting left sib leaf to be:  " +
                      prevLeafBlock + " not:  " + rowBuffer.getPrevBlockId());
        }
        if (rowBuffer.blockId != lastLeafRightSib && prevLeafBlock != 0) {
          reportError("Expecting this leaf block to be:  " + lastLeafRightSib +
                      " not:  " + rowBuffer.blockId);
        }
        // Remembers this leaf for the checks on the next leaf in tree order.
        prevLeafBlock = rowBuffer.blockId;
        lastLeafRightSib = rowBuffer.getNextBlockId();
      }
    }
    else {
      // index block
      int tally = 0;
      // In an index block the leaf-count field holds the left child's block and the record count
      // that child's row count; 0 means no left child.
      if (rowBuffer.getLeafCount() != 0) {
        printLine(DATA,"Left child block");
        // The print loop above advanced the iterator, so it is reset before reading the first
        // entry's key, which becomes the left child's right sibling.
        rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);
        int leftSib = rowIterator.getCurrentKey();
        int leftCount = rowBuffer.getRecordCount();
        int saveBlockId = rowBuffer.blockId;
        verifyNode(rowBuffer.getLeafCount(), leftCount, 0, leftSib);
        // The recursion loaded other blocks, so this block is reloaded before its entries are read
        // again.
        verifyBlock(rowBuffer, saveBlockId);
      }
      else {
        reportError("No left child node.");
      }
      rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);

      // From slot 1 on, sibs and counts collect each entry's child block (the key) and row count
      // (the value).
      int[] sibs = new int[ (rowBuffer.capacity / 7) ];
      int[] counts = new int[sibs.length];

      int siblings = 0;
      sibs[siblings] = rowBuffer.getLeafCount();
      sibs[siblings] = rowBuffer.getRecordCount();

      while (rowIterator.advance()) {
        siblings++;
        sibs[siblings] = rowIterator.getCurrentKey();
        if (sibs[siblings] == 0) {
          reportError("0 block");
        }
        counts[siblings] = rowIterator.getCurrentValue();
      }
      // An index block without entries but with a right sibling is reported as unbalanced.
      if (siblings < 1 && rowBuffer.getNextBlockId() != 0) {
        reportError("Unbalanced index block:  " + rowBuffer.blockId);
      }
      // Adds rightSibId as a closing slot so sibs[i + 1] exists for the last child. For example,
      // entries for blocks 12 and 15 with rightSibId 0 give sibs[1..3] = 12, 15, 0 and siblings 3,
      // so the loop visits 12 (right 15) and 15 (right 0).
      siblings++;
      sibs[siblings] = rightSibId;
      counts[siblings] = 0;
      rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);

      for (int i = 1; i < siblings; i++) {
        int saveBlockId = rowBuffer.blockId;
        verifyNode(sibs[i], counts[i], sibs[i - 1], sibs[i + 1]);
        verifyBlock(rowBuffer, saveBlockId);
      }
    }
    // Undoes the indent and level change made on entry.
    adjustIndent( -2);
    visitDepth--;
  }

  /**
   * Walks the leaf list backwards from the last leaf and forwards from the first, then compares
   * the two walks by leaf count and by the sum of block ids; for leaves 3, 7 and 9 both walks must
   * give 3 leaves and a sum of 19.
   */
  void verifyLeafChain(int block) throws DataSetException {
    int lastLeaf, firstLeaf, saveBlockId;
    int rightLeafOk = 0, rightLeafSum = 0, leftLeafOk = 0,
        leftSumBlocks = 0;
    lastLeaf = lastBlock();
    verifyBlock(rowBuffer, lastLeaf);
    // The last leaf must have no right sibling.
    if (rowBuffer.getNextBlockId() != 0) {
      reportError("Expecting this last leaf right sibling to be 0, found:  " +
                  rowBuffer.getNextBlockId());
    }
    do {
      rightLeafOk++;
      rightLeafSum += rowBuffer.blockId;
      saveBlockId = rowBuffer.blockId;
      targetOrdinal++;
      // When hasPrevBlock answers false the backward walk ends, and saveBlockId holds the last
      // block it counted, which must be the leftmost leaf.
      if (!rowBuffer.hasPrevBlock()) {
        break;
      }
      if (saveBlockId == rowBuffer.blockId) {
        reportError("Block linked to itself:  " + saveBlockId);
      }
    }
    while (true);

    positionLeaf(0); // the left most leaf
    firstLeaf = rowBuffer.blockId;
    // The backward walk must end at the same leaf that positioning to row 0 reaches.
    if (firstLeaf != saveBlockId) {
      reportError("Expected first block to be:  " + saveBlockId + " not:  " + firstLeaf);
    }

    do {
      rowIterator.initAt(rowBuffer.dataStart, rowBuffer.dataEnd);

      int leafRecordCount = 0;
      // For the DELETED_STREAM and ORIGINALS_STREAM types (see typeName) entries are only counted;
      // other types also read each row into cursor.variants.
      if (storeType == -16382 ||
          storeType == -16380) {
        while (rowIterator.advance()) {
          leafRecordCount++;
        }
      }
      else {
        while (rowIterator.advance()) {
          leafRecordCount++;
          cursor.readRow(cursor.variants);
        }
      }
      // A leaf with fewer than 2 entries that is not the last leaf is reported as unbalanced.
      if (leafRecordCount < 2 && rowBuffer.getNextBlockId() != 0) {
        reportError(rowBuffer.getNextBlockId() + " Unbalanced leaf block:  " +
                    rowBuffer.blockId);
      }
      // check next
      leftLeafOk++;
      leftSumBlocks += rowBuffer.blockId;
      saveBlockId = rowBuffer.blockId;
      targetOrdinal++;
      // The forward walk must end at the same leaf the backward walk started from.
      if (!rowBuffer.hasNextBlock()) {
        if (saveBlockId != lastLeaf) {
          reportError("Expected last block to be:  " + lastLeaf + " not:  " + rowBuffer.blockId);
        }
        break;
      }
      if (saveBlockId == rowBuffer.blockId) {
        reportError("Block linked to itself:  " + saveBlockId);
      }
    }
    while (true);

    if (leftLeafOk != rightLeafOk) {
      reportError("Doubly linked list for Leaf blocks is inconsistent.  Left list count:  " +
                  leftLeafOk + " Right list count:  " + rightLeafOk);
    }
    if (leftSumBlocks != rightLeafSum) {
      reportError("Doubly linked list for Leaf blocks is inconsistent.  Left list block sum:  " +
                  leftSumBlocks + " Right list block sum:  " + rightLeafSum);
    }
  }

  // print the current node entry

  void printNode() throws DataSetException {
    // Forces indentText in front of each entry line.
    atLineStart = true;
    printText(DATA,"Node off " + rowIterator.recordStart);
    // Index entries also show their row count and child block; leaf entries show only the key.
    if (! (rowBuffer ).compact) {
      printText(DATA," count " + rowIterator.getCurrentValue());
      printText(DATA," block " + rowIterator.getCurrentKey());
    }
    printText(DATA," keyValue ");
    // Newlines in the key text become spaces so each entry stays on one line.
    printLine(DATA, cursor.toText(rowBuffer.compact).replace('\n', ' '));
  }

  /**
   * Loads rowToken into rowBuffer and checks its header. An empty block is accepted only as the
   * root of a stream with no rows. Bit 4 of the flag byte at offset 9 marks the root, so it may
   * appear only on currentRow; any other block must carry the slot and revision values that
   * fileSlot and fileRevision read from the buffer.
   */
  final void verifyBlock(RecordBlock rowBuffer, int rowToken) throws
      DataSetException {
    targetOrdinal++;
    rowBuffer.loadBlock(rowToken);

    byte flags = rowBuffer.data[9];

    if (rowBuffer.dataEnd <= rowBuffer.dataStart &&
        (rowToken != currentRow || getSize() != 0)) {
      Dumper.dump("dump NodeBlock:", rowBuffer.data, 0, rowBuffer.data.length);
      reportError("Block is empty or has invalid size:  " + rowBuffer.dataEnd +
                  ".  Expecting size > " + rowBuffer.dataStart);
    }
    if ( (flags & 4)
        != 0) {
      if (rowToken != currentRow) {
        reportError("Multiple root blocks:  " + rowToken + " and " + currentRow);
      }
    }
    else {
      if (rowBuffer.revision != fileSlot()) {
        Dumper.dump("Wrong fileSlot", rowBuffer.data, 0, rowBuffer.data.length);
        reportError("File slot mismatch for block:  " + rowBuffer.blockId +
                    "  Found:  " + fileSlot() + " expected:  " + props.firstBlock);
      }
      if (rowBuffer.sequence != fileRevision()) {
        reportError("File revision mismatch for block:  " + rowToken +
                    ".  Found:  " + fileRevision() + " expected:  " + rowBuffer.sequence);
      }
    }
  }

  /**
   * Both read from this cursor's rowBuffer field, not a parameter; every caller here passes that
   * same buffer to verifyBlock.
   */
  final int fileRevision() {
    return Packer.unpackShort(rowBuffer.data, 15);
  }

  final int fileSlot() {
    return Packer.unpackInt(rowBuffer.data, 11);
  }

  /**
   * Nothing is written unless isEnabled(flags); the indent is added only at a line start, and the
   * line stays open for more text.
   */
  final void printText(int flags, String info) {
    if (isEnabled(flags)) {
      out.print(atLineStart ? indentText + info : info);
      atLineStart = false;
    }
  }

  final void printLine(int flags, String info) {
    if (isEnabled(flags)) {
      out.println(atLineStart ? indentText + info : info);
      atLineStart = true;
    }
  }

  /**
   * Under SILENT the first error throws at once without printing, which is how verifyWithRetry's
   * quiet pass detects failure. Otherwise each message is printed, and the error that brings
   * errorCount to maxErrors throws, so with maxErrors 10 the tenth error ends the pass.
   */
  final void reportError(String message) throws DataSetException {
    if ( (flags & SILENT) != 0) {
      DataStoreException.throwTooManyErrors();
    }
    out.println(message);
    if (++errorCount >= maxErrors) { // throw out of verify
      DataStoreException.throwTooManyErrors();
    }
  }

  /**
   * One full pass over target. The caches of both stores are invalidated first, and the stream is
   * marked read-only. Counters are reset here, so the same verifier can run again, as
   * verifyWithRetry does. After a clean pass the reader is opened, and the row store behind it is
   * checked by a nested verifier whose errors are added.
   */
  private final int verifyStream(int verifyFlags) throws DataSetException {

    // Set here as well as in the constructor because verifyWithRetry calls again with SILENT
    // cleared.
    flags = verifyFlags;

    try {
      target.store.pageFactory.discardPages(target.store,target);

      if (target.cursor != null &&
          target.cursor.reader != null) {
        RowCursor rowStore = ((DataViewBase)target.cursor.reader).rowStore;
        if (rowStore != null)
          rowStore.store.pageFactory.discardPages(rowStore.store,rowStore);
      }

      printLine(DATA, "DataStore Block Size:  " + target.store.getBlockLength());

      props.readOnly = true;
      if (props.blobWriter != null) {
        ((DataViewBase)props.blobWriter).properties.readOnly = true;
      }


      // Positions this verifier on the stream itself; setRowCount and depth copy the target's row
      // count and tree depth, which verifyNode checks against.
      restore(props, null);
      setRowCount(target.getSize());
      depth = target.depth;
      errorCount = 0;
      prevLeafBlock = 0;
      lastLeafRightSib = 0;
      visitDepth = -1;
      atLineStart = true;

      resetIndent();

      // One RowVariant per key element, two fewer for a table cursor, used by verifyLeafChain to
      // read rows.
      cursor.variants = new RowVariant[cursor.getKeyElements().length -
              (cursor.table ? 2 : 0)];
      for (int i = 0; i < cursor.variants.length; i++)
        cursor.variants[i] = new RowVariant();

      // Tree walk from the root block, which must cover every row, then the leaf list check.
      verifyNode(currentRow,getSize(),0,0);

      verifyLeafChain(currentRow);

      // The reader is opened only when the tree showed no errors; a reader this cursor already has
      // prepared is closed first.
      if (errorCount == 0 && target.cursor != null && target.cursor.reader != null) {
        if (cursor.reader != null &&
            ((DataViewBase)cursor.reader).prepared)
          cursor.reader.close(false);

        ((DataViewBase)target.cursor.reader).properties.readOnly = true;

        target.cursor.reader.ensureOpen();
        printLine(VERBOSE, Res.bundle.getString(30));
        try {
          if (errorCount == 0 && ((DataViewBase)target.cursor.reader).rowStore != null) {
            StreamVerifier v2;
            v2 = new StreamVerifier(((DataViewBase)target.cursor.reader).rowStore,out,
                                    flags, maxErrors);
            v2.nested = true;
            errorCount += v2.verifyStream(flags);
          }
        }
        finally {
          // The target's reader is closed even if the nested pass throws.
          target.cursor.reader.close(false);
        }
      }
    }
    finally {
      // Runs even when reportError throws, releasing the row and flushing the target's buffers.
      closeRow();
      target.flushBuffers();
      if (target.txLog != null) {
        if (target.txLog.rowListener != null) {
          target.txLog.rowListener.releaseHead();
        }
      }
    }
    return errorCount;
  }

  private final int verifyLocked(int verifyFlags) throws DataSetException {

    StreamProperties streamProps = props;

    // Locks are taken in the order storeFile, dataStore, pageFactory and held for the whole pass,
    // after sync and a flush of a full log cursor.
    synchronized (streamProps.storeFile) {

      if (target.txLog != null) {
        if (target.txLog.rowListener != null) {
          target.txLog.rowListener.releaseHead();
        }
      }

      synchronized (streamProps.storeFile.dataStore) {
        streamProps.storeFile.dataStore.sync();
        if (target.store.logCursor != null)
          target.store.logCursor.flushIfFull();
        synchronized(streamProps.storeFile.pageFactory) {
          errorCount += verifyStream(verifyFlags);
        }
      }
    }

    if (errorCount > 0) {
    }

    return errorCount;
  }

  /**
   * With SILENT and any other bit set, a quiet pass runs first; any exception from it counts as
   * one error, and only then does a second pass run with SILENT cleared so messages appear. For
   * 0xF, a quiet failure leads to a rerun with 0x7, and if that still finds errors EXCEPTION makes
   * it throw. Plain SILENT, or flags without SILENT, run a single pass.
   */
  private final int verifyWithRetry() throws DataSetException {

    if ((flags & StreamVerifier.SILENT) != 0 && flags != StreamVerifier.SILENT) {

      int saveErrorCount = 0;

      try {
        saveErrorCount = verifyLocked(flags);
      }
      catch (Exception ex) {
        saveErrorCount = 1;
      }

      if (saveErrorCount > 0) {
        saveErrorCount = verifyLocked(flags & ~StreamVerifier.SILENT);

        if (saveErrorCount > 0 && (flags & StreamVerifier.EXCEPTION) != 0) {
          DataStoreException.throwTooManyErrors();
        }
      }

      return saveErrorCount;
    }
    else {
      return verifyLocked(flags);
    }
  }

  /**
   * Checks rowStore using the given properties instead of those in its rowBuffer.
   */
  static final int verifyProps(RowCursor rowStore,
                               StreamProperties props, java.io.PrintStream out,
                               int flags, int maxErrors) throws
      DataSetException {

    StreamVerifier sv;

    sv = new StreamVerifier(rowStore, props, out, flags, maxErrors);
    return sv.verifyWithRetry();
  }

  private static final int verifyToStream(RowCursor rowStore,
                                 PrintStream out, int flags, int maxErrors) throws
    DataSetException {
    StreamVerifier sv;

    sv = new StreamVerifier(rowStore, out,flags, maxErrors);
    return sv.verifyWithRetry();
  }

  /**
   * A null out is replaced by System.err in the constructor.
   */
  private static final int verifyQuick(RowCursor rowStore,int flags, int maxErrors) throws DataSetException
  {
    StreamVerifier sv;
    sv = new StreamVerifier(rowStore, null,flags, maxErrors);
    return sv.verifyWithRetry();
  }

  /**
   * Uses flags 0xF and stops after 10 errors; output defaults to System.err.
   */
  private static final void verifyDefault(RowCursor rowStore) throws
      DataSetException {
    verifyToStream(rowStore, null ,SILENT_VERBOSE_EXCEPTION, 10);
  }

  /**
   * Verifies the stream described by one directory row: locks it under the connection's monitor,
   * with mode 8 for type 8192 and 1 otherwise, closes it, then checks it read-only through a new
   * RowCursor. A stream without properties counts as 0 errors; anything thrown while verifying,
   * errors raised under EXCEPTION included, is turned into 1.
   */
  public final static int verify(DataStoreConnection dataStore, ReadRow sysDirectoryRow, java.io.PrintStream out, int flags,
                                 int maxErrors) throws DataSetException {

    synchronized (dataStore) {

      if (out == null) {
        out = System.err;
      }

      // 8192 is FILE_STREAM
      dataStore.lockStream(sysDirectoryRow.getString("StoreName"), null, (sysDirectoryRow.getShort("Type") == 8192) ? 8 : 1,  4103, sysDirectoryRow.getInt("Id"));
    }


    // The progress line is printed only with PROGRESS set and SILENT clear; VERBOSE contains the
    // PROGRESS bit. Its size adds Length and BlobLength, and a State other than 1 marks the stream
    // deleted.
    if ( (flags & (StreamVerifier.PROGRESS | StreamVerifier.SILENT)) ==
        StreamVerifier.PROGRESS) {
      long size = sysDirectoryRow.getLong("Length") + sysDirectoryRow.getLong("BlobLength");
      Timestamp ts = new Timestamp((sysDirectoryRow.getLong("ModTime") + Variant.getTimeZoneOffset()));
      out.println(Res.bundle.format(28,new String[] {
                                          sysDirectoryRow.getString("StoreName"),
                                          sysDirectoryRow.getShort("State") ==
                                          1 ?
                                          "" : " <DELETED> ",
                                          StreamVerifier.typeName(sysDirectoryRow.getShort("Type")), "" + size, "" + ts
      }));
    }

    dataStore.dataStore.closeStream(sysDirectoryRow.getString("StoreName"));
    int errors = 0;
    StreamProperties props = null;

    synchronized (dataStore) {

      props = dataStore.dataStore.getStreamProperties(sysDirectoryRow);

    }

    if (props == null) {
      return 0;
    }
    synchronized(props.storeFile) {
      if (props != null && props != null) {


        RowCursor rowStore = null;
        props.readOnly = true;
        try {
          try {
             rowStore = new RowCursor(props,null);
             errors = verifyToStream(rowStore, out, flags, maxErrors);
          }
          finally {
            rowStore.closeRow();
          }
        }
        catch (Exception e) {
          return 1;
        }
      }
      else {
        return 0;
      }
    }
    return errors;
  }

  /**
   * Verifies every stream listed in the store's directory, in view order, and records the outcome
   * with setVerified. The running total is checked after each stream, so with maxErrors 10 and
   * streams giving 4 then 6 errors it throws after the second; at the end, errors with EXCEPTION
   * set throw, otherwise setVerified(true) follows only for 0 errors.
   */
  public final static int verify(DataStoreConnection dataStore,java.io.PrintStream out, int flags,
                                 int maxErrors) throws DataSetException {

    DataStore store = dataStore.dataStore;
    if (out == null) {
      out = System.err;
    }
    if ( (flags & (StreamVerifier.PROGRESS | StreamVerifier.SILENT)) ==
        StreamVerifier.PROGRESS) {
      out.println(Res.bundle.format(27, Res.bundle.getString(29)));
    }

    // The directory's catalog is a StreamDeleter, which is given the output and options before the
    // streams are checked.
    StreamDeleter sd = (StreamDeleter) ((ReadOnlyStore) MatrixData.getData(store.openDirectory())).
        store.catalog;

    sd.reportProgress(out, flags, maxErrors);

    int errors = 0;
    DataSetView view = new DataSetView();
    view.setStorageDataSet(store.openDirectory());
    view.open();

    try {
      while (view.inBounds()) {
        errors += verify(dataStore, (ReadRow)view,out, flags, maxErrors);
        if (errors >= maxErrors) {
           store.setVerified(false);
           DataStoreException.throwTooManyErrors();
        }
        view.next();
      }
    }
    finally {
      // The directory view is closed even when the error limit throws.
      view.close();
    }

    if (errors > 0 && (flags & StreamVerifier.EXCEPTION) != 0) {
      store.setVerified(false);
      DataStoreException.throwTooManyErrors();
    }

    if(errors < 1)
    {
      store.setVerified(true);
    }
    else
    {
      store.setVerified(false);
    }
    return errors;
  }

  /**
   * Opens the dataset, locks its stream and verifies its rows; the finally block closes and
   * reopens it, so it is open afterwards whether or not verification threw.
   */
  public final static int verify(DataSet ds, java.io.PrintStream out,
                                 int flags, int maxErrors) throws
      DataSetException {

    int errors = 0;
    StorageDataSet sds;
    DataStoreConnection store;

    sds = ds.getStorageDataSet();
    store = (DataStoreConnection)sds.getStore();
    if (out == null) {
      out = System.err;
    }

    if ( (flags & (StreamVerifier.PROGRESS | StreamVerifier.SILENT)) ==
        StreamVerifier.PROGRESS) {
      out.println(Res.bundle.format(27, sds.getStoreName()));
    }

    try {
      sds.open();
      synchronized (store) {

        store.lockStream(sds.getStoreName(),null, 1,4103,0);

      }

      errors = (new StreamVerifier(sds,out,flags,maxErrors)).verifyWithRetry();
    }
    finally {
      sds.close();
      sds.open();
    }

    return errors;
  }

  /**
   * Unknown codes give an empty name; the low 16 bits always follow in hex, so 8192 gives
   * FILE_STREAM(2000) and -16382 gives DELETED_STREAM(c002).
   */
  public final static String typeName(short type) {
    String result = "";
    switch (type) {
      case -16379:
        result = "AGG_STREAM";
        break;
      case -32768:
        result = "TABLE_STREAM";
        break;
      case -16382:
        result = "DELETED_STREAM";
        break;
      case -16381:
        result = "INSERTED_STREAM";
        break;
      case -16380:
        result = "ORIGINALS_STREAM";
        break;
      case -16378:
        result = "FETCH_STREAM";
        break;
      case 8192:
        result = "FILE_STREAM";
        break;
      case -16383:
        result = "TABLE_FILE_STREAM";
        break;
      case -16377:
        result = "SECOND_INDEX_STREAM";
        break;
    }
    return result + "(" + Integer.toHexString(type & 0xffff) + ")";
  }

  /** Loads the leaf that holds row (the root leaf of a stream without rows) into rowBuffer. */
  private void positionLeaf(int row) throws DataSetException {
    if (row < getSize()) {
      moveTo(row);
      rowBuffer.loadBlock(blockPos);
    }
    else {
      rowBuffer.loadBlock(currentRow);
    }
  }

  /** Loads the last leaf into rowBuffer and answers its block. */
  private int lastBlock() throws DataSetException {
    // For an empty stream getSize() - 1 is -1; max turns it into 0, which positionLeaf maps to the
    // root.
    positionLeaf(Math.max(getSize() - 1, 0));
    return rowBuffer.blockId;
  }

  /**
   * Example: flags VERBOSE (0x3) enables DATA (0x1), but 0xB does not, since it has SILENT set.
   */
  private final boolean isEnabled(int flags2) {
    // enabled if one of the given flags is set and SILENT is not
    return ((flags & flags2) != 0)   && ((flags & SILENT) == 0);
  }

  /**
   * Verifies the row cursor behind a dataset, found through StoreDataSet.fromSet.
   */
  private StreamVerifier(StorageDataSet rows, PrintStream out,
                         int flags, int maxErrors) throws DataSetException {
    this( ((BaseDataView)StoreDataSet.fromSet(rows)).getRows(), out, flags, maxErrors);
  }

  /**
   * Output falls back to System.err; props may differ from the cursor's own, as verifyProps
   * allows.
   */
  private StreamVerifier(RowCursor rowStoreArg, StreamProperties props,
                         PrintStream out, int flags, int maxErrors)
      throws DataSetException {
    this.out = out;
    target = rowStoreArg;
    this.props = props;
    this.maxErrors = maxErrors;
    this.flags = flags;
    // make sure it is positive
    if (this.maxErrors < 1) {
      this.maxErrors = 1;
    }
    if (this.out == null) {
      this.out = System.err;
    }
  }

  /**
   * Takes the properties from the cursor's rowBuffer.
   */
  private StreamVerifier(RowCursor rowStoreArg, PrintStream out,
                         int flags, int maxErrors) throws DataSetException {
    this(rowStoreArg,rowStoreArg.rowBuffer.properties, out, flags, maxErrors);
  }

}
