package com.borland.datastore.jdbc;

import java.sql.SQLException;

/**
 * Column descriptions of a remote result, read from the server's reply 'G' to command 12: the
 * column count, then per column a 2-byte record length, name, type, precision, scale, flags and
 * the Java class name (OBJECT columns) or null.
 */
public class RResultMetaData extends BResultMetaData {
  RResultMetaData(Stream stream, int id) throws SQLException {
    synchronized (stream) {
      stream.writeByte((byte) 12);
      stream.writeInt(id);
      stream.checkError();
      stream.readRawByte();
      setColumnCount(stream.readInt());
      for (int i = 0; i < names.length; i++) {
        int next = stream.readOffset();
        names[i] = stream.readString();
        types[i] = stream.readInt();
        precisions[i] = stream.readInt();
        scales[i] = stream.readInt();
        flags[i] = stream.readInt();
        classNames[i] = stream.readString();
        stream.setPosition(next);
      }
    }
  }
}
