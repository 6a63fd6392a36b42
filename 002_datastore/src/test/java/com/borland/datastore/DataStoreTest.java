/*
 * Exercises the store engine on its own, with no TxManager set. Each test builds store files in a
 * JUnit temporary folder and opens them through DataStore or DataStoreConnection. The tests check
 * block size and version, shared connections, file streams, the stream directory, dumps,
 * design-time opening, error codes and the licence check. The helpers create a store, write a
 * whole byte array as a named file stream, and read one back in full. Tests shut their stores down
 * and open the file again, so each check runs against what was actually written to disk.
 */
package com.borland.datastore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.ResponseListener;
import com.borland.dx.dataset.StorageDataSet;

import java.beans.Beans;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The engine as a library: store files without a TxManager (jobs J82, J83, J85, J86, J96, J97).
 */
public class DataStoreTest {
  /**
   * Gives each test a fresh folder that JUnit deletes afterwards, so store names can repeat across
   * tests.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Full path of a name inside the temporary folder; the name may leave out the .jds extension,
   * which the engine adds, as createsAStoreFile shows.
   */
  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  /**
   * Creates a new store file and leaves it open; a second create on the same name fails with
   * DATASTORE_EXISTS, as reportsWrongCalls checks.
   */
  private DataStore create(String name) throws DataSetException {
    DataStore store = new DataStore();
    store.setFileName(path(name));
    store.setUserName("tester");
    store.create();
    return store;
  }

  /**
   * Writes the whole array from offset 0 as a new file stream and closes it before returning, so a
   * later open sees the full length.
   */
  private static void write(DataStoreConnection connection, String name, byte[] data) throws Exception {
    FileStream stream = connection.createFileStream(name);
    stream.write(data, 0, data.length);
    stream.close();
  }

  /**
   * Sizes the buffer from available() on a freshly opened stream, then loops because one read may
   * return fewer bytes than asked; the loop also stops on a zero or negative count, and the assert
   * catches a stream that ended early.
   */
  private static byte[] read(DataStoreConnection connection, String name) throws Exception {
    FileStream stream = connection.openFileStream(name);
    byte[] data = new byte[stream.available()];
    int total = 0;
    int count;
    while (total < data.length && (count = stream.read(data, total, data.length - total)) > 0)
      total += count;
    stream.close();
    assertEquals(data.length, total);
    return data;
  }

  /** J82 */
  @Test
  public void createsAStoreFile() throws Exception {
    DataStore store = new DataStore();
    store.setFileName(path("created"));
    store.setUserName("tester");
    store.setBlockSize(8);
    store.create();
    assertTrue(store.isOpen());
    assertEquals(8, store.getBlockSize());
    store.shutdown();
    File file = new File(path("created.jds"));
    assertTrue(file.exists());
    // With a block size of 8 the file length must come out as a whole multiple of 8192 bytes.
    assertEquals(0, file.length() % 8192);

    DataStore reopened = new DataStore();
    // Opening by the name with its .jds extension reaches the same file, and the block size comes
    // back from the file, not from a setter.
    reopened.setFileName(path("created.jds"));
    reopened.open();
    assertEquals(8, reopened.getBlockSize());
    assertEquals(0x40000, reopened.getVersion());
    reopened.shutdown();
  }

