/*
 * Reads binary column values either as an in-row byte array or, for certain flag values, as a
 * ChunkedBlobStream from the cursor's reader. Writes go through writeBlob.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

/**
 *  Codec for binary columns, read either inline as a byte array or as a stream.
 */
class BinaryStreamType extends BlobCodec {

  int writeValue(byte[] data, int dataStart, Variant v) throws DataSetException {
    return writeBlob(data, dataStart, v);
  }

  int readValue(int headerPayload, Variant v) throws DataSetException {
    int dataStart = headerPayload;
    headerPayload = readColumn(headerPayload, v);
    // With flag bit 0x80 set, only one byte is consumed and the Variant is left untouched.
    if((flags & 0x80) != 0)
      return 1;
    // Flags 12 take the blob id from the row; other streamed values identify the blob by row key
    // and typeCode.
    if((flags & 0x78) == 8){
      ChunkedBlobStream iStream;
      iStream = ((Cursor)cursor).reader.newBlobRecord();
      if(flags == 12)
        iStream.init(((Cursor)cursor).reader, Packer.readBlobId(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset),
          -1, valueLength);
      else
        iStream.init(((Cursor)cursor).reader, cursor.readRowKey(0), ((KeyElement)this).typeCode, valueLength);
      v.setInputStream(iStream);

    }else{
      rowAccess.seekRelative(headerPayload, valueLength);
      byte data[] = new byte[valueLength];
      System.arraycopy(((RowBuffer)rowAccess).data, ((RowBuffer)rowAccess).offset, data, 0, valueLength);
      v.setByteArray(data, valueLength);
      headerPayload += valueLength;
    }
    // Bytes consumed from dataStart, counting the copied payload in the inline case.
    return headerPayload - dataStart; //bytes in row
  }

  BinaryStreamType(int typeCode){
    super(typeCode);
  }
}
