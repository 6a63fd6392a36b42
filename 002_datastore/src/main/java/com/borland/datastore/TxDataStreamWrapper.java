package com.borland.datastore;

/**
 * A blob read inside a transaction: the chunks come from the blob store as seen by that
 * transaction.
 */
class TxDataStreamWrapper extends ChunkedBlobStream {
  IndexListener transaction;

  TxDataStreamWrapper(IndexListener transaction) {
    this.transaction = transaction;
  }
}
