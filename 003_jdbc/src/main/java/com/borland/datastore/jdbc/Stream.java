package com.borland.datastore.jdbc;

import com.borland.datastore.Packer;
import com.borland.datastore.ReadAheadInputStream;
import com.borland.datastore.StringDecoder;
import com.borland.datastore.StringEncoder;
import com.borland.dx.dataset.Variant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Stream is a wrapper around a socket's IO streams, with extra functionality for
 * packet-oriented IO: reading and writing packets, skipping columns of a row,
 * encoding/decoding strings, etc.
 * <p/>
 * Each value starts with a header byte:
 * o bit 7 set:  the value is null.
 * o bit 5 set:  the length of the body is contained in the bottom 5 bits.
 * o bit 4 set:  the length of the body is stored in the next 2 bytes.
 * o bit 3 set:  a blob header follows.
 * o 'H':  the value is streamed in chunks over several packets.
 * o 0:  a zero-terminated string.
 * <p/>
 */
public class Stream
{
  private boolean variantCaching;
  private boolean shortLengths;

  private BlobStream blobStream;
  private StringDecoder decoder;
  private StringEncoder encoder;

  private Variant[] variants;
  private int[] columnTypes;

  private int mark, columnIndex;
  private int limit;

  private int position;
  private byte[] buf;

  private OutputStream out;
  private InputStream in;
  private Socket socket;
  private static final byte[] HANDSHAKE_BYTES =
      {(byte) 0xB3, (byte) 0xD8, 0x0F, (byte) 0xF1};
  private static final int PROTOCOL_VERSION = 1;

  // creates cached Variants for the date (13), time (14) and timestamp (15) columns
  private void initVariants(int[] columnTypes)
  {
    boolean variantTypes = false;
    for (int i = 0; i < columnTypes.length && !variantTypes; i++)
    {
      int colType = columnTypes[i];
      variantTypes = 13 == colType || 14 == colType || 15 == colType;
    }

    if (!variantTypes)
      return;

    variants = new Variant[columnTypes.length];
    for (int i = 0; i < columnTypes.length; i++)
    {
      int colType = columnTypes[i];
      if (13 == colType || 14 == colType || 15 == colType)
        variants[i] = new Variant();
    }
  }

  /**
   *  Performs the handshake with the server.
   */
  private final void handshake() throws SQLException
  {
    try
    {
      readPacket();
      byte[] b = new byte[HANDSHAKE_BYTES.length];
      readBytes(b, 0, b.length);
      for (int i = 0; i < HANDSHAKE_BYTES.length; i++)
        if (HANDSHAKE_BYTES[i] != b[i])
        {
          close();
          SqlState.throwConnectionLost();
        }

      int p = readRawInt();
      if (p != PROTOCOL_VERSION)
      {
        close();
        SqlState.throwRangeError(p, PROTOCOL_VERSION);
      }
    }
    catch (IOException ioe)
    {
      close();
      SqlState.throwIoError(ioe);
    }
  }

  static final Stream connect(String host, int port) throws SQLException
  {
    Socket socket = null;
    try
    {
      socket = new Socket(host, port);
    }
    catch (IOException ioe)
    {
      String message = ioe.getMessage();
      if (null == message ||
          !message.startsWith("Connection refused"))
        SqlState.throwIoError(ioe);
      else
        SqlState.throwIndexMismatch(host, port);
    }

    try
    {
      Stream stm = new Stream(socket);
      stm.handshake();
      return stm;
    }
    catch (IOException ioe)
    {
      SqlState.throwIoError(ioe);
    }
    return null;
  }

  /**
   *  Flushes the current packet and checks the reply for an error
   */
  final void checkError() throws SQLException
  {
    try
    {
      flush();
      if (!readPacket())
        SqlState.throwConnectionLost();
      if (buf[position] == 'B')
      {
        position++;
        String message = readString();
        String sqlState = readString();
        throw new SQLException(message, sqlState);
      }
    }
    catch (IOException ioe)
    {
      SqlState.throwIoError(ioe);
    }
  }

