/*
 * Encodes and decodes a variable-length binary column inside row data. Short values are stored
 * inline, either with a one-byte header (0x20 | length, for up to 31 bytes) or with a three-byte
 * header (0x10 then a big-endian 16-bit length). Longer values go to the cursor's readFieldBytes,
 * or, when the cursor is dirty, are buffered whole in buffer2, and only a size packed by
 * Packer.packBlobSize goes into the row. readColumn parses these headers back into valueLength,
 * and readBlob rebinds one reused ChunkedBlobStream to reach out-of-line bytes. copyValue
 * re-encodes another element's entry, pulling out-of-line data back inline and clipping it to
 * fixedLength.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.io.InputStream;

class BlobCodec extends KeyElement {
  /**
   * Created lazily with room for fixedLength + 1 bytes, so the count from setInputStream can
   * exceed fixedLength; writeBlob tests that to pick the out-of-line path.
   */
  private ReadAheadInputStream readAhead;
  /**
   * Holding area for a whole blob when the cursor is dirty; writeBlob reallocates it when it is
   * missing, too small, or dataStart is nonzero.
   */
  byte[] buffer2;
  /**
   * A single stream reused by every readBlob call; each call re-initialises it, so a stream
   * returned earlier is only valid until the next readBlob.
   */
  ChunkedBlobStream blobChain;

  boolean isFixed() {
    return true;
  }

  final String readString(byte[] data, int offset) throws DataSetException {
    return readBlob(data, offset, false).decodeString(
        ( (Cursor)cursor).decoder);
  }

  /**
   * Picks where the blob's location comes from. A leading byte of 0xc means a pointer unpacked at
   * target[offset], with -1 as the chunk length. Otherwise the key is an ASCII-packed long at the
   * start of target when ascii is set, or the cursor's row key 0 otherwise, with typeCode as the
   * chunk length. valueLength, set by readColumn or writeDefault, is passed as the last argument.
   */
  final BlobStream readBlob(byte[] target, int offset, boolean ascii) throws
      DataSetException {
    if (blobChain == null) {
      blobChain = ( (Cursor)cursor).reader.newBlobRecord();
    }
    if (target[offset] == 0xc) {
      blobChain.init( ( (Cursor)cursor).reader, Packer.unpackBlobPointer(target, offset),
                     -1, valueLength);
    }
    else {
      if (ascii) {
        blobChain.init(( (Cursor)cursor).reader, Packer.unpackAsciiLong(
            target, 0), typeCode, valueLength);
      }
      else {
        blobChain.init(( (Cursor)cursor).reader,
                      cursor.readRowKey(0),
                      typeCode, valueLength);
      }
    }
    return blobChain;

  }

  /**
   * Writes nothing: it only reads the blob length at target[offset] into valueLength, which
   * copyValue needs before it sizes the header and calls readBlob.
   */
  final void writeDefault(byte[] target, int offset) {
    valueLength = Packer.getBlobLength(target, offset);
  }

  /**
   * Returns the offset just past the header, not past the data. The 0x80 test comes first, so a
   * null header wins over the length bits. Flags 0x23 give valueLength 3 and offset + 1; 0x10
   * followed by 0x01 0x2C gives 256 + 44 = 300 and offset + 3. Any other header is read through
   * the row buffer, with both the length and the header size taken from Packer.
   */
  int readColumn(int offset, Variant value) {
    flags = rowAccess.readByte(offset);
    if ( (flags & 0x80) != 0) {
      Packer.unpackNull(value, flags);
      return offset + 1;
    }
    else if ( (flags & 0x20) == 0x20) {
      valueLength = ( (int)flags & 0x1F);
      return offset + 1;
    }
    else if ( (flags & 0x10) == 0x10) {
      valueLength = (int)rowAccess.readByte(offset + 1) << 8;
      valueLength |= ( (int)rowAccess.readByte(offset + 2) & 0xff);
      return offset + 3;
    }
    else {
      rowAccess.seekRelative(offset, 14);
      valueLength = Packer.getBlobLength( ( (RowBuffer)rowAccess).data,
                                         ( (RowBuffer)rowAccess).offset);
      return offset +
          Packer.getBlobHeaderLength( ( (RowBuffer)rowAccess).data,
                                     ( (RowBuffer)rowAccess).offset);
    }
  }

  int readValue(int offset, Variant value) throws DataSetException {
    return 0;
  }

  /**
   * Writes the header and data at target[offset] and returns the bytes used. A value of store type
   * 18 is copied inline, clipped to fixedLength, when it fits or when the cursor has no reader;
   * otherwise the value is read from its input stream. With fixedLength 100 and a 40-byte array,
   * the header is 0x10 0x00 0x28 and the result is 43.
   */
  final int writeBlob(byte[] target, int offset, Variant value) throws
      DataSetException {
    if (value.isNull()) {
      return writeNull(target, offset, value);
    }
    int i;
    boolean writeToStream = true;
    if (value.getStoreType() == 18) {
      int len = value.getArrayLength();
      if (len <= fixedLength || ( (Cursor)cursor).reader == null) {
        writeToStream = false;
        if (len > fixedLength) {
          len = fixedLength;
        } //don't overwrite adjacent data
        if (len > 0x1f) {
          System.arraycopy(value.getByteArray(), 0, target, offset + 3, len);
          target[offset] = (byte)0x10;
          target[offset + 1] = (byte)(len >> 8);
          target[offset + 2] = (byte)len;
          return len + 3;
        }
        else {
          System.arraycopy(value.getByteArray(), 0, target, offset + 1, len);
          target[offset] = (byte) (0x20 | len);
          return len + 1;
        }
      }
    }
    if (writeToStream) {
      InputStream src = value.getInputStream();
      try {
        try {
          // Rewinds a stream that may already have been read, so writing starts from its
          // beginning; a stream whose reset throws is read from its current position.
          src.reset();
        }
        catch (IOException e) { //ignore mark/reset if InputStream doesn't support it.
        }
        if (readAhead == null) {
          readAhead = new ReadAheadInputStream(fixedLength + 1);
        }
        i = readAhead.setInputStream(src);
        // A count of -1 is handled as an empty value, giving a one-byte header 0x20.
        if (i == -1) {
          i = 0;
        }
        // With no reader, the count is clipped to fixedLength, so the out-of-line branch below is
        // never taken and the value is stored inline.
        if ( ( ( (Cursor)cursor).reader == null) && i > fixedLength) {
          i = fixedLength; //Truncate large blobs
        }
        if (i > fixedLength) {
          // A dirty cursor gets the whole blob copied into buffer, framed by dataStart 0 and
          // dataEnd. Its size is the read-ahead count plus src.available(), and only that size is
          // packed into target, with 5 returned as the bytes used.
          if ( ( (Cursor)cursor).dirty) { //buffer the whole blob
            int io = i + src.available();
            if (buffer2 == null || dataStart != 0 || buffer2.length < io) {
              buffer2 = new byte[io];
            }
            buffer = buffer2;
            dataStart = 0;
            dataEnd = io;
            readAhead.reset();
            readAhead.read(buffer, 0, io);
            Packer.packBlobSize(target, offset, io);
            return 5;
          }
          else {
            readAhead.reset();
            // Hands the rewound read-ahead stream to cursor.readFieldBytes and passes back its
            // count as the bytes written.
            return cursor.readFieldBytes(target, offset, typeCode, readAhead);
          }
        }
        else if (i > 0x1f) {
          readAhead.read(target, offset + 3, i);
          target[offset] = (byte)0x10;
          target[offset + 1] = (byte)(i >> 8);
          target[offset + 2] = (byte)i;
          return i + 3;
        }
        else { // i <= 0x1F
          readAhead.read(target, offset + 1, i);
          target[offset] = (byte) (0x20 | i);
          return i + 1;
        }
      }
      catch (IOException e) {
        DataSetException.IOException(e);
      }
    }
    return 0;
  }

  /**
   * Re-encodes the entry at sData[sOffset] into dData and returns its length, negated through
   * encodeNegated when headerLength bit 2 is set. Inline data is clipped so that header plus data
   * fit fixedLength. With fixedLength 20, a 0x10 entry of length 30 is cut to 17 and, being 31 or
   * less, is rewritten with the one-byte header 0x31, for 18 bytes in all.
   */
  int copyValue(KeyElement src, byte[] sData, int sOffset, boolean push,
                byte[] dData, int dOffset) throws DataSetException {
    int start = dOffset;
    int len = 0;
    int dataOffset = 0;
    byte header = sData[sOffset];
    if ( (header & 0x20) == 0x20) {
      len = ( (int)header & 0x1F);
      if (fixedLength > 0) {
        if (len + 1 > fixedLength) {
          len = fixedLength - 1;
          // (header & ~0x1F) keeps the flag bits and adds the clipped length in place of the old
          // one.
          dData[dOffset] = (byte)( (header & ~0x1F) + len);
        }
        else {
          dData[dOffset] = header;
        }
      }
      else {
        dData[dOffset] = header;
      }
      dOffset++;
      System.arraycopy(sData, sOffset + 1, dData, dOffset, len);
      if ( (headerLength & 2) != 0) {
        return encodeNegated(dData, start, len + 1);
      }
      else {
        return len + 1;
      }
    }
    else if ( (header & 0x10) == 0x10) {
      len = ( (int)sData[sOffset + 1] & 0xff) << 8;
      len |= ( (int)sData[sOffset + 2] & 0xff);
      if (fixedLength > 0) {
        if (len + 3 > fixedLength) {
          len = fixedLength - 3;
        }
      }
      if (len <= 0x1F) {
        dData[dOffset] = (byte) (0x20 | len);
        dOffset++;
        System.arraycopy(sData, sOffset + 3, dData, dOffset, len);
        if ( (headerLength & 2) != 0) {
          return encodeNegated(dData, start, len + 1);
        }
        else {
          return len + 1;
        }
      }
      else {
        dData[dOffset] = header;
        dOffset++;
        dData[dOffset] = (byte)(len >> 8);
        dOffset++;
        dData[dOffset] = (byte)len;
        dOffset++;
        System.arraycopy(sData, sOffset + 3, dData, dOffset, len);
        if ( (headerLength & 2) != 0) {
          return encodeNegated(dData, start, len + 3);
        }
        else {
          return len + 3;
        }
      }
    }
    else if ( (header & 0x80) == 0x80) { // null?
      dData[dOffset] = header;
      if ( (headerLength & 2) != 0) {
        return encodeNegated(dData, start, 1);
      }
      else {
        return 1;
      }
    }
    else {
      // Any other header is out of line: its length comes via src.writeDefault, and its bytes are
      // read through src's blob stream and stored inline, clipped by the header size needed.
      src.writeDefault(sData, sOffset);
      len = src.valueLength;
      if (len <= 0x1F) {
        if (len + 1 > fixedLength) {
          len = fixedLength - 1;
        }
        dData[dOffset] = (byte) (0x20 | len);
        dataOffset = 1;
      }
      else {
        if (len + 3 > fixedLength) {
          len = fixedLength - 3;
        }
        dData[dOffset] = (byte)0x10;
        dOffset++;
        dData[dOffset] = (byte)(len >> 8);
        dOffset++;
        dData[dOffset] = (byte)len;
        dataOffset = 3;
      }
      dOffset++;
      // push is passed as readBlob's ascii flag, so it decides how the blob's key is read from
      // sData.
      BlobStream blob = src.readBlob(sData, sOffset, push);
      try {
        blob.read(dData, dOffset, len);
      }
      catch (IOException e) {
        DataSetException.IOException(e);
      }
      if ( (headerLength & 2) != 0) {
        return encodeNegated(dData, start, len + dataOffset);
      }
      else {
        return len + dataOffset;
      }
    }
  }

  int writeValue(byte[] data, int offset, Variant value) throws
      DataSetException {
    return 0;
  }

  final void setSize(int size) {
    fixedLength = size;
  }

  final int getEncodedLength() throws DataSetException {
    return fixedLength;
  }

  /**
   * Inline room for fixedLength data bytes plus their header: fixedLength 31 gives 32, and 32
   * gives 35.
   */
  int computeLength() throws DataSetException {
    if (fixedLength <= 0x1F) {
      return fixedLength + 1;
    }
    else {
      return fixedLength + 3;
    }
  }

  /**
   * True when bits 0x78 of the header equal 0x08; encodeValue applies the same test to decide
   * whether to skip setRange.
   */
  boolean isNullAt(byte[] target, int offset) {
    return ( (target[offset] & 0x78) == 0x08);
  }

  /**
   * Records target and offset as buffer and dataStart, writes via writeValue, then calls setRange
   * over the written bytes unless the header byte passes the isNullAt test.
   */
  final int encodeValue(byte[] target, int offset, Variant value) throws
      DataSetException {
    buffer = target;
    dataStart = offset;
    int len = writeValue(target, offset, value);
    headerType = target[offset];
    if ( (headerType & 0x78) != (byte) 0x08) {
      setRange(target, offset, len);
    }
    return len;
  }

  /**
   * size becomes fixedLength, the inline capacity that writeBlob, copyValue and computeLength work
   * from.
   */
  BlobCodec(int size) {
    fixedLength = size;
  }
}
