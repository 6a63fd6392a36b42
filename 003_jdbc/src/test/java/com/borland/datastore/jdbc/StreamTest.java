/*
 * Opens a loopback pair of Stream objects. A writer thread sends two packets of typed values
 * through the client end, and the test thread reads them back on the server end in the same order
 * and checks each one. Each packet starts with the raw byte 5, and the writer calls checkError
 * after it. The reader answers each packet with the byte 'A' and a flush. An exception in the
 * writer is kept in a one-element array and asserted null after the join.
 */
package com.borland.datastore.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dx.dataset.Variant;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import org.junit.Test;

/**
 * The value encodings of a parameter packet (command 5 style), written by a client Stream and
 * read by a server Stream over a loopback socket, long values in several packets.
 */
public class StreamTest {
  @Test
  public void clientWritesServerReads() throws Exception {
    // Port 0 lets the system choose a free port; the listener is closed once its one connection is
    // accepted.
    ServerSocket listener = new ServerSocket(0);
    // The connect completes before accept is called because the pending connection waits in the
    // listener's backlog.
    final Stream client = new Stream(new Socket("localhost", listener.getLocalPort()));
    Stream server = new Stream(listener.accept());
    listener.close();

    // A long string of 'x' with one character outside ASCII at index 5, so multi-byte characters
    // must survive a value spread over several packets.
    final char[] chars = new char[20000];
    Arrays.fill(chars, 'x');
    chars[5] = '\u20ac';
    final byte[] bytes = new byte[30000];
    for (int i = 0; i < bytes.length; i++) {
      // Multiplying by 31 varies the bytes so a lost or reordered chunk changes the array; for
      // example, i = 5 gives 155, which wraps to -101.
      bytes[i] = (byte) (i * 31);
    }
    final Timestamp timestamp = new Timestamp(1234567890123L);
    // This replaces the fraction from the millis (123000000 ns) with 123456789 ns, so the round
    // trip must carry full nanoseconds.
    timestamp.setNanos(123456789);
    // The writer thread can't throw into the test, so it stores what it caught here.
    final Throwable[] failure = new Throwable[1];
    Thread writer = new Thread() {
      public void run() {
        try {
          client.writeByte((byte) 5);
          client.writeInt(-123456);
          client.writeLong(Long.MIN_VALUE);
          client.writeShort((short) 300);
          client.writeTaggedByte((byte) -7);
          client.writeBoolean(true);
          client.writeFloat(1.5f);
          client.writeDouble(-2.25);
          client.writeBigDecimal(new BigDecimal("-12345.678"));
          client.writeString("short");
          client.writeString((String) null);
          client.writeDate(new Date(86400000L * 365), null);
          client.writeTime(new Time(3600000L), null);
          client.writeTimestamp(timestamp, null);
          client.writeObject(Arrays.asList("a", "b"));
          // a value sent in several packets ends its packet
          client.writeStream(new ByteArrayInputStream(bytes));
          client.checkError();
          // The second packet carries only the long string, after the same lead byte.
          client.writeByte((byte) 5);
          client.writeStringOrLob(new String(chars), true);
          client.checkError();
        } catch (Throwable e) {
          failure[0] = e;
        }
      }
    };
    writer.start();

    // readPacket returns true once the next packet has arrived.
    assertTrue(server.readPacket());
    assertEquals(5, server.readRawByte());
    Variant v = new Variant();
    // One Variant is reused; each readValue names the type the writer used at that position.
    server.readValue(Variant.INT, v, null);
    assertEquals(-123456, v.getInt());
    server.readValue(Variant.LONG, v, null);
    assertEquals(Long.MIN_VALUE, v.getLong());
    server.readValue(Variant.SHORT, v, null);
    assertEquals(300, v.getShort());
    server.readValue(Variant.BYTE, v, null);
    assertEquals(-7, v.getByte());
    server.readValue(Variant.BOOLEAN, v, null);
    assertTrue(v.getBoolean());
    server.readValue(Variant.FLOAT, v, null);
    assertEquals(1.5f, v.getFloat(), 0);
    server.readValue(Variant.DOUBLE, v, null);
    assertEquals(-2.25, v.getDouble(), 0);
    server.readValue(Variant.BIGDECIMAL, v, null);
    assertEquals(new BigDecimal("-12345.678"), v.getBigDecimal());
    server.readValue(Variant.STRING, v, null);
    assertEquals("short", v.getString());
    server.readValue(Variant.STRING, v, null);
    // A null string comes back as an assigned null, not as an empty string.
    assertTrue(v.isAssignedNull());
    server.readValue(Variant.DATE, v, null);
    assertEquals(new Date(86400000L * 365), v.getDate());
    server.readValue(Variant.TIME, v, null);
    assertEquals(new Time(3600000L), v.getTime());
    server.readValue(Variant.TIMESTAMP, v, null);
    assertEquals(timestamp, v.getTimestamp());
    server.readValue(Variant.OBJECT, v, null);
    assertEquals(Arrays.asList("a", "b"), v.getObject());
    server.readBinaryValue(v, Variant.INPUTSTREAM, true);
    // The Variant's byte array may be longer than the data, so it is cut to getArrayLength before
    // comparing.
    assertArrayEquals(bytes, Arrays.copyOf(v.getByteArray(), v.getArrayLength()));
    // The reply is flushed at once so it reaches the writer's end of the socket.
    server.writeByte((byte) 'A');
    server.flush();
    assertTrue(server.readPacket());
    assertEquals(5, server.readRawByte());
    server.readValue(Variant.STRING, v, null);
    assertEquals(new String(chars), v.getString());
    server.writeByte((byte) 'A');
    server.flush();
    // The join is bounded at 5 s; the next assertion then reports any exception the writer caught.
    writer.join(5000);
    assertEquals(null, failure[0]);
    client.close();
    server.close();
  }
}
