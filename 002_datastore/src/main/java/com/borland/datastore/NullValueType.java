/*
 * Reads yield nothing and consume zero bytes, while writes still pack the value as a
 * variable-length long.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

/**
 * Codec whose reads yield no value.
 */

class NullValueType extends KeyElement {

  int readValue(int start, Variant v){
    return 0;
  }

  long readLong(int start){
    return 0L;
  }

  int writeValue(byte[] data, int start, Variant v){
    return Packer.packVarLong(data, start, v.getLong());
  }

  int getValueLength(byte[] data, int start){
    // Low five bits of the first byte plus two.
    return (data[start] & 31) + 2;
  }

  int computeLength(){
    return 10;
  }
}
