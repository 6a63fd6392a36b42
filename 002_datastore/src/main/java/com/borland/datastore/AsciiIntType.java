/*
 * Encodes int column values with Packer's ASCII int packing behind a header byte whose low five
 * bits carry the length. Reads position rowAccess on the RowBuffer and unpack from its data and
 * offset. Writes and copies pick plain or negated encoding from the headerLength bits.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 * Codec for int columns.
 */

class AsciiIntType extends KeyElement{

  long readLong(int start){
    // Only the low five bits of the first byte are the length, so a first byte of 0x23 seeks 3
    // bytes.
    int packedLength = rowAccess.readByte(start) & 31;
    rowAccess.seekRelative(start, packedLength);
    return Packer.unpackAsciiInt(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset);
  }

  int readValue(int start, Variant v){
    if(readHeader(start, v)){
      rowAccess.seekRelative(start, valueLength + 1);
      v.setInt(Packer.unpackAsciiInt(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset));
    }
    // The header byte plus valueLength is returned whether or not readHeader reported a value, so
    // the caller always advances past the entry.
    return valueLength + 1;
  }

  int copyValue(KeyElement dest, byte[] data, int start, boolean translate, byte[] datax, int posx) throws DataSetException {
    int packedLength, type = data[start];
    // A source byte with the high bit set is copied alone as a one-byte entry; any other byte is
    // unpacked and repacked.
    if( (type & 0x80) == 0x80 ){
      datax[posx] = (byte)type;
      packedLength =  1;
    }else{
      int value = Packer.unpackAsciiInt(data, start);
      packedLength = Packer.packAsciiInt(datax, posx, value, false);
    }
    return (headerLength & 2) == 0 ? packedLength : encodeNegated(datax, posx, packedLength);
  }

  int writeValue(byte[] data, int start, Variant v) throws DataSetException{
    if(v.isNull())
      return writeNull(data, start, v);

    int packedLength;
    // With headerLength bit 1 set, the value is packed with the flag false and negated only if bit
    // 2 is also set; otherwise it is packed with the flag true.
    if((headerLength & 1) != 0){
      packedLength = Packer.packAsciiInt(data, start, v.getInt(), false);
      if((headerLength & 2) == 0)
        return packedLength;
      return encodeNegated(data, start, packedLength);
    }
    return Packer.packAsciiInt(data, start, v.getInt(), true);
  }

  int getValueLength(byte[] data, int start){
    int packedLength =  (data[start] & 31) + 1;
    return packedLength;
  }

  int computeLength() throws DataSetException{
    return 5;
  }
}