  /**
   *  Reads the next packet into the buffer; returns false if the
   *  connection is closed
   */
  final boolean readPacket() throws IOException
  {
    // 5 byte header:  0 is the packet marker, 1-4 are packet size
    limit = 0;
    while (limit < 5)
    {
      int c = in.read(buf, limit, buf.length - limit);
      if (c < 0)
        return false;
      limit += c;
    }

    position = 0;
    if (buf[position++] != (byte) 0xB7)
      throw new IOException(Res.bundle.getString(32));
    int p = readRawInt();
    if (p < 5)
      throw new IOException(Res.bundle.getString(32));

    if (p > buf.length)
    {
      position = limit;
      growBuffer(p - buf.length);
      position = 5;
    }

    while (limit < p)
    {
      int c = in.read(buf, limit, buf.length - limit);
      if (c < 0)
        return false;
      limit += c;
    }
    return true;
  }

  /**
   *  flush out current packet
   */
  final void flush() throws IOException
  {
    Packer.packInt(buf, 1, position);
    out.write(buf, 0, position);
    position = 0;
  }

  /**
   *  Reads next value, according to the information in type
   */
  final void readValue(int type, Variant v, Calendar cal) throws SQLException
  {
    if ((buf[position] & 0x80) != 0)
    {
      v.setAssignedNull();
      position++;
      return;
    }

    switch (type)
    {
      case 11 :
        v.setBoolean(readBoolean());
        break;
      case 12 :
        readBinaryValue(v, type, false);
        break;
      case 2 :
        v.setByte(readByte());
        break;
      case 3 :
        v.setShort(readShort());
        break;
      case 4 :
        v.setInt(readInt());
        break;
      case 5 :
        v.setLong(readLong());
        break;
      case 6 :
        v.setFloat(readFloat());
        break;
      case 7 :
        v.setDouble(readDouble());
        break;
      case 10 :
        v.setBigDecimal(readBigDecimal());
        break;
      case 16 :
        String s = readString();
        v.setString(s);
        break;
      case 18 :
        byte[] b = readByteArray();
        v.setByteArray(b, b.length);
        break;
      case 17 :
        readBinary(v);
        break;
      case 13 :
        readDate(v, cal);
        break;
      case 14 :
        readTime(v, cal);
        break;
      case 15 :
        readTimestamp(v, cal);
        break;
    }
  }

  /**
   *  Calls readValue, after the stream has backed up sufficiently to fetch
   *  a value out of order.
   */
  final Variant readColumn(int column, int type, Variant dest, Calendar cal)
      throws SQLException
  {
    int columnIdx = column - 1;
    Variant origDest = dest;

    blobStream.setColumn(columnIdx);

    if (columnIdx < 0 || columnIdx >= columnTypes.length)
      SqlState.throwColumnIndexOutOfRange();
    // back up column number and position
    if (columnIdx < columnIndex)
      markOrRewind(false);
    // skip a column at a time until we're caught up
    while (columnIdx > columnIndex)
      skipColumn();
    int colType = columnTypes[columnIdx];

    // shadow dest by the cached Variant
    if (variantCaching && (13 == colType || 14 == colType || 15 == colType))
      dest = variants[columnIdx];

    readValue(colType, dest, cal);

    if (variantCaching && (13 == colType || 14 == colType || 15 == colType))
    {
      if (dest.isNull())
        origDest.setAssignedNull();
      else
        origDest.setInt(1);
    }

    // if type doesn't match, convert it
    if (type != colType)
      BResult.convertType(dest, type);

    ++columnIndex;
    return dest;
  }

  final void markOrRewind(boolean toMark)
  {
    columnIndex = 0;
    if (toMark)
      mark = position;
    else
      position = mark;
  }

  final void finishRow()
  {
    while (columnTypes.length > columnIndex)
      skipColumn();
    markOrRewind(true);
  }

  private final void skipColumn()
  {
    int sz;
    byte b = buf[position];
    // 0x80: null; 0x20: one-byte length; 0x10: 2-byte length
    // 0x8: blob header; 0x0: 0-terminated string w/o leading length
    if ((b & 0x80) != 0)
      sz = 1;
    else if ((b & 0x20) == 0x20)
      sz = (b & 0x1f) + 1;
    else if ((b & 0x10) == 0x10)
    {
      sz = buf[position + 1] & 0xFF;
      sz <<= 8;
      sz |= buf[position + 2] & 0xFF;
      sz += 3;
    }
    else if ((b & 0x8) == 0x8)
      sz = Packer.getBlobHeaderLength(buf, position);
    else if (b == 0)
      sz = measureZeroTerminated();
    else
      sz = 0;

    position += sz;
    columnIndex++;
  }

