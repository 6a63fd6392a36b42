package com.borland.datastore.jdbc;

import com.borland.dx.dataset.Variant;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set of a remote statement or metadata call. Rows come from the server in batches (fetch
 * command 9) into a row Stream of their own, so other requests can use the connection's stream
 * between fetches; values are decoded from that buffer as the getters ask for them.
 */
public class RResult extends BResult {
  private Stream stream;
  private Stream rows;
  private int id;
  private int[] types;
  /** Rows of the current batch not yet moved to. */
  private int pending;
  private boolean lastBatch;
  private boolean fetched;
  private boolean onRow;
  private RResultMetaData metaData;

  /** statement is null for the results of DatabaseMetaData calls. */
  RResult(RStatement statement, Stream stream, int id) throws SQLException {
    super(statement, null);
    this.stream = stream;
    this.id = id;
    synchronized (stream) {
      // reply 'D': maximum row size, column count, one type code per column
      stream.writeByte((byte) 8);
      stream.writeInt(id);
      stream.checkError();
      stream.readRawByte();
      int rowSize = stream.readInt();
      types = new int[stream.readInt()];
      for (int i = 0; i < types.length; i++) {
        types[i] = stream.readRawByte();
      }
      rows = new Stream(stream, rowSize, types, new BlobStream(stream, id));
    }
  }

  /**
   * Fetch reply 'E': a 2-byte row count, then the rows. A count below 1 marks the last batch;
   * the first request asks the server to start from the first row.
   */
  private void fetch() throws SQLException {
    synchronized (stream) {
      rows.writeByte((byte) 9);
      rows.writeInt(id);
      rows.writeRawByte(fetched ? 0 : 1);
      fetched = true;
      rows.checkError();
      rows.readRawByte();
      int count = rows.readRawShort();
      lastBatch = count <= 0;
      pending = Math.abs(count);
      rows.markOrRewind(true);
    }
  }

  boolean move(boolean first) throws SQLException {
    if (onRow) {
      onRow = false;
      if (pending > 0) {
        rows.finishRow();
      }
    }
    if (pending == 0) {
      if (lastBatch) {
        return false;
      }
      fetch();
      if (pending == 0) {
        return false;
      }
    }
    pending--;
    onRow = true;
    return true;
  }

  Variant read(int column, int type) throws SQLException {
    return rows.readColumn(column, type, new Variant(), calendar);
  }

  int columnType(int column) throws SQLException {
    if (column < 1 || column > types.length) {
      SqlState.throwColumnIndexOutOfRange();
    }
    return types[column - 1];
  }

  public int findColumn(String columnLabel) throws SQLException {
    checkOpen();
    synchronized (stream) {
      stream.writeByte((byte) 11);
      stream.writeInt(id);
      stream.writeString(columnLabel);
      stream.checkError();
      stream.readRawByte();
      return stream.readInt() + 1;
    }
  }

  public ResultSetMetaData getMetaData() throws SQLException {
    checkOpen();
    if (metaData == null) {
      metaData = new RResultMetaData(stream, id);
    }
    return metaData;
  }

  /** Closes the server's cursor; for a metadata result the server releases its state too. */
  public void close() throws SQLException {
    if (!closed) {
      release();
      if (!stream.isClosed()) {
        synchronized (stream) {
          stream.writeByte((byte) 10);
          stream.writeInt(id);
          stream.checkError();
        }
      }
    }
  }

  /** Marks the result closed without a request: the statement releases the server's state. */
  void release() {
    closed = true;
    rows.close();
  }
}
