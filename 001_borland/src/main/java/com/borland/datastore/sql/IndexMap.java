package com.borland.datastore.sql;

/**
 * A growing list of column positions, filled while join conditions are matched.
 */
class IndexMap {
  private int[] items = new int[4];
  private int count;

  final void add(int index) {
    if (count == items.length) {
      int[] list = new int[count * 2];
      System.arraycopy(items, 0, list, 0, count);
      items = list;
    }
    items[count++] = index;
  }

  final int size() {
    return count;
  }

  /**
   * target must hold at least size() entries.
   */
  final void copyTo(int[] target) {
    System.arraycopy(items, 0, target, 0, count);
  }

  IndexMap() {
  }
}
