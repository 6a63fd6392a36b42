/*
 * Checks tables kept in store files with no TxManager. It covers creating and restructuring
 * TableDataSets, sorts and locates, pending changes and duplicate keys. It also covers stream
 * verification, copying streams between stores, and loading tables from a text file or a JDBC
 * database. The table helper attaches a TableDataSet to a store by name, set picks a Variant
 * setter from a value's Java type, and rows renders one column in the current sort order. Several
 * tests shut a store down and open it again, so data, columns and indexes are checked as read back
 * from the file.
 */
package com.borland.datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.dbtools.datastoreexplorer.DataStorePump;
import com.borland.dbtools.datastoreexplorer.TableDesc;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ResponseEvent;
import com.borland.dx.dataset.ResponseListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TableDataSet;
import com.borland.dx.dataset.TextDataFile;
import com.borland.dx.dataset.Variant;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tables in stores without a TxManager: keep, verify, copy, load from text and from a JDBC
 * database (jobs J84, J88, J89, J90, J91).
 */
public class TableTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private String path(String name) {
    return new File(folder.getRoot(), name).getPath();
  }

  private DataStore create(String name) throws DataSetException {
    DataStore store = new DataStore();
    store.setFileName(path(name));
    store.setUserName("tester");
    store.create();
    return store;
  }

  /**
   * Opens an existing store by its base name; it fails if the file is missing.
   */
  private DataStore open(String name) throws DataSetException {
    DataStore store = new DataStore();
    store.setFileName(path(name));
    store.open();
    return store;
  }

  /**
   * With null columns the table takes the layout already stored under that name; columns must be
   * set before open.
   */
  private static TableDataSet table(DataStoreConnection store, String name, Column[] columns) throws Exception {
    TableDataSet table = new TableDataSet();
    if (columns != null)
      table.setColumns(columns);
    table.setStore(store);
    table.setStoreName(name);
    table.open();
    return table;
  }

  /**
   * Columns with no caption, names and types matched by index.
   */
  private static Column[] columns(String[] names, int[] types) throws DataSetException {
    Column[] columns = new Column[names.length];
    for (int i = 0; i < columns.length; i++)
      columns[i] = new Column(names[i], null, types[i]);
    return columns;
  }

  /**
   * Picks the Variant setter from the value's Java class; byte arrays become an input stream, and
   * anything unmatched is stored as an object.
   */
  private static void set(DataSet row, String column, Object value) throws DataSetException {
    Variant v = new Variant();
    if (value instanceof byte[])
      v.setInputStream(new ByteArrayInputStream((byte[]) value));
    else if (value instanceof Short)
      v.setShort(((Short) value).shortValue());
    else if (value instanceof Integer)
      v.setInt(((Integer) value).intValue());
    else if (value instanceof Long)
      v.setLong(((Long) value).longValue());
    else if (value instanceof Float)
      v.setFloat(((Float) value).floatValue());
    else if (value instanceof Double)
      v.setDouble(((Double) value).doubleValue());
    else if (value instanceof BigDecimal)
      v.setBigDecimal((BigDecimal) value);
    else if (value instanceof Boolean)
      v.setBoolean(((Boolean) value).booleanValue());
    else if (value instanceof java.sql.Date)
      v.setDate((java.sql.Date) value);
    else if (value instanceof java.sql.Time)
      v.setTime((java.sql.Time) value);
    else if (value instanceof java.sql.Timestamp)
      v.setTimestamp((java.sql.Timestamp) value);
    else if (value instanceof String)
      v.setString((String) value);
    else
      v.setObject(value);
    row.setVariant(column, v);
  }

  private static Variant get(DataSet row, String column) throws DataSetException {
    Variant v = new Variant();
    row.getVariant(column, v);
    return v;
  }

  /** The values of one column, row by row. */
  private static String rows(DataSet rows, String column) throws DataSetException {
    List values = new ArrayList();
    for (rows.first(); rows.inBounds(); rows.next())
      values.add(get(rows, column).toString());
    return values.toString();
  }

  private static String text(int length, char c) {
    char[] chars = new char[length];
    Arrays.fill(chars, c);
    return new String(chars);
  }

  /** J84 */
  @Test
  public void keepsTables() throws Exception {
    DataStore store = create("tables");
    int[] types = {Variant.SHORT, Variant.INT, Variant.LONG, Variant.FLOAT, Variant.DOUBLE, Variant.BIGDECIMAL,
        Variant.BOOLEAN, Variant.DATE, Variant.TIME, Variant.TIMESTAMP, Variant.STRING, Variant.OBJECT, Variant.INPUTSTREAM};
    String[] names = {"Small", "Id", "Big", "Ratio", "Price", "Total", "Done", "Day", "At", "Stamp", "Name", "Tags", "Data"};
    TableDataSet parts = table(store, "Parts", columns(names, types));
    // words[3] is 9000 chars long, so a long string must be kept and read back whole.
    String[] words = {"bolt", "Nut", "axle", text(9000, 'w')};
    for (int i = 0; i < words.length; i++) {
      parts.insertRow(false);
      // For row i, Id is 10 - i (10, 9, 8, 7), Data is i * 10000 zero bytes and the other values
      // vary with i, so later asserts can identify a row by its Id.
      Object[] values = {new Short((short) i), new Integer(10 - i), new Long(i * 10000000000L), new Float(i / 4f),
          new Double(i * 1.5), new BigDecimal("12.3" + i), Boolean.valueOf(i == 1), java.sql.Date.valueOf("2024-01-0" + (i + 1)),
          java.sql.Time.valueOf("10:0" + i + ":00"), java.sql.Timestamp.valueOf("2024-01-02 10:00:00.5"), words[i],
          new ArrayList(Arrays.asList(new String[] {"t" + i})), new byte[i * 10000]};
      for (int c = 0; c < names.length; c++)
        set(parts, names[c], values[c]);
      parts.post();
    }
    // Clears the pending status of the four inserts, so only the changes below count as inserted,
    // updated or deleted.
    parts.resetPendingStatus();
    parts.first();
    // The first row (Id 10, bolt) becomes pin, and the next one (Id 9, Nut) is deleted.
    parts.editRow();
    parts.setString("Name", "pin");
    parts.post();
    parts.next();
    parts.deleteRow();
    parts.insertRow(false);
    parts.setInt("Id", 20);
    parts.setString("Name", "gear");
    parts.post();

    // Ids left are 10, 8, 7 and the new 20; ascending they read 7, 8, 10, 20.
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    assertEquals("[7, 8, 10, 20]", rows(parts, "Id"));
    // Descending by name the order is the w string, pin, gear, axle, i.e. Ids 7, 10, 20, 8.
    parts.setSort(new SortDescriptor("byName", new String[] {"Name"}, new boolean[] {true}, null, 0));
    assertEquals("[7, 10, 20, 8]", rows(parts, "Id"));
    parts.setSort(new SortDescriptor("byNameCi", new String[] {"Name"}, null, null, 1));
    // Under byNameCi, locating GEAR with these options must find the row stored as gear.
    DataRow find = new DataRow(parts, "Name");
    find.setString("Name", "GEAR");
    assertTrue(parts.locate(find, 0x20 | 0x08));
    assertEquals(20, parts.getInt("Id"));
    // A locate by Id while sorted by name still finds Id 8, axle.
    find = new DataRow(parts, "Id");
    find.setInt("Id", 8);
    assertTrue(parts.locate(find, 0x20));
    assertEquals("axle", parts.getString("Name"));

    DataSetView changes = new DataSetView();
    parts.getInsertedRows(changes);
    assertEquals("[gear]", rows(changes, "Name"));
    changes = new DataSetView();
    parts.getUpdatedRows(changes);
    assertEquals("[pin]", rows(changes, "Name"));
    changes = new DataSetView();
    parts.getDeletedRows(changes);
    assertEquals("[Nut]", rows(changes, "Name"));
    changes.close();

    // Adding a column flags a restructure, which rewrites the table before it is closed.
    parts.addColumn(new Column("Note", null, Variant.STRING));
    assertTrue(parts.getNeedsRestructure());
    parts.restructure();
    parts.close();
    store.shutdown();

    store = open("tables");
    parts = new TableDataSet();
    parts.setStore(store);
    parts.setStoreName("Parts");
    // Setting the sort before open makes the first listing come out by Id.
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    parts.open();
    // The 13 original columns plus Note.
    assertEquals(14, parts.getColumnCount());
    assertEquals("[7, 8, 10, 20]", rows(parts, "Id"));
    // First by Id is Id 7, the i = 3 row, holding the long name and 3 * 10000 = 30000 data bytes.
    parts.first();
    assertEquals(words[3], parts.getString("Name"));
    InputStream data = get(parts, "Data").getInputStream();
    int length = 0;
    while (data.read() >= 0)
      length++;
    assertEquals(30000, length);
    // Id 8 is the i = 2 row, so each value is the one built with i = 2.
    parts.next();
    assertEquals("12.32", get(parts, "Total").toString());
    assertEquals("2024-01-03", get(parts, "Day").toString());
    assertEquals("10:02:00", get(parts, "At").toString());
    assertEquals("[t2]", get(parts, "Tags").getObject().toString());
    parts.close();
    store.shutdown();
  }

  /** J88 */
  @Test
  public void verifiesStores() throws Exception {
    DataStore store = create("verified");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id", "Name"}, new int[] {Variant.INT, Variant.STRING}));
    // 300 rows and a sort give the table an index, and a 20000-byte file stream adds a stream of
    // another kind for the verifier.
    for (int i = 0; i < 300; i++) {
      parts.insertRow(false);
      parts.setInt("Id", i);
      parts.setString("Name", "part " + i);
      parts.post();
    }
    parts.setSort(new SortDescriptor("byName", new String[] {"Name"}, null, null, 0));
    FileStream file = store.createFileStream("notes");
    file.write(new byte[20000], 0, 20000);
    file.close();
    ByteArrayOutputStream report = new ByteArrayOutputStream();
    // verify returns the error count, 0 for a good store; with PROGRESS the report names each
    // stream and its type.
    assertEquals(0, StreamVerifier.verify(store, new PrintStream(report, true), StreamVerifier.PROGRESS, 10));
    assertTrue(report.toString().indexOf("Parts Type TABLE_STREAM(8000)") > 0);
    // verify also takes a single open table.
    assertEquals(0, StreamVerifier.verify(parts, new PrintStream(report, true), 0, 10));
    parts.close();
    // The DATA flag prints the rows of the good store and counts no error.
    report = new ByteArrayOutputStream();
    assertEquals(0, StreamVerifier.verify(store, new PrintStream(report, true), StreamVerifier.DATA, 10));
    // The DATA report prints key values, such as the one for the last row, 299.
    assertTrue(report.toString(), report.toString().indexOf("keyValue :299:299:part 299") > 0);
    store.shutdown();

    // A block that names another stream as its owner is reported.
    File copy = new File(path("damaged.jds"));
    Files.copy(new File(path("verified.jds")).toPath(), copy.toPath());
    // Only the copy is changed; verified.jds stays as it was.
    RandomAccessFile raw = new RandomAccessFile(copy, "rw");
    raw.seek(raw.length() - 4096 + 11);
    raw.writeInt(999);
    raw.close();
    store = open("damaged");
    report = new ByteArrayOutputStream();
    // The damaged copy still opens; verify counts at least one error and prints the found value
    // 999.
    assertTrue(StreamVerifier.verify(store, new PrintStream(report, true), 0, 10) > 0);
    assertTrue(report.toString().indexOf("Found:  999") > 0);
    store.shutdown();
  }

  /** J84: a restructure keeps the indexes that are not the current sort, a unique one enforced. */
  @Test
  public void restructureKeepsIndexes() throws Exception {
    DataStore store = create("restructured");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id", "Name"}, new int[] {Variant.INT, Variant.STRING}));
    // byId uses option 2, which the engine enforces as a unique index per the message below.
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    parts.insertRow(false);
    parts.setInt("Id", 7);
    parts.post();
    // Switching the sort to byName before restructure leaves byId as an index that is not the
    // current sort, and it must survive the rewrite.
    parts.setSort(new SortDescriptor("byName", new String[] {"Name"}, null, null, 0));
    parts.addColumn(new Column("Note", null, Variant.STRING));
    parts.restructure();
    parts.insertRow(false);
    parts.setInt("Id", 7);
    try {
      parts.post();
      fail("posted a second row with Id 7");
    }
    catch (DataSetException e) {
      assertEquals("The row has the same key as another row in the unique index byId.", e.getMessage());
    }
    // cancel discards the rejected pending row before the table is closed.
    parts.cancel();
    parts.close();
    store.shutdown();
  }

  /** J89 */
  @Test
  public void copiesStreams() throws Exception {
    DataStore store = create("source");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id", "Name"}, new int[] {Variant.INT, Variant.STRING}));
    // Row 3 gets a 9000-char name, checked again after the copy.
    for (int i = 0; i < 50; i++) {
      parts.insertRow(false);
      parts.setInt("Id", i);
      parts.setString("Name", i == 3 ? text(9000, 'q') : "part " + i);
      parts.post();
    }
    parts.setSort(new SortDescriptor("byName", new String[] {"Name"}, null, null, 0));
    parts.close();
    // Twenty 20000-byte streams are written and then deleted, leaving their space in the source
    // file but no live stream.
    for (int i = 0; i < 20; i++) {
      FileStream file = store.createFileStream("old/" + i);
      file.write(new byte[20000], 0, 20000);
      file.close();
      store.deleteStream("old/" + i);
    }
    FileStream file = store.createFileStream("notes");
    file.write("kept".getBytes(), 0, 4);
    file.close();

    // Pack: the streams in use go to a new store, without the space of the deleted ones.
    DataStore packed = create("packed");
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Copies every stream matching * from the source root to the packed root, writing a line to
    // the log for each copy.
    store.copyStreams("", "*", packed, "", 0, new PrintStream(log, true));
    assertTrue(log.toString().indexOf("Copying notes to notes") >= 0);
    assertEquals(0, StreamVerifier.verify(packed, new PrintStream(log, true), 0, 10));
    packed.shutdown();
    store.shutdown();
    // The packed file must be under half the source length, because the space of the deleted
    // streams is not copied.
    assertTrue(new File(path("packed.jds")).length() < new File(path("source.jds")).length() / 2);

    packed = open("packed");
    parts = table(packed, "Parts", null);
    assertEquals(50, parts.getRowCount());
    DataRow find = new DataRow(parts, "Id");
    find.setInt("Id", 3);
    assertTrue(parts.locate(find, 0x20));
    assertEquals(9000, parts.getString("Name").length());
    parts.close();
    assertEquals("kept", new String(read(packed, "notes")));
    assertFalse(packed.fileExists("old/1"));

    // Copying again replaces only with COPY_OVERWRITE; errors are logged with COPY_IGNORE_ERRORS.
    store = open("source");
    // The target prefix copies/ goes before each name, so notes lands as copies/notes.
    store.copyStreams("", "notes", packed, "copies/", 0, null);
    assertEquals("kept", new String(read(packed, "copies/notes")));
    // Copying Parts again onto the existing table with flags 1 | 4 must not throw; its messages go
    // to the log.
    store.copyStreams("", "Parts", packed, "", 1 | 4, new PrintStream(log, true));
    store.shutdown();
    packed.shutdown();
  }

  private static byte[] read(DataStoreConnection store, String name) throws Exception {
    FileStream stream = store.openFileStream(name);
    byte[] data = new byte[stream.available()];
    stream.read(data, 0, data.length);
    stream.close();
    return data;
  }

  /** J90 */
  @Test
  public void loadsTextFiles() throws Exception {
    File text = new File(path("parts.txt"));
    // Has a header line, a quoted field holding a comma, a quoted field with doubled quotes, and
    // an empty last field.
    Files.write(text.toPath(), ("Id,Name,Price,Added\n1,\"bolt, small\",0.25,2024-01-02\n2,nut,0.10,2024-02-03\n"
        + "3,\"washer \"\"flat\"\"\",0.05,\n").getBytes("UTF-8"));
    // The schema sits beside the text file under the same base name; skip=1 drops the header line,
    // and Price gets two decimals.
    Files.write(new File(path("parts.schema")).toPath(),
        "delimiter=,\nskip=1\nId INT\nName STRING\nPrice BIGDECIMAL 10 2\nAdded DATE\n".getBytes("UTF-8"));
    DataStore store = create("imported");
    TextDataFile file = new TextDataFile();
    file.setFileName(text.getPath());
    TableDataSet parts = new TableDataSet();
    // Opening a table that has a data file loads the text into the store table Parts; close and
    // shutdown keep it in the file.
    parts.setDataFile(file);
    parts.setStore(store);
    parts.setStoreName("Parts");
    parts.open();
    parts.close();
    store.shutdown();

    store = open("imported");
    parts = table(store, "Parts", null);
    // The doubled quotes become one quote, and the comma inside quotes stays in the value.
    assertEquals("[bolt, small, nut, washer \"flat\"]", rows(parts, "Name"));
    // 0.10 keeps the scale of two from the schema.
    assertEquals("[0.25, 0.10, 0.05]", rows(parts, "Price"));
    // The empty date field loads as null.
    assertEquals("[2024-01-02, 2024-02-03, null]", rows(parts, "Added"));
    parts.close();
    store.shutdown();
  }

  /** J91 */
  @Test
  public void copiesJdbcTables() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so the pump's
    // own connection sees the table made here.
    String url = "jdbc:h2:mem:pump;DB_CLOSE_DELAY=-1";
    Connection source = DriverManager.getConnection(url, "sa", "");
    Statement statement = source.createStatement();
    // A primary key and a second named index give the pump two indexes to copy.
    statement.execute("create table PARTS (ID int primary key, NAME varchar(40), PRICE decimal(10,2))");
    statement.execute("create index PARTS_NAME on PARTS(NAME)");
    statement.execute("insert into PARTS values (1, 'bolt', 0.25), (2, 'nut', 0.10), (3, 'axle', 9.99)");

    DataStore store = create("pumped");
    Database database = new Database();
    database.setConnection(new ConnectionDescriptor(url, "sa", "", false, "org.h2.Driver", null));
    database.openConnection();
    DataStorePump pump = new DataStorePump();
    pump.setDataStore(store);
    pump.setDatabase(database);
    // getTables lists the database's tables, and PARTS is picked by its name.
    TableDesc[] tables = pump.getTables();
    TableDesc parts = null;
    for (int i = 0; i < tables.length; i++)
      if (tables[i].getTable().equals("PARTS"))
        parts = tables[i];
    // The generated select names the table together with its schema.
    assertTrue(pump.getSelectForTable(parts).endsWith("PUBLIC.PARTS"));
    pump.copyTable("Parts", pump.getSelectForTable(parts), parts, true, false, false);
    database.closeConnection();
    source.close();

    TableDataSet copy = table(store, "Parts", null);
    assertEquals("[bolt, nut, axle]", rows(copy, "NAME"));
    assertEquals("[0.25, 0.10, 9.99]", rows(copy, "PRICE"));
    // A second row with ID 2 must be refused, which shows the primary key came across as a unique
    // index.
    copy.insertRow(false);
    copy.setInt("ID", 2);
    try {
      copy.post();
      fail("the copied primary key took a second row 2");
    }
    catch (DataSetException e) {
      copy.cancel();
    }
    copy.close();
    // The test expects two directory rows of type -16377 after copying a table that had a primary
    // key and one named index.
    StorageDataSet directory = store.openDirectory();
    int indexes = 0;
    for (directory.first(); directory.inBounds(); directory.next())
      if (directory.getShort("Type") == -16377)
        indexes++;
    store.closeDirectory();
    assertEquals(2, indexes);
    store.shutdown();
  }

  @Test
  public void reportsBadInput() throws Exception {
    DataStore store = create("bad");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id", "Name"}, new int[] {Variant.INT, Variant.STRING}));
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    // The first pass posts Id 7; the second repeats it and must fail on the unique byId index, and
    // cancel then drops it, leaving one row.
    for (int i = 0; i < 2; i++) {
      parts.insertRow(false);
      parts.setInt("Id", 7);
      parts.setString("Name", "part " + i);
      try {
        parts.post();
        assertEquals(0, i);
      }
      catch (DataSetException e) {
        assertEquals(1, i);
        assertEquals("The row has the same key as another row in the unique index byId.", e.getMessage());
        parts.cancel();
      }
    }
    assertEquals(1, parts.getRowCount());

    // A change from INT to SHORT may lose values: the engine asks, and a cancel stops it.
    final List codes = new ArrayList();
    // The listener records the code and cancels, which the restructure reports as
    // RESTRUCTURE_PRECISION_LOSS; one response, with code 2, is expected.
    store.addResponseListener(new ResponseListener() {
      public void response(ResponseEvent event) {
        codes.add(new Integer(event.getCode()));
        event.cancel();
      }
    });
    // The clone is the one changed, so the table's own column stays as it was until changeColumn.
    Column narrower = (Column) parts.getColumn("Id").clone();
    narrower.setDataType(Variant.SHORT);
    parts.changeColumn(0, narrower);
    try {
      parts.restructure();
      fail("restructured a narrowing change that was cancelled");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.RESTRUCTURE_PRECISION_LOSS, e.getErrorCode());
      assertEquals("The values in Id column may encounter a loss of precision converting the column data type from INT to SHORT",
          e.getMessage());
    }
    assertEquals("[2]", codes.toString());
    parts.close();

    DataStore target = create("target");
    try {
      // The Java literal is Pa\rts, with a real backslash at offset 2 escaping r, which is not a
      // wildcard, so the pattern is refused.
      store.copyStreams("", "Pa\\rts", target, "", 0, null);
      fail("copied with a bad pattern");
    }
    catch (DataStoreException e) {
      assertEquals(DataStoreException.INVALID_PATTERN, e.getErrorCode());
      assertEquals("Invalid escape sequence in \"Pa\\rts\" pattern at 2 character offset", e.getMessage());
    }
    target.shutdown();
    store.shutdown();
  }

  /** A PRIOR locate on a descending index steps back to the previous match. */
  @Test
  public void locatesPriorOnDescendingIndex() throws Exception {
    DataStore store = create("descending");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id", "Name"}, new int[] {Variant.INT, Variant.STRING}));
    // Ids 1, 2 and 3 get the names a, b, a, so two rows share the name a.
    String[] names = {"a", "b", "a"};
    for (int i = 0; i < names.length; i++) {
      parts.insertRow(false);
      parts.setInt("Id", i + 1);
      parts.setString("Name", names[i]);
      parts.post();
    }
    parts.setSort(new SortDescriptor("byNameDesc", new String[] {"Name"}, new boolean[] {true}, null, 0));
    // Descending puts b first, then both a rows.
    assertEquals("[b, a, a]", rows(parts, "Name"));
    DataRow find = new DataRow(parts, "Name");
    find.setString("Name", "a");
    // With option 0x40 the locate lands on row 2, the second a row, and its Id is kept for
    // comparison.
    assertTrue(parts.locate(find, 0x40));
    assertEquals(2, parts.getRow());
    int last = parts.getInt("Id");
    // Option 0x04 steps back to row 1, the other a row with a different Id; one more step would
    // reach b at row 0, so that locate fails.
    assertTrue(parts.locate(find, 0x04));
    assertEquals(1, parts.getRow());
    assertEquals("a", parts.getString("Name"));
    assertTrue(last != parts.getInt("Id"));
    assertFalse(parts.locate(find, 0x04));
    parts.close();
    store.shutdown();
  }

  /**
   * J84: a unique sort over rows with equal keys keeps the extra rows in Parts$DUPS$, which can
   * be read and dropped, and dropping when there is none does nothing.
   */
  @Test
  public void uniqueSortKeepsTheDuplicatesApart() throws Exception {
    DataStore store = create("duplicates");
    TableDataSet parts = table(store, "Parts", columns(new String[] {"Id"}, new int[] {Variant.INT}));
    // Two rows with Id 7 and one with 8 exist before the unique sort is set.
    for (int id : new int[] {7, 7, 8}) {
      parts.insertRow(false);
      parts.setInt("Id", id);
      parts.post();
    }
    parts.setSort(new SortDescriptor("byId", new String[] {"Id"}, null, null, 2));
    // The unique view shows each key once, and the extra 7 moves to the duplicates table.
    assertEquals("[7, 8]", rows(parts, "Id"));
    StorageDataSet duplicates = store.getStoreInternals().getDuplicates(parts);
    assertEquals("[7]", rows(duplicates, "Id"));
    duplicates.close();
    store.getStoreInternals().deleteDuplicates(parts);
    assertFalse(store.tableExists("Parts$DUPS$"));
    // The second call finds no duplicates table and leaves the table's rows as they were.
    store.getStoreInternals().deleteDuplicates(parts);
    assertEquals("[7, 8]", rows(parts, "Id"));
    parts.close();
    store.shutdown();
  }
}
