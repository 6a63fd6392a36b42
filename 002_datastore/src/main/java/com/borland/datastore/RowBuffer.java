/*
 * Abstract source of row bytes in data, read from a current offset; subclasses supply length, end,
 * terminator search, byte reads and seeking, while getOverhead returns 0 and reset and close do
 * nothing.
 */
package com.borland.datastore;

abstract class RowBuffer {
  byte[] data;
  boolean eof;
  int start;
  int offset;
  abstract int getLength(); //count from current offset
  abstract int findEnd(int skipLen, boolean push);
  abstract int readByte(int offset);
  abstract void seekRelative(int offset, int length);
  abstract int getEnd();
  int getOverhead(){return 0;}
  void reset() {}
  void close() {}
}
