package com.borland.datastore;

/**
 * A log block held in memory by a TransactionBlockStore: its block number (hits, -1 for none),
 * the bytes and how many of them are used, the page buffer it belongs to and the store that
 * holds it, chained through next.
 */
class BlockCacheEntry {
  TransactionBlockStore header;
  PageBuffer owner;
  BlockCacheEntry next;
  byte[] data;
  int hits = -1;
  int size;
  int id;
}
