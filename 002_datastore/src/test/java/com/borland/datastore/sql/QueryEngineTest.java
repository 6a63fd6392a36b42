/*
 * Runs each kind of SQL statement through QueryEngine on a fresh store per test. Setup creates
 * books (title primary key, pages defaulting to 100) and authors, inserts five books, one with
 * only a title, and two authors. Tests build State objects whose sql is parsed, then bind 1-based
 * parameters, execute, and read updateCount or resultCursor. rows flattens a cursor into text for
 * comparison, assertError checks a QueryError's message, and the store is shut down after each
 * test.
 */
package com.borland.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.Variant;
import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J92: each kind of statement through QueryEngine on a store opened standalone. */
public class QueryEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Recreated before each test and shared by the helpers, so no test sees another's tables.
     */
    private DataStore store;
    private QueryEngine engine;

    @Before
    public void createStoreWithBooks() throws Exception {
        store = new DataStore();
        store.setFileName(new File(folder.getRoot(), "sql.jds").getPath());
        store.setUserName("sql");
        store.create();
        engine = new QueryEngine(store);
        run("CREATE TABLE books (title VARCHAR(40) NOT NULL, author VARCHAR(40), pages INT DEFAULT 100,"
            + " price DECIMAL(6,2), bought DATE, PRIMARY KEY (title))");
        run("CREATE TABLE authors (name VARCHAR(40), born INT)");
        // One parsed State is reused for all four rows; its parameters are overwritten before each
        // execute, and each execute reports one inserted row.
        State insert = parse("INSERT INTO books (title, author, pages, bought) VALUES (?, ?, ?, ?)");
        Object[][] books = { { "Emma", "Austen", 400, java.sql.Date.valueOf("1815-12-23") },
                             { "Persuasion", "Austen", 250, java.sql.Date.valueOf("1817-12-20") },
                             { "Ulysses", "Joyce", 700, java.sql.Date.valueOf("1922-02-02") },
                             { "Dubliners", "Joyce", 150, java.sql.Date.valueOf("1914-06-15") } };
        for (Object[] book : books) {
            for (int i = 0; i < book.length; i++) {
                QueryEngine.setParameter(insert, i + 1, book[i]);
            }
            engine.execute(insert);
            assertEquals(1, insert.updateCount);
        }
        // Giving only a title leaves author, price and bought null and pages at 100, so this is
        // the one book with a null author.
        run("INSERT INTO books (title) VALUES ('Anonymous')");
        run("INSERT INTO authors VALUES ('Austen', 1775)");
        run("INSERT INTO authors (name, born) VALUES ('Joyce', 1882)");
    }

    @After
    public void shutdown() throws Exception {
        store.shutdown();
    }

    private State parse(String sql) throws Exception {
        State state = new State();
        state.sql = sql;
        engine.parse(state);
        return state;
    }

    private State run(String sql, Object... parameters) throws Exception {
        State state = parse(sql);
        // setParameter counts from 1, so array element i binds parameter i + 1; a null element
        // binds SQL NULL, as the authors insert with null shows.
        for (int i = 0; i < parameters.length; i++) {
            QueryEngine.setParameter(state, i + 1, parameters[i]);
        }
        engine.execute(state);
        return state;
    }

    /** The rows of a query, values separated by commas and rows by semicolons. */
    private String rows(String sql, Object... parameters) throws Exception {
        Cursor cursor = run(sql, parameters).resultCursor;
        StringBuilder text = new StringBuilder();
        // first() is false on an empty result, which gives ""; a null value prints as "null".
        for (boolean row = cursor.first(); row; row = cursor.next()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(i == 0 ? "" : ",").append(cursor.getValue(i));
            }
            text.append(';');
        }
        cursor.close();
        return text.toString();
    }

    private void assertError(String message, String sql) throws Exception {
        try {
            run(sql);
            fail(sql);
        } catch (QueryError e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void createTableKeepsTypesDefaultsAndPrimaryKey() throws Exception {
        Cursor cursor = run("SELECT * FROM books").resultCursor;
        Column[] columns = cursor.getColumns();
        cursor.close();
        // VARCHAR maps to STRING and DECIMAL to BIGDECIMAL, in declaration order.
        int[] types = { Variant.STRING, Variant.STRING, Variant.INT, Variant.BIGDECIMAL, Variant.DATE };
        assertEquals(types.length, columns.length);
        for (int i = 0; i < types.length; i++) {
            assertEquals(columns[i].getColumnName(), types[i], columns[i].getDataType());
        }
        assertEquals("Anonymous,null,100;", rows("SELECT title, author, pages FROM books WHERE author IS NULL"));
        try {
            run("INSERT INTO books (title) VALUES ('Emma')");
            fail("a second Emma under the primary key");
        } catch (Exception e) {
            // The duplicate primary key is checked by message text on any Exception, not only
            // QueryError.
            assertTrue(e.getMessage(), e.getMessage().contains("same key"));
        }
        // Identifiers come back upper-cased in messages.
        assertError("Table \"BOOKS\" already exists", "CREATE TABLE books (a INT)");
    }

    @Test
    public void insertTakesParametersDefaultsAndSelects() throws Exception {
        State insert = parse("INSERT INTO authors VALUES (?, ?)");
        // getParameterValue counts from 0, unlike setParameter, and setAssignedNull stores NULL.
        engine.getParameterValue(insert.ast, 0).setString("Woolf");
        engine.getParameterValue(insert.ast, 1).setAssignedNull();
        engine.execute(insert);
        assertEquals(1, insert.updateCount);
        assertEquals(1, run("INSERT INTO authors VALUES (?, ?)", "Eliot", null).updateCount);
        // The SELECT supplies the author and pages of the two matching books, so the insert counts
        // 2 and authors gets rows with born 150 and 700.
        assertEquals(2, run("INSERT INTO authors SELECT author, pages FROM books WHERE author = ?", "Joyce").updateCount);
        assertEquals("Austen,1775;Eliot,null;Joyce,150;Joyce,700;Joyce,1882;Woolf,null;",
                     rows("SELECT name, born FROM authors ORDER BY name, born"));
    }

    @Test
    public void selectFiltersAndSorts() throws Exception {
        // Only 700 and 400 exceed 300, listed in descending order.
        assertEquals("Ulysses,700;Emma,400;", rows("SELECT title, pages FROM books WHERE pages > ? ORDER BY pages DESC", 300));
        // BETWEEN includes its ends; the untitled-author book has 100 pages but is dropped by IS
        // NOT NULL, leaving 150 and 250.
        assertEquals("Dubliners;Persuasion;", rows("SELECT title FROM books WHERE pages BETWEEN 100 AND 300 AND author IS NOT NULL ORDER BY 1"));
        // DISTINCT keeps NULL once, and it sorts after the names here.
        assertEquals("Austen;Joyce;null;", rows("SELECT DISTINCT author FROM books ORDER BY author"));
    }

    @Test
    public void groupByWithAggregates() throws Exception {
        // For example the first author's group is 400 + 250 = 650 pages, with minimum 250 and
        // maximum 400.
        assertEquals("Austen,2,650,250,400;Joyce,2,850,150,700;", rows(
            "SELECT author, COUNT(*), SUM(pages), MIN(pages), MAX(pages) FROM books WHERE author IS NOT NULL GROUP BY author ORDER BY author"));
        // Only the group with 700 + 150 = 850 passes, and its average prints as 425.0; the
        // null-author group sums only 100.
        assertEquals("Joyce,425.0;", rows("SELECT author, AVG(pages) FROM books GROUP BY author HAVING SUM(pages) > 800"));
    }

    @Test
    public void joinsMatchRowsOfTwoTables() throws Exception {
        // The comma join matches books to authors by name; pages > 200 drops the 150-page book,
        // leaving three rows.
        assertEquals("Emma,1775;Persuasion,1775;Ulysses,1882;", rows(
            "SELECT b.title, a.born FROM books b, authors a WHERE b.author = a.name AND b.pages > 200 ORDER BY 1"));
        assertEquals("Dubliners,1882;Ulysses,1882;", rows(
            "SELECT b.title, a.born FROM books b JOIN authors a ON b.author = a.name WHERE a.born > 1800 ORDER BY b.title"));
    }

    @Test
    public void unionAppendsTheRowsOfItsSelects() throws Exception {
        // Five titles and two author names give seven rows, none of them duplicates.
        assertEquals("Anonymous;Austen;Dubliners;Emma;Joyce;Persuasion;Ulysses;",
                     rows("SELECT title FROM books UNION SELECT name FROM authors"));
        // UNION drops duplicate names and keeps the NULL author once.
        assertEquals("Austen;Joyce;null;", rows("SELECT author FROM books UNION SELECT name FROM authors ORDER BY 1"));
        // UNION ALL keeps duplicates: two books by the bound author plus the one author born
        // before 1800 give three rows.
        assertEquals("Austen;Austen;Austen;", rows("SELECT author FROM books WHERE author = ? UNION ALL SELECT name FROM authors WHERE born < ?",
                                                   "Austen", 1800));
        // The ORDER BY orders the whole union, by position or by a column of the last select.
        assertEquals("Joyce,1882;Austen,1775;Emma,400;Persuasion,250;", rows(
            "SELECT title, pages FROM books WHERE author = 'Austen' UNION ALL SELECT name, born FROM authors ORDER BY 2 DESC, name"));
        // A union whose selects differ in column count is refused with this message.
        assertError("Column count doesn't match value count in INSERT statement", "SELECT title, pages FROM books UNION SELECT name FROM authors");
    }

    @Test
    public void likeCastAndFunctions() throws Exception {
        // 'D%' matches one title and '%m%' matches two others, each containing a lowercase m.
        assertEquals("Anonymous;Dubliners;Emma;", rows("SELECT title FROM books WHERE title LIKE 'D%' OR title LIKE '%m%' ORDER BY title"));
        // CAST('12' AS INT) + 1 gives 13, and DECIMAL(6,2) shows 400 as 400.00.
        assertEquals("400,13,1815-12-23,400.00;", rows(
            "SELECT CAST(pages AS VARCHAR(10)), CAST('12' AS INT) + 1, CAST(bought AS VARCHAR(20)), CAST(pages AS DECIMAL(6,2)) FROM books WHERE title = 'Emma'"));
        // On the four-letter title, SUBSTRING from 2 for 3 gives "mma", and POSITION('m') is 2,
        // counting from 1.
        assertEquals("EMMA,austen,mma,4,2,Emma/Austen,x;", rows(
            "SELECT UPPER(title), LOWER(author), SUBSTRING(title FROM 2 FOR 3), CHAR_LENGTH(title), POSITION('m' IN title),"
            + " title || '/' || author, TRIM(BOTH ' ' FROM '  x  ') FROM books WHERE title = 'Emma'"));
        assertEquals("1815,12,2001;", rows(
            "SELECT EXTRACT(YEAR FROM bought), EXTRACT(MONTH FROM bought), EXTRACT(YEAR FROM DATE '2001-02-03') FROM books WHERE title = 'Emma'"));
        // CURRENT_DATE changes from run to run, so only its yyyy-mm-dd shape is checked.
        assertTrue(rows("SELECT CURRENT_DATE FROM authors WHERE name = 'Joyce'").matches("\\d{4}-\\d\\d-\\d\\d;"));
    }

    @Test
    public void caseTakesTheFirstWhenThatHolds() throws Exception {
        // pages < 500 leaves out the 700-page book; the null author matches no WHEN and, with no
        // ELSE, gives null, while mixing 1 and 2.5 prints 1.0.
        assertEquals("Anonymous,short,null;Dubliners,short,2.5;Emma,long,1.0;Persuasion,short,1.0;", rows(
            "SELECT title, CASE WHEN pages > 300 THEN 'long' ELSE 'short' END, CASE author WHEN 'Austen' THEN 1"
            + " WHEN 'Joyce' THEN 2.5 END FROM books WHERE pages < 500 ORDER BY title"));
        Cursor cursor = run("SELECT CASE author WHEN 'Joyce' THEN 1 ELSE 0 END FROM books").resultCursor;
        // An unnamed CASE column is named after its text, upper-cased outside the quotes, with no
        // spaces around the quoted literals.
        assertEquals("CASE AUTHOR WHEN'Joyce'THEN 1 ELSE 0 END", cursor.getColumns()[0].getColumnName());
        cursor.close();
        // A CASE whose every result is NULL has no type to take and is refused.
        assertError("Case results cannot all be NULL", "SELECT CASE WHEN pages > 1 THEN NULL END FROM books");
        // THEN clauses are numbered from 1, and each must match the type of the first.
        assertError("Expected type: STRING, but found type: INT in THEN clause number 2",
                    "SELECT CASE pages WHEN 1 THEN 'a' WHEN 2 THEN 3 END FROM books");
    }

    @Test
    public void smallintKeepsItsNulls() throws Exception {
        run("CREATE TABLE counts (k INT, n SMALLINT)");
        // An explicit NULL and an omitted column both store NULL rather than 0 in the SMALLINT.
        run("INSERT INTO counts VALUES (1, NULL)");
        run("INSERT INTO counts VALUES (2, ?)", 7);
        run("INSERT INTO counts (k) VALUES (3)");
        assertEquals("1;3;", rows("SELECT k FROM counts WHERE n IS NULL ORDER BY k"));
        // Row 3's omitted value falls in the same NULL group as row 1, giving a count of 2.
        assertEquals("7,1;null,2;", rows("SELECT n, COUNT(*) FROM counts GROUP BY n"));
    }

    @Test
    public void updateAndDeleteCountTheirRows() throws Exception {
        // Both matching books get 10 more pages, 150 to 160 and 700 to 710.
        assertEquals(2, run("UPDATE books SET pages = pages + 10 WHERE author = ?", "Joyce").updateCount);
        assertEquals("Dubliners,160;Ulysses,710;", rows("SELECT title, pages FROM books WHERE author = 'Joyce' ORDER BY title"));
        // After the update, 250, 160 and 100 are below 300, so three rows go and two remain.
        assertEquals(3, run("DELETE FROM books WHERE pages < 300").updateCount);
        assertEquals("Emma;Ulysses;", rows("SELECT title FROM books ORDER BY title"));
        assertEquals(2, run("DELETE FROM books").updateCount);
    }

    /** A statement run again frees its sort's memory, which another connection's sort waits for. */
    @Test
    public void rerunSortsLeaveTheirMemory() throws Exception {
        // A 2000-byte sort buffer is small, so ten runs of the same State must each give their
        // buffer back before the other connection can sort.
        store.setMaxSortBuffer(2000);
        State sorted = parse("SELECT title FROM books ORDER BY title");
        for (int i = 0; i < 10; i++) {
            engine.execute(sorted);
        }
        DataStoreConnection other = new DataStoreConnection();
        other.setFileName(store.getFileName());
        other.setUserName("other");
        other.open();
        final QueryEngine otherEngine = new QueryEngine(other);
        final State otherSort = new State();
        otherSort.sql = sorted.sql;
        Thread sort = new Thread() {
            public void run() {
                try {
                    otherEngine.parse(otherSort);
                    otherEngine.execute(otherSort);
                } catch (Exception e) {
                    // The exception ends only this thread; a failed sort then shows as a null
                    // resultCursor or a thread still alive.
                    throw new RuntimeException(e);
                }
            }
        };
        sort.start();
        // Waiting at most 10 s, the thread must have finished; a sort still waiting for memory
        // would keep it alive.
        sort.join(10000);
        assertFalse(sort.isAlive());
        assertEquals(5, otherSort.resultCursor.getRowCount());
        other.close();
    }

    @Test
    public void createAndDropIndex() throws Exception {
        // The descending two-column index must not change which rows the query returns.
        run("CREATE INDEX by_author ON books (author DESC, pages)");
        assertEquals("Dubliners;Ulysses;", rows("SELECT title FROM books WHERE author = 'Joyce' ORDER BY title"));
        assertError("Index \"BY_AUTHOR\" already exists on table \"BOOKS\"", "CREATE INDEX by_author ON books (pages)");
        run("DROP INDEX by_author ON books");
        assertError("Unknown index \"BY_AUTHOR\" on table \"BOOKS\"", "DROP INDEX by_author ON books");
    }

    @Test
    public void alterTableAddsAndDropsColumns() throws Exception {
        // Existing rows keep their pages and get NULL in the new column; only the new row takes
        // the new default of 50.
        run("ALTER TABLE books ADD published INT, ALTER pages SET DEFAULT 50");
        run("INSERT INTO books (title) VALUES ('Later')");
        assertEquals("Emma,400,null;Later,50,null;", rows("SELECT title, pages, published FROM books WHERE title = 'Emma' OR title = 'Later' ORDER BY 1"));
        run("ALTER TABLE books DROP published");
        // Dropping the added column brings SELECT * back to the original five columns.
        assertEquals(5, run("SELECT * FROM books").resultCursor.getColumnCount());
    }

    @Test
    public void dropTableAndLock() throws Exception {
        // The connection that locked the tables can still drop one of them.
        run("LOCK TABLE books, authors");
        run("DROP TABLE authors");
        assertError("Cannot open AUTHORS table:  Unknown table name: \"AUTHORS\"", "SELECT * FROM authors");
    }

    @Test
    public void errorsGiveTheEnginesMessages() throws Exception {
        try {
            run("SELECT title,\n pages FORM books");
            fail();
        } catch (QueryError e) {
            assertEquals("FROM expected, but books found", e.getMessage());
            assertEquals(2, e.getLineNumber());
        }
        assertError("Cannot open MISSING table:  Unknown table name: \"MISSING\"", "SELECT * FROM missing");
        try {
            run("SELECT title,\n colour FROM books");
            fail();
        } catch (QueryError e) {
            assertEquals("Unknown column name: \"COLOUR\"", e.getMessage());
            assertEquals(2, e.getLineNumber());
        }
    }

    /** A DISTINCT aggregate counts a value once per group; 0 and NULL are groups of their own. */
    @Test
    public void groupsKeepDistinctValuesApart() throws Exception {
        // Group 1 holds x = 5, 5, 7, 7, 7, so it has 2 distinct values in 5 rows; group 2 has one
        // row.
        run("CREATE TABLE d (g INT, x INT)");
        int[][] values = { { 1, 5 }, { 1, 5 }, { 1, 7 }, { 1, 7 }, { 1, 7 }, { 2, 5 } };
        for (int[] v : values) {
            run("INSERT INTO d VALUES (?, ?)", v[0], v[1]);
        }
        assertEquals("1,2,5;2,1,1;", rows("SELECT g, COUNT(DISTINCT x), COUNT(*) FROM d GROUP BY g"));
        // With x = 1, g = 0 and the omitted g (NULL) land in separate groups of one row each.
        run("INSERT INTO d VALUES (0, 1)");
        run("INSERT INTO d (x) VALUES (1)");
        assertEquals("0,1;null,1;", rows("SELECT g, COUNT(*) FROM d WHERE x = 1 GROUP BY g"));
    }

    @Test
    public void insertSelectWithColumnListFillsTheOtherColumns() throws Exception {
        // Each author name becomes a title; author and bought stay NULL and pages takes its
        // default of 100.
        assertEquals(2, run("INSERT INTO books (title) SELECT name FROM authors").updateCount);
        assertEquals("Austen,null,100,null;Joyce,null,100,null;", rows("SELECT title, author, pages, bought FROM books WHERE title = 'Austen' OR title = 'Joyce'"));
    }

    @Test
    public void betweenWithANullLowerBoundIsFalseAboveTheUpperBound() throws Exception {
        // For pages above 300 BETWEEN is false whatever the NULL lower bound, so NOT holds for 400
        // and 700; for the rest it stays unknown and the row is left out.
        assertEquals("Emma;Ulysses;", rows("SELECT title FROM books WHERE NOT (pages + 0 BETWEEN ? AND 300)", (Object) null));
    }

    @Test
    public void havingWithoutGroupByFiltersRows() throws Exception {
        // Without GROUP BY, HAVING filters single rows, and only 700 exceeds 500.
        assertEquals("Ulysses;", rows("SELECT title FROM books HAVING pages > 500"));
    }

    // Plan: "constant = column" is filed under the column, not the constant.
    @Test
    public void constantOnTheLeftOfAnEquality() throws Exception {
        // 400 = pages matches just as pages = 400 would.
        assertEquals("Emma;", rows("SELECT title FROM books WHERE 400 = pages"));
        assertEquals(1, run("DELETE FROM books WHERE 'Ulysses' = title").updateCount);
        assertEquals("Anonymous;Dubliners;Emma;Persuasion;", rows("SELECT title FROM books ORDER BY title"));
    }

    // Plan: a statement run again does not keep the contradiction of its earlier parameters.
    @Test
    public void rerunDeleteForgetsAnEarlierContradiction() throws Exception {
        // First run: pages > 500 and < 100 cannot both hold, so nothing is deleted.
        State delete = parse("DELETE FROM books WHERE pages > ? AND pages < ?");
        QueryEngine.setParameter(delete, 1, 500);
        QueryEngine.setParameter(delete, 2, 100);
        engine.execute(delete);
        assertEquals(0, delete.updateCount);
        QueryEngine.setParameter(delete, 1, 100);
        QueryEngine.setParameter(delete, 2, 300);
        // Second run: pages strictly between 100 and 300 deletes 150 and 250; the 100-page book
        // stays because the bounds are exclusive.
        engine.execute(delete);
        assertEquals(2, delete.updateCount);
        assertEquals("Anonymous;Emma;Ulysses;", rows("SELECT title FROM books ORDER BY title"));
    }

    // Plan: a join condition left inside the star join's master still filters.
    @Test
    public void starJoinKeepsTheConditionBetweenItsDetails() throws Exception {
        run("CREATE TABLE ta (x INT, y INT)");
        run("CREATE TABLE tb (x INT, z INT)");
        run("CREATE TABLE tc (y INT, z INT)");
        for (String table : new String[] {"ta", "tb", "tc"}) {
            for (int i = 0; i < 4; i++) {
                // Each table gets rows (1,1), (1,2), (2,1), (2,2) from i / 2 + 1 and i % 2 + 1.
                run("INSERT INTO " + table + " VALUES (?, ?)", i / 2 + 1, i % 2 + 1);
            }
        }
        // Each ta row matches two tb rows, and exactly one tc row then satisfies both ta.y = tc.y
        // and tb.z = tc.z, giving 4 × 2 = 8 rows; without that last filter the join would give 16.
        assertEquals("1,1,1;1,1,2;1,2,1;1,2,2;2,1,1;2,1,2;2,2,1;2,2,2;", rows(
            "SELECT ta.x, ta.y, tb.z FROM ta, tb, tc WHERE ta.x = tb.x AND ta.y = tc.y AND tb.z = tc.z ORDER BY 1, 2, 3"));
    }

    // Plan: an index keeps the filters it does not take, also when a later index grows the plan's arrays.
    @Test
    public void indexSearchKeepsTheOtherFilters() throws Exception {
        run("CREATE TABLE big (id INT, a INT, b INT, c INT, d INT, e INT, f INT)");
        State insert = parse("INSERT INTO big VALUES (?, ?, ?, 0, 0, 0, 0)");
        // Each row has id = a = i and b = i % 2, for i from 0 to 199.
        for (int i = 0; i < 200; i++) {
            QueryEngine.setParameter(insert, 1, i);
            QueryEngine.setParameter(insert, 2, i);
            QueryEngine.setParameter(insert, 3, i % 2);
            engine.execute(insert);
        }
        run("CREATE INDEX ia ON big (a)");
        // This six-column index is the later index of the plan comment.
        run("CREATE INDEX i6 ON big (b, c, d, e, f, id)");
        // b = 0 keeps the even ids and a BETWEEN 0 AND 9 keeps 0 to 9, leaving 0, 2, 4, 6, 8.
        assertEquals("0;2;4;6;8;", rows("SELECT id FROM big WHERE b = 0 AND a BETWEEN 0 AND 9 ORDER BY id"));
        // A range open at one end leaves that end of the index open.
        assertEquals("0;1;2;", rows("SELECT id FROM big WHERE a < 3 ORDER BY id"));
        assertEquals("198;199;", rows("SELECT id FROM big WHERE a > 197 ORDER BY id"));
        // A two-key primary key takes both its equalities and leaves the third filter.
        run("CREATE TABLE pk2 (a INT, b INT, c INT, PRIMARY KEY (a, b))");
        insert = parse("INSERT INTO pk2 VALUES (?, ?, ?)");
        // a = i / 2 and b = i % 2 make (a, b) unique; a = 5 with b = 1 is the row with i = 11, so
        // only c = 11 finds it.
        for (int i = 0; i < 200; i++) {
            QueryEngine.setParameter(insert, 1, i / 2);
            QueryEngine.setParameter(insert, 2, i % 2);
            QueryEngine.setParameter(insert, 3, i);
            engine.execute(insert);
        }
        assertEquals("", rows("SELECT c FROM pk2 WHERE a = 5 AND b = 1 AND c = 99"));
        assertEquals("11;", rows("SELECT c FROM pk2 WHERE a = 5 AND b = 1 AND c = 11"));
    }
}
