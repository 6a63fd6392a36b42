package com.borland.datastore;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Variant;

import java.io.IOException;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

/**
 * Char codec using Collation mappings.
 */
class CollatedStringCodec extends KeyElement {
  private Collator collator;
  private Locale locale;
  private boolean legacyFormat;
  private int collationFlags;

  void setSize (int length) {
    fixedLength = length;
  }

  void setFlag (boolean value) {
    if (value)
      collationFlags &= ~2;
    else
      collationFlags |= 2;
  }

  int getValueLength (byte[] data, int offset) {
    int flags = data[offset] & 0xFF;
    if (flags == 128 || flags == 192)
      return 1;
    offset++;
    int start = offset;
    if (legacyFormat) {
      do {
        ++offset;
      } while (data[offset] != 0 || data[offset+1] != 0);
      return offset-start + 1 + 2;
    }
    else {
      do {
        ++offset;
      } while (data[offset] != 0 || data[offset+1] != 0 || data[offset+2] != 0);
      --offset;
      return offset-start + 1 + 4;
    }
  }

  private final void writeTerminator (byte[] buffer, int offset, int size) {
    invertRange (buffer, offset, size + 1);
    buffer[offset + size + 1] = (byte) 0xFF;
  }

  boolean isFixed () {
    return true;
  }

  boolean isStringType () {
    return true;
  }

  Locale getLocale () {
    return locale;
  }

  boolean isLocalized () {
    return collator != null;
  }

  int computeLength () throws DataSetException {
    return fixedLength;
  }

  int selectColumn (int offset) {
    columnIndex = offset;
    int flags = rowAccess.readByte (offset) & 0xFF;
    if (flags == 128 || flags == 192)
      return 1;
    offset++;
    offset = rowAccess.findEnd (offset, legacyFormat);
    return 1 + offset + (legacyFormat ? 2 : 4);
  }

  private final int writeByte (byte[] buffer, int offset, byte b) throws DataSetException {
    buffer[offset] = b;
    return 1;
  }

  int copyValue (KeyElement codec, byte[] source, int offset,
                 boolean descending, byte[] dest, int destOffset) throws DataSetException {
    int start = destOffset;
    byte sourceFlags = source[offset];
    int flags = sourceFlags & 0xFF;
    if (flags == 128 || flags == 192)
      return writeByte (dest, destOffset, sourceFlags);

    if (legacyFormat) {
      int size;
      dest[destOffset++] = 0;
      int max = fixedLength - 3;
      int resultLen = 0;
      int limit = 0;
      byte[] buffer = null;
      if ((flags & 0x20) == 32) {
        limit = 1;
        size = flags & 0x1F;
        buffer = source;
      }
      else if ((flags & 0x10) == 16) {
        limit = 3;
        size = ((source[offset+1] & 0xFF) << 8) | (source[offset+2] & 0xFF);
        buffer = source;
      }
      else {
        codec.writeDefault (source, offset);
        BlobStream reader = codec.readBlob (source, offset, descending);
        buffer = dest;
        size = 0;
        // copy the blob into this row buffer
        try {
          size = reader.read (dest, destOffset, fixedLength - 3);
        } catch (IOException e) {
         DataSetException.IOException (e);
        }
        offset = destOffset;
      }
      if (size > max)
        size = max;
      if (collationFlags == 0) {
        if (limit != 0)
          System.arraycopy (buffer, offset+limit, dest, destOffset, size);
      }
      else if ((headerLength & 4) != 0) {
        if ((collationFlags & 2) != 0)
          size = upperCaseKey (buffer, offset + limit, dest, destOffset, size, max);
      }
      else {
        ((Cursor) cursor).decoder.decode (buffer, offset+limit, size);
        size = writeCollationKey (((Cursor) cursor).decoder.getDecodedString(), dest, destOffset);
      }
      if ((headerLength & 2) != 0) {
        writeTerminator (dest, start, size);
        ++size;
      }
      dest[destOffset+size] = 0;
      dest[destOffset+size+1] = 0;
      return 1 + size + 2;
    }
    else {
      int size;
      final int max = fixedLength - 5;
      dest[destOffset] = 0;
      destOffset++;
      int resultLen = 0;
      int limit = 0;
      byte[] buffer = null;

      if ((flags & 0x20) == 32) {
        limit = 1;
        size = flags & 0x1F;
        buffer = source;
      }
      else if ((flags & 0x10) == 16) {
        limit = 3;
        size = ((source[offset+1] & 0xFF) << 8) | (source[offset+2] & 0xFF);
        buffer = source;
      }
      else {
        codec.writeDefault (source, offset);
        BlobStream reader = codec.readBlob (source, offset, descending);
        buffer = dest;
        size = 0;
        // copy the blob into this row buffer
        try {
          size = reader.read (dest, destOffset, max);
        } catch (IOException e) {
          DataSetException.IOException (e);
        }
        offset = destOffset;
      }

      if (size > max)
        size = max;
      if (collationFlags == 0) {
        if (limit != 0)
          System.arraycopy (buffer, offset+limit, dest, destOffset, size);
      }
      else if ((headerLength & 4) != 0) {
        if ((collationFlags & 2) != 0)
          size = upperCaseKey (buffer, offset + limit, dest, destOffset, size, max);
      }
      else {
        ((Cursor) cursor).decoder.decode (buffer, offset+limit, size);
        size = writeSortKey (((Cursor) cursor).decoder.getDecodedString(),
                             dest, destOffset, max);
      }
      destOffset += size;
      if ((headerLength & 2) != 0) {
        writeTerminator (dest, start, size);
        ++destOffset;
        ++size;
      }

      dest[destOffset++] = 1;
      dest[destOffset++] = 0;
      dest[destOffset++] = 0;
      dest[destOffset++] = 0;
      return 1 + size + 4;
    }
  }