  /**
   *  Measures and returns the length of a zero-terminated String
   *  starting at buf[position].
   */
  private final int measureZeroTerminated()
  {
    int end = position;
    if (shortLengths)
      while (true)
      {
        if (buf[++end] == 0 && buf[++end] == 0)
          break;
      }
    else
      while (true)
      {
        if (buf[++end] == 0 && buf[++end] == 0 && buf[++end] == 0)
          break;
      }
    return ++end - position;
  }

  /**
   *  BINARY binary or OBJECT of variable length
   */
  final void readBinary(Variant dest) throws SQLException
  {
    readBinaryValue(dest, 17, false);
  }

  /**
   *  Serialize an Object to the stream
   */
  final void writeObject(Object src) throws SQLException
  {
    try
    {
      ByteArrayOutputStream bo =
          new ByteArrayOutputStream(buf.length - position);
      ObjectOutputStream oo = new ObjectOutputStream(bo);
      oo.writeObject(src);
      oo.close();
      writeStream(new ByteArrayInputStream(bo.toByteArray()));
    }
    catch (IOException ioe)
    {
      SqlState.throwIoError(ioe);
    }
  }

  /**
   *  Reads an SQL Timestamp, assuming the timestamp may have second fractions
   */
  final void readTimestamp(Variant dest, Calendar timeZone)
  {
    int pos = position;
    int len = buf[position++] & 0x1f;
    long timestamp = readLong();
    long adj;

    if (null == timeZone)
      adj = timestamp + Variant.getTimeZoneOffset();
    else
      adj = timestamp - timeZone.getTimeZone().getRawOffset();

    // check for nano seconds
    int nanos = 0;
    if (pos + len > position)
    {
      nanos = Packer.unpackInt(buf, position);
      position += 4;
    }

    if (!variantCaching)
      dest.setTimestamp(null);
    dest.setTimestamp(adj, nanos);
  }

  /**
   *  Reads an SQL Time
   */
  final void readTime(Variant dest, Calendar timeZone)
  {
    long time = readLong();
    long adj;

    if (null == timeZone)
      adj = time + Variant.getTimeZoneOffset();
    else
      adj = time - timeZone.getTimeZone().getRawOffset();

    if (!variantCaching)
      dest.setTime(null);
    dest.setTime(adj);
  }

  /**
   *  Reads an SQL Date
   */
  final void readDate(Variant dest, Calendar timeZone)
  {
    long date = readLong();
    long adj;

    if (null == timeZone)
      adj = date + Variant.getTimeZoneOffset();
    else
      adj = date - timeZone.getTimeZone().getRawOffset();

    if (!variantCaching)
      dest.setDate(null);
    dest.setDate(adj);
  }

  /**
   *  Writes an SQL Timestamp, supporting second fractions, if nanos are present
   */
  final void writeTimestamp(Timestamp src, Calendar timeZone)
  {
    if (null == src)
    {
      if (position >= buf.length)
        growBuffer(1);
      buf[position++] = (byte) 0xC0;
    }
    else
    {
      if (position + 14 > buf.length)
        growBuffer(14);
      int pos = position++;
      long adj = src.getTime();
      if (null == timeZone)
        adj -= Variant.getTimeZoneOffset();
      else
        adj += timeZone.getTimeZone().getRawOffset();

      writeLong(adj);
      int nanos = src.getNanos();
      // nanos are only written when there are fractions of a second
      if (nanos != 0)
      {
        Packer.packInt(buf, position, nanos);
        position += 4;
      }
      buf[pos] = (byte) (0x20 + (position - pos));
    }
  }

  /**
   *  Writes an SQL Time
   */
  final void writeTime(Time src, Calendar timeZone)
  {
    if (null == src)
    {
      if (position >= buf.length)
        growBuffer(1);
      buf[position++] = (byte) 0xC0;
    }
    else
    {
      long adj = src.getTime();
      if (null == timeZone)
        adj -= Variant.getTimeZoneOffset();
      else
        adj += timeZone.getTimeZone().getRawOffset();

      writeLong(adj);
    }
  }

