package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

/**
 *  Join cursor: the outer cursor (levelCursors[0]) supplies key values that
 *  position the index cursors of the remaining levels.
 */
class Sql8 extends Sql2 {
  // one past the highest key column used in the outer cursor
  //
  private int outerKeyIndex;

  // position outer cursor, then level, ... then store positions
  // when !outer.next() && (level >= 0) {
  //   position to level
  //   if next() get positions & level++
  //   else level--
  // }
  //
  private int level;
  private int levelCount;
  private byte[] keyBuffer;
  private Cursor outerCursor;
  // index 0 is the outer cursor, the rest are index cursors
  private Cursor[] levelCursors;
  private int[] keyColumnMap;
  private int[] duplicateCounts;

  // per level: position of the index cursor when the current outer key was loaded
  private int[] savedPositions;
  private int[] keyLengths;

  /**
   * Returns 0 for an empty map. For example, a map of {2,0,4} gives 4, so outerKeyIndex is 5 and
   * the outer row's offsets cover key columns 0 through 4.
   */
  private final int maxKeyIndex() {
    int max = 0;
    int[] map = this.keyColumnMap;

    for (int c = 0; c < map.length; ++c) {
      int col = map[c];
      if (col > max)
        max = col;
    }
    return max;
  }

  /**
   * One buffer is shared by all levels and refilled per level, so it is sized for the longest
   * single level key, not for the sum.
   */
  private final int totalKeyBytes() throws DataSetException {
    int max = 0;
    Cursor[] cursors = this.levelCursors;
    int[] duplicates = this.duplicateCounts;

    // skip outer cursor
    //
    for (int c = 1; c < cursors.length; ++c) {
      Cursor cursor = cursors[c];
      int size = 0;
      // A null duplicateCounts means each level has a one-column key.
      int dupCount = duplicates == null ? 1 : duplicates[c];

      for (int col = 0; col < dupCount; ++col)
        size += cursor.elements[col].computeLength();
      if (size > max)
        max = size;
    }
    return max;
  }

  // move the cursors with duplicates ahead of those without;
  // returns the end of the levels with duplicates.
  //
  private final int orderLevelsByDuplicates() {
    int count = levelCursors.length;

    // skip outer cursor
    //
    for (int current = 1; current < count; ++current)
      if (!((OrdinalCursor)levelCursors[current]).hasDuplicates()) {
        // find the last remaining cursor WITH duplicates
        //
        while (--count > current && !((OrdinalCursor)levelCursors[count]).hasDuplicates())
          ;
        // swap cursors
        //
        Cursor swap = levelCursors[count];
        levelCursors[count] = levelCursors[current];
        levelCursors[current] = swap;
        // update colIndex map
        //
        int[] indexMap = keyColumnMap;
        for (int keyCol = 0; keyCol < indexMap.length; ++keyCol)
          if (indexMap[keyCol] == count)
            indexMap[keyCol] = current;
          else if (indexMap[keyCol] == current)
            indexMap[keyCol] = count;
      }
    // The result becomes levelCount and is the starting value of level after each key load.
    return count;
  }

  // Load the outer cursor's current key into the corresponding index cursors
  //
  private final boolean loadCurrentKey() throws DataSetException {
    // Row offsets must cover every outer column named in keyColumnMap before the field bytes are
    // read below.
    outerCursor.getRowOffsets(outerKeyIndex);
    // keyColumnMap is consumed in level order, dupCount entries per level. For example, counts
    // {_,2,1} use map entries 0 and 1 for level 1 and entry 2 for level 2.
    int index = -1;
    Cursor[] cursors = this.levelCursors;
    int[] duplicates = this.duplicateCounts;

    for (int c = 1; c < cursors.length; ++c) {
      OrdinalCursor index_i = (OrdinalCursor)cursors[c];
      int dupCount = duplicates == null ? 1 : duplicates[c];
      int keyBytesSize = 0;

      for (int col = 0; col < dupCount; ++col) {
        int outCol = keyColumnMap[++index];
        KeyElement cursorElement = index_i.elements[col];
        KeyElement driverElement = outerCursor.getKeyElement(outCol);

        outerCursor.provideFieldBytes(driverElement.columnIndex, keyBuffer.length);
        RowBuffer rowAccess = (RowBuffer)driverElement.rowAccess;
        // A first field byte with the 0x80 bit set makes this row fail to load, and the callers
        // then advance the outer cursor.
        if ((rowAccess.data[rowAccess.offset] & 0x80) != 0)
          return false;               // early exit
        keyBytesSize += cursorElement.copyValue(driverElement, rowAccess.data, rowAccess.offset, false, keyBuffer, keyBytesSize);
      }

      if (!index_i.moveToKey(keyBuffer, 0, keyBytesSize))
        return false;
      // Each level's starting position is kept so next() can rewind inner levels to the first row
      // of this key.
      savedPositions[c] = index_i.rowStore.getPosition();
      keyLengths[c] = keyBytesSize;
    }
    // Level starts above the innermost level with duplicates, so next() begins stepping at
    // levelCount - 1.
    level = levelCount;
    return true;
  }

  // assume the levelCursors are properly positioned and moves
  // to the next combination.
  //
  public boolean next() throws DataSetException {
    Cursor[] levelCursors = this.levelCursors;
    int[] keyLengths = this.keyLengths;

    // Level 0 is the outer cursor and is never stepped here. When all duplicate levels are
    // exhausted, the outer cursor moves.
    while (level > 1) {
      --level;
      if (((OrdinalCursor)levelCursors[level]).moveToRow(keyLengths[level])) {
        // reposition inner indexes so they progress through the rows of those matching current key
        //
        while (++level < levelCount) {
          // Inner levels restart from their saved first matching row, so each combination of
          // duplicates is produced once.
          levelCursors[level].findPosition(savedPositions[level]);
        }
        return true;
      }
    }
    // repeat until the current key is found or !next()
    //
    do {
      if (!outerCursor.next())
        return false;
    } while (!loadCurrentKey());
    return true;
  }

  public boolean first() throws DataSetException {
    if (!outerCursor.first())
      return false;
    if (loadCurrentKey())
      return true;
    // With level at 0 the stepping loop is skipped and next() goes straight to the outer cursor.
    level = 0;
    return next();
  }

  Sql8(Cursor[] levelCursors, int[] keyColumnMap, int[] duplicateCounts) throws DataSetException {
    super(levelCursors);
    this.outerCursor = levelCursors[0];
    this.levelCursors = levelCursors;
    this.keyColumnMap = keyColumnMap;
    this.duplicateCounts = duplicateCounts;
    // savedPositions and keyLengths are indexed by level; slot 0 (the outer cursor) is never used.
    this.savedPositions = new int[levelCursors.length];
    this.keyLengths = new int[levelCursors.length];
    // Must run before totalKeyBytes and before any load, because levelCount bounds the stepping in
    // next().
    this.levelCount = orderLevelsByDuplicates();
    this.keyBuffer = new byte[totalKeyBytes()];
    this.outerKeyIndex = maxKeyIndex() + 1;
  }
}