  /** J83 */
  @Test
  public void opensSeveralConnections() throws Exception {
    DataStore store = create("shared");
    DataStoreConnection first = new DataStoreConnection();
    first.setFileName(path("shared"));
    first.setUserName("one");
    first.open();
    DataStoreConnection second = new DataStoreConnection();
    second.setFileName(path("shared"));
    second.setUserName("two");
    second.open();
    // Connections naming the same file share the store object already open, so the identity check
    // holds and a stream written through one is read through the other.
    assertTrue(first.getDataStore() == store && second.getDataStore() == store);
    write(first, "note", "written by one".getBytes());
    assertEquals("written by one", new String(read(second, "note")));
    assertEquals(0x40000, second.getVersion());
    // Closing both connections leaves the store itself open; only shutdown closes it.
    first.close();
    assertFalse(first.isOpen());
    assertTrue(second.isOpen());
    second.close();
    assertTrue(store.isOpen());

    // A copy taken while the store was open is still marked open: the listeners are asked.
    File copy = new File(path("copy.jds"));
    Files.copy(new File(path("shared.jds")).toPath(), copy.toPath());
    store.shutdown();
    final List codes = new ArrayList();
    DataStore refused = new DataStore();
    refused.setFileName(copy.getPath());
    // The listener records each response code and cancels, so the open must fail; exactly one
    // question, with code 5, is expected.
    refused.addResponseListener(new ResponseListener() {
      public void response(ResponseEvent event) {
        codes.add(new Integer(event.getCode()));
        event.cancel();
      }
    });
    try {
      refused.open();
      fail("opened a store still marked open");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_ALREADY_OPEN, e.getErrorCode());
    }
    assertEquals(1, codes.size());
    assertEquals(new Integer(5), codes.get(0));
    DataStore accepted = new DataStore();
    accepted.setFileName(copy.getPath());
    // Answering ok lets the open go ahead on the same copy.
    accepted.addResponseListener(new ResponseListener() {
      public void response(ResponseEvent event) {
        event.ok();
      }
    });
    // Pages still in use when the copy was taken may be missing from it, so only the open is
    // checked.
    accepted.open();
    assertTrue(accepted.isOpen());
    accepted.shutdown();
  }

  /** J85 */
  @Test
  public void writesAndReadsFileStreams() throws Exception {
    DataStore store = create("streams");
    // 30000 bytes of i * 7 cut to a byte span several blocks, so a misplaced block shows as a
    // mismatch.
    byte[] big = new byte[30000];
    for (int i = 0; i < big.length; i++)
      big[i] = (byte) (i * 7);
    // DataStore is passed where the helper takes a DataStoreConnection, so one store serves as its
    // own connection.
    write(store, "big", big);
    // writeObject keeps a serializable object as a stream, read back by readObject after
    // reopening.
    store.writeObject("list", new ArrayList(java.util.Arrays.asList(new String[] {"a", "b"})));
    store.shutdown();

    DataStore reopened = new DataStore();
    reopened.setFileName(path("streams"));
    reopened.open();
    assertTrue(reopened.fileExists("big"));
    // A file stream counts for fileExists but not for tableExists.
    assertFalse(reopened.tableExists("big"));
    assertArrayEquals(big, read(reopened, "big"));
    FileStream stream = reopened.openFileStream("big");
    stream.seek(20000);
    // After seek(20000) the bytes left are 30000 - 20000 = 10000.
    assertEquals(10000, stream.available());
    stream.mark(0);
    int value = stream.read();
    // read() returns the byte as 0..255, so the stored signed byte is masked before comparing.
    assertEquals(big[20000] & 0xff, value);
    // reset goes back to the position marked before the read, so the same byte comes back.
    stream.reset();
    assertEquals(value, stream.read());
    stream.close();
    assertEquals("[a, b]", reopened.readObject("list").toString());
    reopened.shutdown();
  }

  /** J86 */
  @Test
  public void managesTheDirectory() throws Exception {
    DataStore store = create("directory");
    write(store, "one", "1".getBytes());
    write(store, "two", "22".getBytes());
    store.renameStream("two", "second");
    // Deleting keeps the entry in the directory, marked deleted, which the undelete below depends
    // on.
    store.deleteStream("one");
    assertFalse(store.fileExists("one"));
    assertTrue(store.fileExists("second"));

    // openDirectory gives a StorageDataSet with one row per stream; closeDirectory must follow it.
    StorageDataSet directory = store.openDirectory();
    List names = new ArrayList();
    boolean undeleted = false;
    directory.first();
    // Walks rows until next() reports no further row; the break ends the loop even if the cursor
    // stays in bounds on the last row.
    while (directory.inBounds()) {
      String name = directory.getString("StoreName");
      // Each entry is recorded as state, name and length: the live second with its 2 bytes and the
      // deleted one with its 1 byte give the asserted list, with different states.
      names.add(directory.getShort("State") + " " + name + " " + directory.getLong("Length"));
      if (name.equals("one")) {
        assertEquals(8192, directory.getShort("Type"));
        assertEquals("one", store.getStreamProperties(directory).name);
        // undeleteStream acts on the directory row under the cursor, so it is called while
        // positioned on one.
        undeleted = store.undeleteStream(directory);
      }
      if (!directory.next())
        break;
    }
    store.closeDirectory();
    assertEquals("[1 second 2, 4 one 1]", names.toString());
    assertTrue(undeleted);
    // The undeleted stream keeps its original single byte.
    assertEquals("1", new String(read(store, "one")));
    store.shutdown();
  }

  /** J96 */
  @Test
  public void dumps() throws Exception {
    DataStore store = create("dumps");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(bytes, true);
    // A store without a TxManager has no locks to report, so nothing is printed.
    store.dumpLocks(out);
    assertEquals(0, bytes.size());
    try {
      // Dumping the log needs a TxManager; the message must say not transactional.
      store.dumpTxLog(out, 0);
      fail("a log dumped without a TxManager");
    }
    catch (TxException e) {
      assertTrue(e.getMessage().indexOf("not transactional") > 0);
    }
    store.shutdown();
    // Dumper.dump is static and needs no open store; the label starts the text and the bytes
    // appear in hex, 41 and 43 for A and C.
    Dumper.dump(out, "bytes", "ABC".getBytes(), 0, 3);
    String text = bytes.toString();
    assertTrue(text.startsWith("bytes:"));
    assertTrue(text.indexOf("41") > 0 && text.indexOf("43") > 0);
  }

  /** J97 */
  @Test
  public void designTime() throws Exception {
    // Design-time mode is global, so it is set inside try and both flags are cleared in finally,
    // keeping it from leaking into other tests.
    Beans.setDesignTime(true);
    try {
      DataStoreConnection connection = new DataStoreConnection();
      connection.setFileName(path("designed"));
      // In design time open makes the file when it is missing, with no create call, and turns on
      // DataStore.designMode.
      connection.open();
      assertTrue(connection.isOpen());
      assertTrue(DataStore.designMode);
      DataStore store = connection.getDataStore();
      connection.close();
      assertTrue(new File(path("designed.jds")).exists());

      // With commit on demand set, commit returns true on a store with no TxManager, where
      // reportsWrongCalls shows commit otherwise throws TxException.
      DesignerHelp.setCommitOnDemand(store, true);
      store.open();
      assertTrue(store.commit());
      store.shutdown();
    }
    finally {
      Beans.setDesignTime(false);
      DataStore.designMode = false;
    }
  }

  @Test
  public void reportsWrongCalls() throws Exception {
    DataStore missing = new DataStore();
    missing.setFileName(path("missing"));
    try {
      // A missing file fails with DATASTORE_NOT_FOUND and is not created as a side effect.
      missing.open();
      fail("opened a missing file");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_NOT_FOUND, e.getErrorCode());
    }
    assertFalse(new File(path("missing.jds")).exists());

    create("exists").shutdown();
    try {
      // The second create over the file just shut down must fail and name the file as already
      // existing.
      create("exists");
      fail("created over an existing file");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_EXISTS, e.getErrorCode());
      assertTrue(e.getMessage().indexOf("already exists") > 0);
    }

    DataStore store = new DataStore();
    store.setFileName(path("exists"));
    store.open();
    try {
      store.openFileStream("nothing");
      fail("opened a stream that does not exist");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.STREAM_NOT_FOUND, e.getErrorCode());
      assertTrue(e.getMessage().startsWith("nothing stream not found"));
    }
    try {
      // Commit with no TxManager must throw TxException; the empty catch is the expected path.
      store.commit();
      fail("committed without a TxManager");
    }
    catch (TxException e) {
    }
    store.shutdown();
  }

  @Test
  public void transactionsNeedALicence() throws Exception {
    DataStore store = new DataStore();
    store.setFileName(path("licensed"));
    store.setTxManager(new TxManager());
    try {
      // A TxManager with no licence stops create before any file is written.
      store.create();
      fail("created a transactional store without a licence");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_IS_UNLICENSED, e.getErrorCode());
    }
    assertFalse(new File(path("licensed.jds")).exists());

    // A TxManager set on a plain store would make it transactional: it is not opened either.
    create("plain").shutdown();
    File plain = new File(path("plain.jds"));
    byte[] unchanged = Files.readAllBytes(plain.toPath());
    DataStore withTx = new DataStore();
    withTx.setFileName(plain.getPath());
    // A TxManager set on an existing plain store is refused on open, and the file bytes compare
    // equal afterwards.
    withTx.setTxManager(new TxManager());
    try {
      withTx.open();
      fail("opened a store with a TxManager without a licence");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_IS_UNLICENSED, e.getErrorCode());
    }
    assertArrayEquals(unchanged, Files.readAllBytes(plain.toPath()));

    // A file marked transactional (byte 24 of its header) is not opened, and not written to.
    create("marked").shutdown();
    File file = new File(path("marked.jds"));
    RandomAccessFile raw = new RandomAccessFile(file, "rw");
    raw.seek(24);
    raw.write(1);
    raw.close();
    byte[] before = Files.readAllBytes(file.toPath());
    DataStore marked = new DataStore();
    marked.setFileName(file.getPath());
    try {
      marked.open();
      fail("opened a transactional store without a licence");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.DATASTORE_IS_UNLICENSED, e.getErrorCode());
    }
    assertArrayEquals(before, Files.readAllBytes(file.toPath()));
  }

  /** Bytes written over the middle of a file stream, across several blocks, land in place. */
  @Test
  public void overwritesAcrossBlocksOfAFileStream() throws Exception {
    DataStore store = create("overwrite");
    // Each byte is i cut to a byte, so a shifted write shows as a mismatch.
    byte[] data = new byte[30000];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) i;
    write(store, "f", data);
    byte[] patch = new byte[20000];
    for (int i = 0; i < patch.length; i++)
      patch[i] = (byte) (i * 7 + 3);
    FileStream stream = store.openFileStream("f");
    // The patch covers offsets 100 to 20099 of the 30000-byte stream, so the write starts and ends
    // inside blocks.
    stream.seek(100);
    stream.write(patch, 0, patch.length);
    stream.close();
    // The expected content is the original with that same range replaced.
    System.arraycopy(patch, 0, data, 100, patch.length);
    assertArrayEquals(data, read(store, "f"));
    store.shutdown();
  }
}