  int readValue (int offset, Variant value) {
    int size, flags = (byte) rowAccess.readByte (offset) & 0xFF;

    if (flags == 128 || flags == 192) {
      Packer.setNull (value, flags);
      return 1;
    }
    ++offset;

    // Read the data into reader buffer
    size = rowAccess.findEnd (offset, legacyFormat);
    ((Cursor) cursor).decoder.decode (((RowBuffer) rowAccess).data, ((RowBuffer) rowAccess).offset, size);
    value.setString (((Cursor) cursor).decoder.getDecodedString());
    return size + 1 + (legacyFormat ? 2 : 4);
  }

  int writeValue (byte[] row, int offset, Variant var) throws DataSetException {
    int start = offset;
    if (var.isNull())
      return writeByte (row, offset, (byte) Packer.nullCode (var));
    row[offset] = (byte) Packer.nullCode (var);
    if (row[offset] != 0)
      return 1;

    if (legacyFormat) {
      row[offset] = (byte) Packer.nullCode (var);
      String value = var.getString();
      int size = value.length();
      int max = fixedLength - 3;
      if (size > max)
        size = max;

      if ((headerLength & 4) != 0) {
        int i, c;
        i = -1;
        boolean compress = false;
        if (collationFlags == 6 && size > 0 && value.charAt (0) == '"' && value.charAt (size-1) == '"') {
          compress = true;
          i = 0;
          --size;
        }
        int keyStart = offset+1;
        while (++i < size)
          if ((c = value.charAt (i)) > 0xFF || c < 0)
            row[++offset] = (byte) 0xFF;
          else if (c != 0)
            row[++offset] = (byte) c;
          else {
            size = i;
            break;
          }
        if (compress)
          --size;
        else if ((collationFlags & 2) != 0)
          upperCaseKey (row, keyStart, row, keyStart, size, max);
      }
      else {
        size = writeCollationKey (value, row, offset+1);
        offset += size;
      }
      if ((headerLength & 2) != 0) {
        writeTerminator (row, start, size);
        ++offset;
        ++size;
      }
      if (((Cursor) cursor).dirty && cursor.pendingCount == typeCode)
        return size + 1;

      row[++offset] = 0;
      row[++offset] = 0;
      return 1 + size + 2;
    }
    else {
      int size;
      final int max = fixedLength - 5;
      int flags = collationFlags;

      start = offset;
      offset++;

      String value = var.getString();
      int valueLength = value.length();

      if ((headerLength & 4) != 0) {
        if (collationFlags == 6)
          flags &= ~2;
        if (valueLength > max) {
          value = value.substring (0, max);
          valueLength = max;
        }
        byte[] buffer = row;
        int bufferOffset = offset;
        // The encoder will encode data into encoder buffer if needed.
        if (((Cursor) cursor).encoder.encode (value, row, offset, max, false)) {
          buffer = ((Cursor) cursor).encoder.buffer;
          bufferOffset = 0;
        }

        // number of encoded bytes
        size = ((Cursor) cursor).encoder._available();
        if ((flags & 2) != 0) {
          size = upperCaseKey (buffer, bufferOffset, row, offset, size, max);
        }
        else if (buffer != row)
          System.arraycopy (buffer, bufferOffset, row, offset, size);
      }
      else {
        size = writeSortKey (value, row, offset, max);
      }

      if ((headerLength & 2) != 0) {
        writeTerminator (row, start, size);
        ++size;
      }
      if (((Cursor) cursor).dirty && cursor.pendingCount == typeCode) {
        return size + 1;
      }

      offset += size;
      row[offset] = 1;
      row[++offset] = 0;
      row[++offset] = 0;
      row[++offset] = 0;
      return 1 + size + 4;
    }
  }

