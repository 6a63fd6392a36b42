/*
 * Singly linked list of nodes keyed by the pair key and count; lookup and removal match both
 * fields, and toString lists each pair from this node on, for example "3 1   5 2   ".
 */
package com.borland.datastore;

class TxNode {

  TxNode next;

  long startTime, seqNo;
  int count, key;

  public final String toString() {
    String res = "";
    TxNode next = this;
    while (next != null) {
      res += "" + next.key + " " + next.count + "   ";
      next = next.next;
    }
    return res;
  }

  /**
   * Unlinks only the first node matching both fields and answers the head, which is the successor
   * when this node matches, so callers must keep the result; without a match nothing changes.
   */
  final TxNode removeNode(int key, int count) {
    TxNode prev, remove;
    prev = remove = this;
    while (remove != null) {
      if (remove.key == key && remove.count == count) {
        break;
      }
      prev = remove;
      remove = remove.next;
    }
    // the head matched: the list now starts at its successor
    if (remove == prev) {
      return remove.next;
    }
    else if (remove != null) {
      prev.next = remove.next;
    }
    return this;
  }

  final TxNode findNode(int key, int count) {
    TxNode remove = this;
    while (remove != null) {
      if (remove.key == key && remove.count == count) {
        return remove;
      }
      remove = remove.next;
    }
    return null;
  }

}
