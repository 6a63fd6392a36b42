/*
 * Blob stream that loads blocks through an IndexInfo chain: fetchBlock asks the current IndexInfo
 * for the block and, when block 0 is not found there, moves to the parent, which also becomes
 * dataSource, and asks again.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

class ChunkedBlobStream extends BlobStream {
  long offset;
  int chunkLength;
  private IndexInfo chain;

  final boolean fetchBlock(int blockId) throws DataSetException {
    if (chain.writeBlobRecord(this, blockId)) {
      return true;
    }
    else if (blockId == 0) {
      if (chain.parent != null) {
        chain = chain.parent;
        dataSource = chain;
        return chain.writeBlobRecord(this, blockId);
      }
    }
    return false;
  }

  void init(IndexInfo list, long point, int length, int blockSize) throws DataSetException {
    super.initialize(list, blockSize);
    offset = point;
    chunkLength = length;
    chain = list;
  }
}