  private int writeCollationKey (String value, byte[] data, int offset) {
    if ((collationFlags & 1) == 0 || collator == null)
      return value.length();
    byte[] key2 = collator.getCollationKey (value).toByteArray();
    byte[] key;
    if (((Cursor) cursor).dirty && cursor.pendingCount == typeCode)
      key = trimKey (key2);
    else
      key = stripNullBytes (key2);
    int size = key.length + 5 < fixedLength ? key.length : fixedLength - 5;
    System.arraycopy (key, 0, data, offset, size);
    return size;
  }

  private byte[] stripNullBytes (byte[] key) {
    int j, i;
    i = j = 0;
    boolean trim = false;
    while (i < key.length - 1) {
      if (key[i] == 0 && key[i+1] == 0)
        trim = true;
      i += 2;
      if (!trim)
        key[j++] = key[i-2];
      key[j++] =  key[i-1];
    }
    byte[] result = new byte[j];
    System.arraycopy (key, 0, result, 0, j);
    return result;
  }

  private byte[] trimKey (byte[] key) {
    int i = 0;
    while (i < key.length - 1)
      if (key[i++] == 0 & key[i++] == 0)
        break;
    if (i > 2) {
      byte[] result = new byte[i-2];
      System.arraycopy (key, 0, result, 0, i-2);
      key = result;
    }
    return key;
  }

  /*
   * Builds a sortable byte array from the collation key, one section
   * per strength level; the string is cut at its first null character.
   */
  private int writeSortKey (String key, byte[] array, int offset, int size) {
    byte[] key2 = null;
    int j, i, keyEnd, sz;
    int strength = (collationFlags & 2) != 0 ? 1 : 2;

    if (((Cursor) cursor).dirty && cursor.pendingCount == typeCode)
      strength = 0;
    collator.setStrength (strength);

    // Max sized key in terms of input size
    sz = size / ((collationFlags & 2) != 0 ? 2 : 3);
    // Limit string length based on size
    int ix = key.indexOf ('\u0000');
    if (ix >= 0 && ix < sz)
      sz = ix;
    if (sz < key.length())
      key = key.substring (0, sz);

    // Get the collation KEY
    key2 = collator.getCollationKey (key).toByteArray();

    j = offset-1;
    i = -1;
    keyEnd = i + key2.length;
    int end = j + size;

    for (int strengthCount = 0; strengthCount <= strength; strengthCount++) {
      int keyLenTmp = i + 2 * (end - j);
      if (keyEnd < keyLenTmp)
        keyLenTmp = keyEnd;

      // Elements with a zero high byte are stored as their low byte
      while (i < keyLenTmp) {
        if (key2[++i] != 0) {
          --i;
          break;
        }
        byte b = key2[++i];
        if (b == (byte) 0xFF) {
          i -= 2;
          break;
        }
        if (b != 0) {
          array[++j] = b;
          continue;
        }
        array[++j] = 1;
        keyLenTmp = -1;
      }

      if (i < keyLenTmp) {
        array[++j] = (byte) 0xFF;
        keyLenTmp = i + (end - j) - 1;
        if (keyEnd < keyLenTmp)
          keyLenTmp = keyEnd;

        while (i < keyLenTmp) {
          byte b = array[++j] = key2[++i];
          if ((byte) (b | (array[++j] = key2[++i])) == 0) {
            array[j] = 1;
            keyLenTmp = -1;
          }
        }
      }
    }
    // A prefix key (the pending column) keeps only its primary weights, without the level's end
    // mark 1, so that it matches the keys it starts.
    if (((Cursor) cursor).dirty && cursor.pendingCount == typeCode && j >= offset && array[j] == 1)
      --j;
    // Return the size used counting from the offset not the beginning of the array
    return (j - (end - size));
  }

