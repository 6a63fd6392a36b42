/*
 * Growable array of AST nodes with insert, remove and compact operations, backed by a static free
 * list of reusable instances. create takes a pooled instance when one exists, and release clears
 * an instance and returns it to the list. An instance must not be used after release, since a
 * later create may hand it to another caller. The pool head is shared by all threads and guarded
 * by poolLock.
 */
package com.borland.datastore.sql;

class ExprSet {
  // pool
  private static final Object poolLock = new Object();
  private static ExprSet pool = null;
  private ExprSet nextFree;
  static final int DEFAULT_CAPACITY = 5;
  int size;
  AST[] items;

  /**
   * Clears every array slot, not just the first size, so no AST stays reachable from a pooled
   * instance.
   */
  final void release() {
    int i = 0;
    for (; i < items.length; i++) {
      items[i] = null;
    }
    size = 0;
    synchronized (poolLock) {
      nextFree = pool;
      pool = this;
    }
  }

  /**
   * When the array is exactly full, the backing array itself is returned and the instance stays in
   * use. Otherwise a trimmed copy is returned and this instance goes back to the pool.
   */
  final AST[] toArray() {
    if (items.length == 0) {
      return null;
    }
    if (items.length == size) {
      return items;
    }

    AST[] target = new AST[size];
    System.arraycopy(items, 0, target, 0, size);
    release();
    return target;
  }

  final void compact() {
    // j counts the nulls seen so far, and each kept entry shifts left by that many.
    int j = 0;
    int i = 0;
    for (; i < size; i++) {
      if (items[i] == null) {
        j++;
      }
      else {
        items[i - j] = items[i];
      }
    }
    for (i = size - j; i < size; i++) {
      items[i] = null;
    }
    size -= j;
  }

  final void remove(AST val) {
    if (val == null) {
      return;
    }
    int i = 0;
    for (; i < size; i++) {
      if (items[i] == val) {
        --size;
        if (i < size) {
          System.arraycopy(items, i + 1, items, i, size - i);
        }
        items[size] = null;
      }
    }
  }

  /**
   * Opens a gap of amount slots at start by shifting the tail right, leaving the gap's contents to
   * the caller. For size 3 and resize(1, 1), items 1 and 2 move to 2 and 3 and size becomes 4.
   * When the array is too small, a new one of size * 2 + amount is made.
   */
  final void resize(int start, int amount) {
    AST[] source;
    if (size + amount <= items.length) {
      source = items;
    }
    else {
      source = new AST[size * 2 + amount];
      if (start > 0) {
        System.arraycopy(items, 0, source, 0, start);
      }
    }
    int i = size - start;
    if (amount != 0 && i > 0) {
      System.arraycopy(items, start, source, start + amount, i);
    }
    size += amount;
    if (items != source) {
      items = source;
    }
  }

  final void insertAt(int i, AST val) {
    resize(i, 1);
    items[i] = val;
  }

  final void addAll(ExprSet buf) {
    int start = size;
    resize(size, buf.size);
    int i = 0;
    for (; i < buf.size; i++) {
      items[start + i] = buf.items[i];
    }
  }

  static ExprSet create() {
    // The unlocked read avoids locking when the pool looks empty, and the value is read again
    // under the lock before use.
    ExprSet buffer = ExprSet.pool;
    if (buffer != null) {
      synchronized (poolLock) {
        buffer = ExprSet.pool;
        if (buffer != null) {
          ExprSet.pool = pool.nextFree;
          buffer.nextFree = null;
        }
      }
    }
    if (buffer == null) {
      buffer = new ExprSet();
    }
    return buffer;
  }

  final void add(AST val) {
    if (size == items.length) {
      AST[] nary = new AST[size * 2];
      System.arraycopy(items, 0, nary, 0, size);
      items = nary;
    }
    items[size++] = val;
  }

  ExprSet(AST[] values) {
    if (values.length == 0) {
      items = new AST[1];
    }
    else {
      items = values;
    }
    size = values.length;
  }

  ExprSet(AST first, AST second, AST third) {
    items = new AST[3];
    items[0] = first;
    items[1] = second;
    items[2] = third;
    size = 3;
  }

  ExprSet(AST first, AST second) {
    items = new AST[2];
    items[0] = first;
    items[1] = second;
    size = 2;
  }

  ExprSet(AST first) {
    items = new AST[1];
    items[0] = first;
    size = 1;
  }

  ExprSet() {
    items = new AST[DEFAULT_CAPACITY];
    size = 0;
  }
}