  /**
   *  Writes an SQL Date
   */
  final void writeDate(Date src, Calendar timeZone)
  {
    if (null == src)
    {
      if (position >= buf.length)
        growBuffer(1);
      buf[position++] = (byte) 0xC0;
    }
    else
    {
      long adj = src.getTime();
      if (null == timeZone)
        adj -= Variant.getTimeZoneOffset();
      else
        adj += timeZone.getTimeZone().getRawOffset();

      writeLong(Long.valueOf(adj).longValue());
    }
  }

  /**
   *  BINARY binary or OBJECT of variable length
   */
  final void readBinaryValue(Variant dest, int type, boolean stream)
      throws SQLException
  {
    byte header = buf[position++];
    if ((header & 0x80) != 0)
    {
      if (0 != (header & 0xC0))
        dest.setAssignedNull();
      else
        dest.setUnassignedNull();
      return;
    }

    int p;
    if ((header & 0x20) != 0)
    {
      p = header & 0x1F;
    }
    else if ((header & 0x10) == 0x10)
    {
      p = buf[position++] & 0xFF;
      p <<= 8;
      p |= buf[position++] & 0xFF;
    }
    // value streamed over several packets
    else if (header == 'H')
    {
      byte[] tmp = new byte[32768];
      int sz = 0;

      while (true)
      {
        byte h = buf[position++];
        int available = limit - position;

        // Copy all available bytes.
        while (sz + available > tmp.length)
        {
          byte[] bigger = new byte[tmp.length * 2];
          System.arraycopy(tmp, 0, bigger, 0, sz);
          tmp = bigger;
        }
        System.arraycopy(buf, position, tmp, sz, available);
        sz += available;
        position += available;

        if (0 == h)
        {
          writeByte((byte) 'A');
          checkError();
          readRawByte(); // consume the query type
        }
        else
        {
          dest.setByteArray(tmp, sz);
          return;
        }
      }
    }
    else
    {
      position--;
      p = Packer.getBlobHeaderLength(buf, position);

      // send back a placeholder for the blob
      blobStream.setHeader(buf, position, p);
      position += p;
      dest.setInputStream(blobStream);
      return;
    }
    byte[] backing = new byte[p];

    System.arraycopy(buf, position, backing, 0, p);
    if (type == 17)
      dest.setObject(backing, p);
    else
      dest.setByteArray(backing, p);
    position += p;
  }

  /**
   *  Writes the contents of a stream; long streams are sent in chunks
   *  over several packets.
   */
  final void writeStream(InputStream in) throws SQLException
  {
    try
    {
      in.reset();
    }
    catch (IOException ignore)
    {
      // streams that can't be reset are read from their current position
    }

    try
    {
      int bytesLeft = buf.length - position;
      ReadAheadInputStream stream = new ReadAheadInputStream(bytesLeft);
      int len = stream.setInputStream(in);

      if (bytesLeft < len + 3)
      {
        int c = 0;
        int offset, lim;
        buf[position++] = 'H';
        while (true)
        {
          // make an offset pointer to byte marker
          offset = position;
          // copy as many bytes as will fit into the packet
          lim = buf.length - ++position;
          for (; lim > 0; lim -= c)
            if ((c = stream.read(buf, position, lim)) < 0)
              break;
            else
              position += c;
          if (c < 0)
          {
            buf[offset] = (byte) 0xFF;
            break;
          }
          else
          {
            buf[offset] = 0;
            checkError();
            writeByte((byte) 22);
          }
        }
        return;
      }
      if (len < 0)
        len = 0;
      if (31 >= len)
        buf[position++] = (byte) (0x20 + len);
      else
      {
        buf[position++] = 0x10;
        buf[position++] = (byte) (len >> 8 & 0xFF);
        buf[position++] = (byte) (len & 0xFF);
      }
      stream.read(buf, position, len);
      position += len;
    }
    catch (IOException ioe)
    {
      SqlState.throwIoError(ioe);
    }
  }

  /**
   *  Reads as many bytes from the given stream as fit into the rest of
   *  the buffer.
   */
  final void readStreamInto(InputStream out) throws IOException
  {
    int bytesLeft = buf.length - position;
    int c = out.read(buf, position, bytesLeft);
    if (c > 0)
      position += c;
  }

  /**
   *  Uses the decoder to convert the current packet from this point to the
   *  end of the packet into a string
   */
  final void decodeString(StringDecoder decoder)
  {
    decoder.decode(buf, position, limit - position);
    position = limit;
  }

