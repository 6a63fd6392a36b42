/*
 * Growable array of ColumnNode references with a live count, supporting append, removal,
 * compaction of null gaps and renumbering of the nodes' positions.
 */
package com.borland.datastore.sql;

class ExprList {
  int count;
  ColumnNode[] items;

  /**
   * An empty request on an empty list still grows by 5; otherwise the new length is exactly count
   * plus increment.
   */
  private final void ensureCapacity(int increment) {
    if (increment + count == 0) {
      increment = 5;
    }
    if (increment + count > items.length) {
      ColumnNode[] list = new ColumnNode[increment + count];
      System.arraycopy(items, 0, list, 0, count);
      items = list;
    }
  }

  /**
   * Keeps non-null entries in order and clears the tail: [a, null, b] with count 3 becomes [a, b]
   * with count 2.
   */
  final void compact() {
    int j = -1;
    int i = 0;
    for (; i < count; i++) {
      if (items[i] != null) {
        items[++j] = items[i];
      }
    }
    ++j;
    for (i = j; i < count; i++) {
      items[i] = null;
    }
    count = j;
  }

  /**
   * Each node's index becomes its current position, so items must have no null entries below
   * count.
   */
  final void renumber(int slot) {
    int i = 0;
    for (; i < count; i++) {
      items[i].setPosition(slot, i);
    }
  }

  final int[] getIndices() {
    int[] value_list = new int[count];
    int i = 0;
    for (; i < count; i++) {
      value_list[i] = items[i].index;
    }
    return value_list;
  }

  final void removeAt(int slot) {
    --count;
    if (slot < count) {
      System.arraycopy(items, slot + 1, items, slot, count - slot);
    }
    items[count] = null;
  }

  final void addAll(ExprList x) {
    ensureCapacity(x.count);
    System.arraycopy(x.items, 0, items, count, x.count);
    count += x.count;
  }

  final void add(ColumnNode cn) {
    if (items.length == count) {
      // Doubles the capacity, or grows to 5 when count is zero.
      ensureCapacity(count);
    }
    items[count++] = cn;
  }

  ExprList(int count) {
    items = new ColumnNode[count];
    this.count = 0;
  }
}
