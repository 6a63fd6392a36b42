/*
 * Tests transactional behaviour on stores kept in a temporary folder: commit visibility across
 * connections, a refused unique key that leaves the rest of the transaction intact, rollback, lock
 * timeouts, read-only snapshots and recovery from files copied mid-run. The helpers create a store
 * with a TxManager set before createStore, open extra connections with a 200 ms lock wait, and
 * write, overwrite or read whole named file streams. Each test shuts down or closes every store
 * and connection it opens. Tests that reopen a store set no TxManager, so whatever they find comes
 * from the files alone.
 */
package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.ResponseListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.Variant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Transactional stores (J87). Transactional use needs a licence, which DataStore asks for on its
 * public paths (DataStoreTest.transactionsNeedALicence); these tests start behind that check, at
 * the package's createStore and openStore.
 */
public class TxTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Resolving every name inside the per-test folder keeps each store, and the log files written
   * beside it, apart from other tests and deletes them afterwards.
   */
  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  /**
   * The TxManager must be set before createStore so that the new file is created as a
   * transactional store.
   */
  private DataStore create(String name) throws Exception {
    DataStore store = new DataStore();
    store.setFileName(path(name));
    store.setUserName("tester");
    store.setTxManager(new TxManager());
    store.createStore();
    return store;
  }

  private DataStoreConnection connect(String name, String user) throws Exception {
    DataStoreConnection connection = new DataStoreConnection();
    connection.setFileName(path(name));
    connection.setUserName(user);
    // The 200 ms wait is the lower bound that timesOutWaitingForALock measures its elapsed time
    // against.
    connection.setLockWaitTime(200);
    connection.open();
    return connection;
  }

  private static void write(DataStoreConnection connection, String name, String text) throws Exception {
    FileStream stream = connection.createFileStream(name);
    stream.write(text.getBytes(), 0, text.length());
    stream.close();
  }

  /**
   * Unlike write, this opens an existing stream and writes from its start, so a text of the same
   * length ("kept" to "KEPT", "first" to "FIRST") replaces the whole content.
   */
  private static void overwrite(DataStoreConnection connection, String name, String text) throws Exception {
    FileStream stream = connection.openFileStream(name);
    stream.write(text.getBytes(), 0, text.length());
    stream.close();
  }

  private static String read(DataStoreConnection connection, String name) throws Exception {
    FileStream stream = connection.openFileStream(name);
    // The buffer is sized from available(), so one read call returns the whole stream as a String.
    byte[] data = new byte[stream.available()];
    stream.read(data, 0, data.length);
    stream.close();
    return new String(data);
  }

  @Test
  public void commits() throws Exception {
    DataStore store = create("commit");
    DataStoreConnection other = connect("commit", "other");
    write(store, "a", "first");
    assertTrue(store.commit());
    assertEquals("first", read(other, "a"));
    other.close();
    store.shutdown();
    // Shutting down leaves a log file named after the store next to it, which shows the commit
    // went through the log.
    assertTrue(new File(path("commit_LOGA_0000000000")).exists());

    DataStore again = new DataStore();
    again.setFileName(path("commit"));
    again.setUserName("tester");
    again.openStore();
    // No TxManager was set on this instance, so finding one proves the transactional setting was
    // stored in the file.
    assertTrue(again.getTxManager() != null);
    assertEquals("first", read(again, "a"));
    again.shutdown();
  }

  private static TableDataSet table(DataStoreConnection connection, String name, Column column) throws Exception {
    TableDataSet table = new TableDataSet();
    // A null column opens an existing table with its stored columns, which is how the reopened
    // store reads back its tables.
    if (column != null)
      table.setColumns(new Column[] {column});
    table.setStore(connection);
    table.setStoreName(name);
    table.open();
    return table;
  }

  /** A duplicate key on a unique index is refused, and the transaction's other changes stay. */
  @Test
  public void duplicateKeyKeepsTheOtherChanges() throws Exception {
    DataStore store = create("duplicate");
    TableDataSet notes = table(store, "Notes", new Column("Text", null, Variant.STRING));
    TableDataSet parts = table(store, "Parts", new Column("Id", null, Variant.INT));
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    // Ids 7, 8, 7: the commit before 8 starts a new transaction holding the note and row 8, and
    // the second 7 fails inside that same transaction.
    for (int id : new int[] {7, 8, 7}) {
      if (id == 8) {
        store.commit();
        notes.insertRow(false);
        notes.setString("Text", "kept");
        notes.post();
      }
      parts.insertRow(false);
      parts.setInt("Id", id);
      try {
        parts.post();
      }
      catch (DataSetException e) {
        assertEquals("The row has the same key as another row in the unique index byId.", e.getMessage());
        // Cancelling drops the refused insert row, so the row count counts only the posted 7 and
        // 8.
        parts.cancel();
      }
    }
    assertEquals(2, parts.getRowCount());
    store.commit();
    notes.close();
    parts.close();
    store.shutdown();

    DataStore again = new DataStore();
    again.setFileName(path("duplicate"));
    again.setUserName("tester");
    again.openStore();
    // One note and two parts after reopening show the failed post undid neither the note nor row
    // 8.
    assertEquals(1, table(again, "Notes", null).getRowCount());
    assertEquals(2, table(again, "Parts", null).getRowCount());
    again.shutdown();
  }

  @Test
  public void rollsBack() throws Exception {
    DataStore store = create("rollback");
    write(store, "a", "kept");
    store.commit();
    // Both the new stream b and the overwrite of a belong to the uncommitted transaction, though
    // this connection already sees "KEPT".
    write(store, "b", "dropped");
    overwrite(store, "a", "KEPT");
    assertEquals("KEPT", read(store, "a"));
    assertTrue(store.rollback());
    assertEquals("kept", read(store, "a"));
    assertFalse(store.fileExists("b"));
    store.shutdown();
  }

  @Test
  public void timesOutWaitingForALock() throws Exception {
    DataStore store = create("locks");
    write(store, "a", "one");
    store.commit();
    DataStoreConnection one = connect("locks", "one");
    DataStoreConnection two = connect("locks", "two");
    // Connection one holds an uncommitted write lock on a, so two's read waits and then fails.
    write(one, "a", "changed");
    long start = System.currentTimeMillis();
    try {
      read(two, "a");
      fail("read a stream another connection writes");
    }
    catch (TxException e) {
      assertEquals(TxException.LOCK_TIMEOUT, e.getErrorCode());
      assertEquals("two connection encountered lock timeout for a stream.  Lock held by one connection",
                   e.getMessage());
    }
    assertTrue(System.currentTimeMillis() - start >= 200);
    // Committing releases one's lock, so the same read from two now succeeds and sees the
    // committed text.
    one.commit();
    assertEquals("changed", read(two, "a"));
    one.close();
    two.close();
    store.shutdown();
  }

  @Test
  public void readsASnapshot() throws Exception {
    DataStore store = create("snapshot");
    write(store, "a", "old");
    store.commit();
    DataStoreConnection reader = new DataStoreConnection();
    reader.setFileName(path("snapshot"));
    reader.setUserName("reader");
    reader.setReadOnlyTx(true);
    reader.setReadOnlyTxDelay(300);
    reader.open();
    // This first commit fixes the reader's snapshot before the store changes a and adds b.
    reader.commit();
    overwrite(store, "a", "new");
    write(store, "b", "added");
    store.commit();
    assertEquals("old", read(reader, "a"));
    assertFalse(reader.fileExists("b"));
    // A commit within the 300 ms delay still leaves the reader on the old snapshot.
    reader.commit();
    assertEquals("old", read(reader, "a"));
    // Sleeping 350 ms, longer than the 300 ms delay, lets the next commit move the reader to the
    // current state.
    Thread.sleep(350);
    reader.commit();
    assertEquals("new", read(reader, "a"));
    assertTrue(reader.fileExists("b"));
    reader.close();
    store.shutdown();
  }

  private static void copy(File from, File to) throws Exception {
    to.mkdirs();
    // Only plain files are copied, so the second copy into undo skips the redo folder already
    // inside the root.
    for (File file : from.listFiles())
      if (file.isFile())
        Files.copy(file.toPath(), new File(to, file.getName()).toPath());
  }

  /**
   * A crash is a copy of the files taken while the store runs: the log has the last commit, and
   * the store file has the pages the last checkpoint wrote.
   */
  @Test
  public void recoversAfterACrash() throws Exception {
    DataStore store = create("crash");
    write(store, "a", "first");
    store.commit();
    store.attach(store.getTxManager());
    overwrite(store, "a", "FIRST");
    store.commit();
    // The redo copy is taken just after FIRST is committed; the undo copy below also holds the
    // uncommitted b and "xxxxx".
    copy(folder.getRoot(), new File(folder.getRoot(), "redo"));
    write(store, "b", "not committed");
    overwrite(store, "a", "xxxxx");
    store.attach(store.getTxManager());
    copy(folder.getRoot(), new File(folder.getRoot(), "undo"));
    store.rollback();
    store.shutdown();

    for (String crash : new String[] {"redo", "undo"}) {
      final List codes = new ArrayList();
      DataStore again = new DataStore();
      again.setFileName(new File(new File(folder.getRoot(), crash), "crash.jds").getPath());
      again.setUserName("tester");
      // The listener records each event code in order and answers it with ok, so opening goes on
      // unattended.
      again.addResponseListener(new ResponseListener() {
        public void response(ResponseEvent event) {
          codes.add(new Integer(event.getCode()));
          event.ok();
        }
      });
      again.openStore();
      // Both copies raise the same three codes in the same order, and both come back to committed
      // FIRST with no b.
      assertEquals("[5, 11, 10]", codes.toString());
      assertEquals("FIRST", read(again, "a"));
      assertFalse(again.fileExists("b"));
      again.shutdown();
    }
  }
}