  /**
   *  Reads one string from the stream
   */
  final String readString() throws SQLException
  {
    int len;

    byte header = buf[position++];
    if ((header & 0x80) != 0) // null string
      return null;
    if ((header & 0x20) != 0) // short length
      len = header & 0x1F;
    else if ((header & 0x10) == 0x10) // 2-byte length
    {
      len = buf[position++] & 0xFF;
      len <<= 8;
      len |= buf[position++] & 0xFF;
    }
    else if (header == 0)
    {
      position--;
      len = measureZeroTerminated();
      len -= 1 + (shortLengths ? 2 : 4);
      position++;
    }
    else if (header == 'H')      // string streamed over several packets
    {
      try
      {
        while (true)
        {
          byte h = buf[position++];
          decodeString(decoder);
          if (0 == h)
          {
            writeByte((byte) 'A');
            checkError();
            readRawByte(); // consume the query type
          }
          else
          {
            break;
          }
        }

        return decoder.getDecodedString();
      }
      finally
      {
        // be sure to reset the decoder before returning or throwing an exception
        decoder.initDecoder();
      }
    }
    else
    {
      position--;
      len = Packer.getBlobHeaderLength(buf, position);
      try
      {
        blobStream.setHeader(buf, position, len);
        position += len;
        return blobStream.readString(decoder);
      }
      catch (IOException ioe)
      {
        position += len;
        SqlState.throwIoError(ioe);
      }
    }

    decoder.decode(buf, position, len);
    position += (header == 0) ? (len + (shortLengths ? 2 : 4)) : len;
    return decoder.getDecodedString();
  }

  /**
   *  Writes a string; strings that don't fit into the packet are streamed
   *  over several packets.
   */
  final void writeStringOrLob(String src, boolean allowStreaming)
      throws SQLException
  {
    if (null == src)                // null string?
    {
      if (position >= buf.length)
        growBuffer(1);
      buf[position++] = (byte) 0xC0;
      return;
    }

    int bytesLeft = buf.length - position;
    int cushion = src.length() > 31 ? 3 : 1;
    boolean encoded = encoder.encode(src, buf, position + cushion, bytesLeft, false);
    int available = encoder._available();

    if (bytesLeft < available + 3)  // String streaming protocol for long strings
    {
      int c = 0;
      int offset, lim;
      if (!allowStreaming)
        SqlState.throwTruncated(src);
      buf[position++] = 'H';
      while (true)
      {
        // make an offset pointer to byte marker
        offset = position;
        // copy as many encoded bytes as will fit into the packet
        lim = buf.length - ++position;
        for (; lim > 0; lim -= c)
          if ((c = encoder._read(buf, position, lim)) < 0)
            break;
          else
            position += c;
        if (c < 0)
        {
          buf[offset] = (byte) 0xFF;
          break;
        }
        else
        {
          buf[offset] = 0;
          checkError();
          writeByte((byte) 22);
        }
      }
      return;
    }
    if (31 >= available) // length fits in the header byte
    {
      buf[position++] = (byte) (0x20 + available);
    }
    else // 3 byte header
    {
      // move the encoded bytes to make room for the 3 byte header
      if (!encoded && cushion == 1)
        System.arraycopy(buf, position + cushion, buf, position + 3, available);
      buf[position++] = 0x10;
      buf[position++] = (byte) (available >> 8 & 0xFF);
      buf[position++] = (byte) (available & 0xFF);
    }
    if (encoded)
      encoder._read(buf, position, available);
    position += available;
  }

  /**
   *  Writes a string into the stream.
   */
  final void writeString(String src) throws SQLException
  {
    writeStringOrLob(src, false);
  }

  /**
   *  Writes a string into the stream, cut to fit the packet, ignoring any SQLException.
   */
  final void writeStringQuietly(String src)
  {
    try
    {
      writeStringOrLob(src, false);
    }
    catch (SQLException e)
    {
      writeStringQuietly(src.substring(0, (buf.length - position) / 2 - 8));
    }
  }

  /**
   *  Reads a boolean from bit 6 of the header byte
   */
  final boolean readBoolean()
  {
    return (buf[position++] & 0x40) != 0;
  }