  private int upperCaseKey (byte[] key, int start, byte[] dest, int offset, int size, int max) {
    int j, i;

    i = start-1;
    j = offset-1;
    int end = j + max;
    int limit = i + size;

    int keyLenTmp = i + (end - j);
    if (limit < keyLenTmp)
      keyLenTmp = limit;

    while (i < keyLenTmp) {
      byte c = key[++i];
      if (c >= (byte) 'a' && c <= (byte) 'z')
        dest[++j] = (byte) (c & ~0x20);
      else if (c == 0)
        keyLenTmp = -1;
      else if (c > 0)
        dest[++j] = c;
      else if (c == (byte) 0xFF) {
        --i; // Back up till valid
        break;
      }
      else
        dest[++j] = (byte) Character.toUpperCase ((char) (0xFF & c));
    }
    if (i >= keyLenTmp)
      return j - (end - max);

    // At least the next set is ignorable
    if (legacyFormat) {
      int twice = i + 2 * (end - j);
      keyLenTmp = limit < twice ? limit : twice;
    }
    else
      dest[++j] = (byte) 0xFF;
    ++i;
    --keyLenTmp;

    if (legacyFormat) {
      while (i < keyLenTmp) {
        byte b = key[++i];
        byte c2 = key[++i];
        if (b != 0)
          dest[++j] = (byte) 0xFF;
        else if (c2 >= (byte) 'a' && c2 <= (byte) 'z')
          dest[++j] = (byte) (c2 & ~0x20);
        else if (c2 != 0)
          dest[++j] = c2;
        else
          keyLenTmp = -1;
      }
    }
    else {
      while (i < keyLenTmp) {
        byte b = key[++i];
        byte c2 = key[++i];
        char combined = (char) (((char) b << 8) + (char) c2);
        if (b == 0 && c2 >= 0) {
          if (c2 >= (byte) 'a' && c2 <= (byte) 'z') {
            dest[++j] = 0;
            dest[++j] = (byte) (c2 & ~0x20);
          }
          else if (c2 != 0) {
            dest[++j] = 0;
            dest[++j] = c2;
          }
          else
            keyLenTmp = -1;
          continue;
        }
        char wide = (char) Packer.unpackShort (key, i - 1);
        Packer.packShort (dest, j + 1, Character.toUpperCase (wide));
        j += 2;
      }
    }
    return j - (end - max);
  }

  CollatedStringCodec (int size, int flags, Locale locale, int version) {
    if (size < 1) size = 32;
    this.locale = locale;
    fixedLength = size;
    collationFlags = flags;
    if (!DataStore.supportsPreCollation (locale))
      headerLength &= ~4;
    collator = null;
    legacyFormat = version < 14 ||
                   (headerLength & 4) != 0 && flags != 6;

    if ((headerLength & 4) == 0) {
      collator = (RuleBasedCollator) Collator.getInstance(locale);
      collator.setStrength ((flags & 2) != 0 ? Collator.SECONDARY : Collator.TERTIARY);
    }
  }
}
