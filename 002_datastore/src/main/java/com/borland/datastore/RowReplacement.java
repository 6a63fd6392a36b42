package com.borland.datastore;

/**
 * A row rewritten in place: the new bytes of the record, or, when dropped, the removal of the
 * stream the row stands for. RecordBlock.store marks it applied once the bytes went in.
 */
class RowReplacement {
  RowCursor target;
  byte[] bytes;
  int length;
  boolean dropped;
  boolean applied;
}