  /**
   *  Serializes a boolean, always checks if there is enough space first
   */
  final void writeBoolean(boolean value)
  {
    if (position >= buf.length)
      growBuffer(1);
    buf[position++] = (byte) (0x20 + (value ? 0x40 : 0));
  }

  /**
   *  Reads a stream into a double
   */
  final double readDouble()
  {
    int length = buf[position] & 0x1F;
    double j = Packer.unpackDouble(buf, position);
    position += 1 + length;
    return j;
  }

  /**
   *  Serializes a double into the stream
   */
  final void writeDouble(double d)
  {
    if (position + 9 > buf.length)
      growBuffer(9);
    position += Packer.packDouble(buf, position, d, false);
  }

  /**
   *  Reads a stream into a float
   */
  final float readFloat()
  {
    int length = buf[position] & 0x1F;
    float f = Packer.unpackFloat(buf, position);
    position += 1 + length;
    return f;
  }

  /**
   *  Serializes a float into the stream
   */
  final void writeFloat(float d)
  {
    if (position + 5 > buf.length)
      growBuffer(5);
    position += Packer.packFloat(buf, position, d, false);
  }

  /**
   *  Reads a stream into a BigDecimal
   */
  final BigDecimal readBigDecimal()
  {
    int length = buf[position] & 0x1F;
    BigDecimal j = Packer.unpackBigDecimal(buf, position);
    position += 1 + length;
    return j;
  }

  /**
   *  Serializes a BigDecimal into the stream
   */
  final void writeBigDecimal(BigDecimal d) throws SQLException
  {
    if (position + 32 > buf.length)
      growBuffer(32);
    if (null == d)
    {
      buf[position++] = (byte) 0xC0;
      return;
    }
    else
      position += Packer.packBigDecimal(buf, position, d, 128, 128, d.scale(), true);
  }

  /**
   *  Reads a stream into a long
   */
  final long readLong()
  {
    int length = buf[position] & 0x1F;
    long j = Packer.unpackAsciiLong(buf, position);
    position += 1 + length;
    return j;
  }

  /**
   *  Serializes a long into the stream
   */
  final void writeLong(long j)
  {

    if (position + 9 > buf.length)
      growBuffer(9);
    position += Packer.packAsciiLong(buf, position, j, true);
  }

  /**
   *  Reads a stream into a short
   */
  final short readShort()
  {
    int length = buf[position] & 0x1F;
    short j = Packer.unpackAsciiShort(buf, position);
    position += 1 + length;
    return j;
  }

  /**
   *  Serializes a short into the stream
   */
  final void writeShort(short j)
  {
    if (position + 3 > buf.length)
      growBuffer(3);
    position += Packer.packAsciiShort(buf, position, j, true);
  }

  final byte[] readByteArray()
  {
    return null;
  }

  final byte readByte()
  {
    byte a = buf[++position];
    position++;
    return a;
  }

  final void writeTaggedByte(byte b)
  {
    if (position + 2 > buf.length)
      growBuffer(2);
    buf[position++] = 0x21;
    buf[position++] = b;
  }

  final int readInt()
  {
    int length = buf[position] & 0x1F;
    int i = Packer.unpackAsciiInt(buf, position);
    position += 1 + length;
    return i;
  }

  final void writeInt(int i)
  {
    if (position + 5 > buf.length)
      growBuffer(5);
    position += Packer.packAsciiInt(buf, position, i, true);
  }

  final int readRawInt()
  {
    int i = Packer.unpackInt(buf, position);
    position += 4;
    return i;
  }

  final short readRawShort()
  {
    short j = Packer.unpackShort(buf, position);
    position += 2;
    return j;
  }

  /**
   *  Serializes an int into the stream
   */
  final void writeRawInt(int i)
  {
    if (position + 4 > buf.length)
      growBuffer(4);
    Packer.packInt(buf, position, i);
    position += 4;
  }

  /**
   *  Copies the next len bytes into dest
   */
  final int readBytes(byte dest[], int offset, int len)
  {
    System.arraycopy(buf, position, dest, offset, len);
    position += len;
    return len;
  }

  /**
   *  Serializes a straight byte array into the stream
   */
  final void writeBytes(byte src[], int offset, int len)
  {
    if (position + len > buf.length)
      growBuffer(len);
    len++;
    offset--;
    position--;
    while (--len > 0)
      buf[++position] = src[++offset];
    ++position;
  }

