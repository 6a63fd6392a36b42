package com.borland.datastore;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.RowVariant;
import com.borland.dx.dataset.Variant;

/**
 * Merge join of two inputs sorted on the same keys, which are the first keyCount columns of each
 * sort: a row is a left row followed by a right row with equal keys; null keys never match. The
 * columns are those of leftMap and rightMap, the projections of the sorts: a sort cursor shows
 * them as its columns, a table copied from a sort keeps all sort columns and is read through the
 * map. Unless the left keys are unique, the right input returns to the first row of a key for each
 * further left row with that key, so it must not be a merge cursor.
 */
class SqlMergeJoinCursor extends Cursor {
  private Cursor left;
  private Cursor right;
  private int keyCount;
  private boolean uniqueLeft;
  private Column[] columns;
  // the position of the first right row of the current key
  private int groupStart;

  /**
   * A sort keeps its keys at the front of its records, where they need not be columns it shows.
   */
  private static Variant keyValue(Cursor source, int key) throws DataSetException {
    if (!(source instanceof OrdinalCursor))
      return source.getValue(key);
    KeyElement element = source.elements[key];
    RowVariant value = source.variants[key];
    element.readValue(element.cursor.getFieldOffset(element.typeCode), value);
    return value;
  }

  /**
   * Below 0 when the left row comes first, above 0 when the right row does. A null key sorts
   * before every value, so its row is passed over.
   */
  private final int compareKeys() throws DataSetException {
    for (int k = 0; k < keyCount; k++) {
      Variant l = keyValue(left, k);
      if (l.isNull())
        return -1;
      Variant r = keyValue(right, k);
      if (r.isNull())
        return 1;
      int order = l.compareTo(r);
      if (order != 0)
        return order;
    }
    return 0;
  }

  private final boolean seek() throws DataSetException {
    for (;;) {
      int order = compareKeys();
      if (order == 0) {
        if (!uniqueLeft)
          groupStart = right.getCurrentPosition();
        return true;
      }
      if (order < 0 ? !left.next() : !right.next())
        return false;
    }
  }

  public boolean first() throws DataSetException {
    if (!left.first() || !right.first())
      return false;
    return seek();
  }

  public boolean next() throws DataSetException {
    boolean rightRow = right.next();
    if (rightRow && compareKeys() == 0)
      return true;
    if (!left.next())
      return false;
    if (!uniqueLeft)
      rightRow = right.findPosition(groupStart);
    return rightRow && seek();
  }

  /**
   * The argument picks the input: 0 the left one, any other the right one.
   */
  public long getThisInternalRow(int cursor) throws DataSetException {
    return (cursor == 0 ? left : right).getThisInternalRow(0);
  }

  public void close() throws DataSetException {
    left.close();
    right.close();
  }

  protected void getRowOffsets(int length) throws DataSetException {
    left.getRowOffsets();
    right.getRowOffsets();
  }

  public void provideFieldBytes(int offset, int length) {
    left.provideFieldBytes(offset, length);
    right.provideFieldBytes(offset, length);
  }

  public Column[] getColumns() throws DataSetException {
    return columns;
  }

  private final int addColumns(Cursor source, int[] map, KeyElement[] elements,
                               RowVariant[] variants, int offset) throws DataSetException {
    Column[] sourceColumns = source.getColumns();
    boolean sorted = source instanceof OrdinalCursor;
    for (int c = 0; c < map.length; c++) {
      int column = sorted ? c : map[c];
      elements[offset + c] = source.getKeyElement(column);
      variants[offset + c] = source.getRowVariant(column);
      columns[offset + c] = sourceColumns[column];
    }
    return offset + map.length;
  }

  /**
   * uniqueRight is not needed: only repeated left keys make the right input go back.
   */
  SqlMergeJoinCursor(Cursor left, Cursor right, int keyCount, boolean uniqueLeft,
                     boolean uniqueRight, int[] leftMap, int[] rightMap) throws DataSetException {
    this.left = left;
    this.right = right;
    this.keyCount = keyCount;
    this.uniqueLeft = uniqueLeft;
    int total = leftMap.length + rightMap.length;
    KeyElement[] elements = new KeyElement[total];
    RowVariant[] variants = new RowVariant[total];
    columns = new Column[total];
    addColumns(right, rightMap, elements, variants, addColumns(left, leftMap, elements, variants, 0));
    init(elements, variants);
  }
}
