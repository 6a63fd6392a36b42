package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

/**
 * The file stream StoreFile hands out on a writable transactional store: each write first joins
 * the connection's transaction and takes the stream's lock.
 */
class TxFileStream extends FileStream {
  public void write(byte[] bytes, int offset, int length) throws IOException {
    try {
      connection.lockStream(channel.tableName, null, 8, 4103, 0);
    }
    catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
    super.write(bytes, offset, length);
  }

  TxFileStream(DataStoreConnection connection, BlobStreamWriter channel) throws DataSetException {
    super(connection, channel);
  }
}