  final byte readRawByte()
  {
    return buf[position++];
  }

  final void writeRawByte(int src)
  {
    if (position >= buf.length)
      growBuffer(1);
    buf[position++] = (byte) src;
  }

  /**
   *  External changes to the readStream's position
   */
  final void setPosition(int to)
  {
    position = to;
  }

  final void setLimit()
  { limit = position; };

  final int skip(int bytes)
  {
    position += bytes;
    return bytes;
  }

  final int readOffset()
  {
    int next = position + Packer.unpackShort(buf, position);
    position += 2;
    return next;
  }

  /**
   *  Writes a 2 byte value into the stream
   */
  final void writeRawShort(short src)
  {
    Packer.packShort(buf, position, src);
    position += 2;
  }

  /**
   *  Writes a short at a position other than the current one.
   */
  final void writeShortAt(short source, int where)
  {
    Packer.packShort(buf, where, source);
  }

  /**
   *  Writes the number of bytes written since headerHead at headerHead
   */
  final void writeLengthAt(int headerHead)
  {
    Packer.packShort(buf, headerHead, position - headerHead);
  }

  /**
   * Skip a number of bytes
   */
  final int reserve(int bytes)
  {
    int p = position;
    position += bytes;
    return p;
  }

  /**
   *  Starts a new packet: marker byte, room for the size, then the query byte.
   */
  final void writeByte(byte query)
  {
    buf[0] = (byte) 0xB7; // packet marker

    buf[5] = query;
    position = 6; // just after the query position
  }

  /**
   *  Make sure the buffer can hold the given number of bytes after the
   *  6 byte packet header.
   */
  final void ensureCapacity(int specialBytes)
  {
    if (specialBytes + 6 > buf.length)
      growBuffer(specialBytes + 6 - buf.length);
  }

  final boolean isResultFlagSet()
  {
    return buf[6] != 0;
  }

  /**
   *  Grow this connection's buffer to twice its size, plus the extra value
   *  if it is larger than the current size
   */
  private final void growBuffer(int extra)
  {
    int newLen = buf.length + buf.length;
    if (extra > buf.length)
      newLen += extra;
    byte[] newBuf = new byte[newLen];
    System.arraycopy(buf, 0, newBuf, 0, position);
    buf = newBuf;
  }

  final int getPosition()
  {
    return position;
  }

  final byte[] getBuffer()
  {
    return buf;
  }

  /**
   *  Offset in getBuffer() of the unread rest of the packet, used in place as scratch (the
   *  blob header that ends a getBlob request)
   */
  final int getTempBuffer()
  {
    return position;
  }

  final int remaining()
  {
    return limit - position;
  }

  final String getHostName2()
  {
    return socket.getInetAddress().getHostName();
  }

  final boolean isClosed()
  {
    return buf == null;
  }

  /**
   *  Closes the socket and its streams, and releases the buffers.
   */
  final void close()
  {

    if (socket != null)
    {
      try
      {
        out.close();
      }
      catch (Exception p)
      {
      }
      try
      {
        in.close();
      }
      catch (Exception p)
      {
      }
      try
      {
        socket.close();
      }
      catch (Exception p)
      {
      }
    }
    socket = null;
    in = null;
    out = null;
    buf = null;
    columnTypes = null;
    encoder = null;
    decoder = null;
  }

  void setServerVersion(int version)
  {
    shortLengths = version < 14;
  }

  void setVariantCaching(boolean useVariantCaching)
  {
    variantCaching = useVariantCaching;
    if (variantCaching)
      initVariants(columnTypes);
    else
      variants = null;
  }

  Stream(Stream from, int rowLen, int[] columnTypes, BlobStream blobStream)
  {
    this.in = from.in;
    out = from.out;
    buf = new byte[6 + rowLen];

    this.encoder = from.encoder;
    this.decoder = from.decoder;
    this.shortLengths = from.shortLengths;
    this.columnTypes = columnTypes;
    this.blobStream = blobStream;
  }

  Stream(Socket s) throws IOException
  {
    socket = s;
    in = s.getInputStream();
    out = s.getOutputStream();
    buf = new byte[8192];
    encoder = new StringEncoder();
    decoder = new StringDecoder(false);
  }
}
