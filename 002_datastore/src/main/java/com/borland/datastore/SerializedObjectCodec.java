/*
 * Stores serialized Java objects in a row, inline when they are small or as a blob when they are
 * larger. writeValue serializes through ObjectOutputStream, either in memory or straight into a
 * reused BlobOutputStream, and then picks a header by size. readValue decodes the header through
 * readColumn and either wraps a blob stream or copies the inline bytes into the Variant as an
 * object.
 */
package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Codec for stored serialized java objects
 */

class SerializedObjectCodec extends BlobCodec {
  // Cached entries
  private Class valueClass;
  byte[] buffer3;
  BlobOutputStream blobStream;

  int readValue (int start, Variant value) throws DataSetException {
    int rowOffset = start;

    // The code after this call reads flags and valueLength as readColumn left them and continues
    // from the offset it returns.
    start = readColumn (start, value);
    if ((flags & 0x80) != 0)
      return 1;

    // Group 8 holds a blob: flags 12 read the blob key from the row data, and any other value
    // builds it from the row key and typeCode.
    switch (flags & 0x78) {
      case 8: {
        ChunkedBlobStream blobStream = ((Cursor) cursor).reader.newBlobRecord();
        if (flags == 12)
          blobStream.init (((Cursor) cursor).reader, Packer.unpackBlobKey (((RowBuffer) rowAccess).data, ((RowBuffer) rowAccess).offset), -1, valueLength);
        else
          blobStream.init (((Cursor) cursor).reader, cursor.readRowKey(0), typeCode, valueLength);
        value.setInputStream (blobStream);
        return start - rowOffset;
      }

      default: {
        rowAccess.seekRelative (start, valueLength);
        // Each read copies into a new array, so the Variant never holds the shared row buffer.
        buffer3 = new byte[valueLength];
        System.arraycopy (((RowBuffer) rowAccess).data, ((RowBuffer) rowAccess).offset, buffer3, 0, valueLength);
        value.setObject (buffer3, valueLength);
        start += valueLength;
      }
      return start - rowOffset;
    }
  }

  int writeValue (byte[] data, int offset, Variant value) throws DataSetException {

    // Handle set as blob
    if (!value.isSetAsObject())
      return writeBlob (data, offset, value);
    if (value.isNull())
      return writeNull (data, offset, value);
    try {
      Object object = value.getObject();
      if (valueClass != null && object != null && object.getClass() != valueClass)
        DataSetException.invalidClass (valueClass);
      byte[] buffer;
      int size;

      // Without a blob reader the bytes are serialized in memory and cut at fixedLength; a dirty
      // cursor serializes in memory without the cut; otherwise the object streams into the reused
      // blob stream.
      if (((Cursor) cursor).reader == null) {
        buffer = serialize (object);
        if ((size = buffer.length) > fixedLength)
          size = fixedLength;
      }
      else if (((Cursor) cursor).dirty || ((Cursor) cursor).reader == null) {
        buffer = serialize (object);
        size = buffer.length;
      }
      else {
        if (blobStream == null)
          blobStream = new BlobOutputStream (fixedLength);
        blobStream.initialize (cursor, ((Cursor) cursor).reader, ((Cursor) cursor).streamOffset, typeCode);
        ObjectOutputStream os = new ObjectOutputStream (blobStream);
        os.writeObject (object);
        os.close();
        buffer = blobStream.smallBuffer;
        size = blobStream.size();
      }

      // An oversized dirty value parks its bytes in the inherited buffer fields and writes a
      // 5-byte length; otherwise a lengthHint of -1 writes the blob id.
      if (size > fixedLength) {
        if (((Cursor) cursor).dirty) {
          this.buffer = buffer;
          dataStart = 0;
          dataEnd = size;
        }
        else if (blobStream.lengthHint == -1)
          return ((Cursor) cursor).reader.writeBlobId (data, offset, blobStream.blobId, size);
        Packer.packBlobLength (data, offset, size);
        return 5;
      }

      // Values from 32 bytes up take a 3-byte header of 16 and then a 16-bit big-endian size, so
      // 300 bytes gives 16, 1, 44.
      if (size > 31) {
        System.arraycopy (buffer, 0, data, offset + 3, size);
        data[offset++] = 16;
        data[offset++] = (byte) (size >> 8);
        data[offset] = (byte) size;
        return size + 3;
      }

      // Up to 31 bytes take one header byte of 0x20 OR size, so 10 bytes gives 0x2A.
      System.arraycopy (buffer, 0, data, offset + 1, size);
      data[offset] = (byte) (0x20 | size);
      return size + 1;
    } catch (IOException e) {
      DataSetException.IOException (e);
      return 0;
    }
  }

  private final byte[] serialize (Object object) throws IOException {
    // Allocate buffers as needed
    ByteArrayOutputStream buffer = new ByteArrayOutputStream (fixedLength > 256 ? fixedLength : 256);
    ObjectOutputStream os = new ObjectOutputStream (buffer);
    os.writeObject (object);
    os.close();
    return buffer.toByteArray();
  }

  /**
   * A null valueClass turns off the class check in writeValue.
   */
  SerializedObjectCodec (int size, Class valueClass) {
    super (size);
    this.valueClass = valueClass;
  }
}
