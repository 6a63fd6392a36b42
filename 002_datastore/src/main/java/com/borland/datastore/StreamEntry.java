/*
 * Records one stream's name and type, set by each constructor, plus its size, option bits,
 * payload, state flags, list links and connection; the copy constructor copies only name and type.
 */
package com.borland.datastore;

class StreamEntry {

  String name;
  int size;
  int options;
  int type;
  Object payload;
  boolean dirty, open, locked, deleted;
  StreamEntry prev, next;
  DataStoreConnection connection;
  boolean temporary;

  StreamEntry(StreamEntry src /* just need type and name */ ) {
     name = src.name;
     type = src.type;
  }

  StreamEntry(StreamDeleter deleter) {
    name = "sys.DIR";
    type = 4;
  }

  StreamEntry(String name, int type) {
    this.name = name;
    this.type = type;
  }

}
