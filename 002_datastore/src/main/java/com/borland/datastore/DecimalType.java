/*
 * BigDecimal column codec whose length, scale and precision are fixed by the constructor. Writes
 * first truncate to the column scale. Any packing that reports a negative length raises a
 * precision error.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.math.BigDecimal;

/**
 * BigDecimal column codec.
 */

class DecimalType extends KeyElement {

  int length;
  int scale;
  int precision;

   private final void throwOverflow() throws DataSetException{
    DataStoreException.throwBigDecimalPrecision(length);
  }

   int copyValue(KeyElement dest, byte[] data, int start, boolean translate, byte[] datax, int posx) throws DataSetException {
    int packedLength, type = data[start];
    if( (type & 0x80) == 0x80 ){
      datax[posx] = (byte)type;
      packedLength =  1;
    }else{
      BigDecimal value = Packer.unpackBigDecimal(data, start);
      packedLength = Packer.packBigDecimal(datax, posx, value, precision, length, scale, false);
      // A negative packed length means the value does not fit the column.
      if(packedLength < 0)
        throwOverflow();
    }
    return (headerLength & 2) == 0 ? packedLength : encodeNegated(datax, posx, packedLength);
  }

  int readValue(int start, Variant v) throws DataSetException {
    if(readHeader(start, v)){
      rowAccess.seekRelative(start, valueLength + 1);
      v.setBigDecimal(Packer.unpackBigDecimal(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset));
    }
    return valueLength + 1;
  }

  int writeValue(byte[] data, int start, Variant v) throws DataSetException{
    if(v.isNull())
      return writeNull(data, start, v);

    int packedLength;
    // ROUND_DOWN truncates toward zero, so with scale 2 both 1.239 and -1.239 lose their last
    // digit.
    BigDecimal dec = v.getBigDecimal().setScale(scale, BigDecimal.ROUND_DOWN);
    if((headerLength & 1) != 0){
      packedLength = Packer.packBigDecimal(data, start, dec, precision, length, scale, false);
      if(packedLength < 0)
        throwOverflow();
      if((headerLength & 2) == 0)
        return packedLength;
      return encodeNegated(data, start, packedLength);
    }
    packedLength = Packer.packBigDecimal(data, start, dec, precision, length, scale, true);
    if(packedLength < 0)
      throwOverflow();
    return packedLength;
  }

  DecimalType(int length, int scale, int precision){
    if(length < 0 || length > 72)
      length = 72;
    // With length 72 the limit is 7200/241 + 3, which is 29 + 3 = 32.
    int limit = (length * 100) / 241 + 1 + 2;

    // A precision of 12 gives length (12 - 2) * 24 / 10 = 24. A precision below 3, or at or above
    // the limit, is replaced by the limit.
    if(precision >= 3 && precision < limit)
      length = ((int)(precision - 2) * 24) / 10;
    else
      precision = limit;

    // default and maximum scale
    if(scale < 0)
      scale = 2;
    else if(scale > 127)
      scale = 127;
    this.length = length;
    this.scale = scale;
    this.precision = precision;
  }

  int computeLength() throws DataSetException{
    // Reports precision rather than the byte length held in length.
    return precision;
  }
}
