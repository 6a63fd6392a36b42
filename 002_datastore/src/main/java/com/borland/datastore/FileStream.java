/*
 * A blob stream bound to a BlobStreamWriter channel and a connection. The constructor links the
 * stream into the channel and starts the base stream at the channel's current blob length. Each
 * write first asks the connection's session to confirm it is writable, and a DataSetException from
 * the session or the channel is rethrown as an IOException carrying the same message. close
 * releases the stream from the channel and then clears the channel, so a second close does
 * nothing.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;

import java.io.IOException;

public class FileStream extends BlobStream {
  int blobId;
  DataStoreConnection connection;
  FileStream owner;
  /**
   * Where the stream stood when a transaction step began; the stream is moved back there.
   */
  int savedPosition;
  BlobStreamWriter channel;
  private StoreFile lock;

  /**
   * The length is read from the channel each time, so it follows the channel's current blob
   * length.
   */
  int getLength() {
    return this.channel.blobLength;
  }

  public void close() throws IOException {
    try {
      if (this.channel != null) {
        this.channel.releaseStream(this);
        this.channel = null;
      }

    } catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  public void write(byte[] bytes, int offset, int length) throws IOException {
    try {
      this.connection.session.checkWritable();
      this.channel.writeBytes(this, bytes, offset, length);
    } catch (DataSetException e) {
      throw new IOException(e.getMessage());
    }
  }

  /**
   * Returns whether the channel managed to move this stream to the given position.
   */
  final boolean fetchBlock(int position) throws DataSetException {
    if (this.channel.positionStream(this, position)) {
      return true;
    } else {
      return false;
    }
  }

  final void attachChannel(BlobStreamWriter channel) throws DataSetException {
    super.initialize(channel, channel.blobLength);
    this.channel = channel;
  }

  FileStream(DataStoreConnection connection, BlobStreamWriter channel) throws DataSetException {
    channel.linkStream(this);
    this.connection = connection;
    this.attachChannel(channel);
    this.lock = ((DataViewBase)channel).session;
  }
}
