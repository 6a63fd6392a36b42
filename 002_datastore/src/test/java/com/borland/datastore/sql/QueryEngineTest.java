package com.borland.datastore.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.borland.datastore.Cursor;
import com.borland.datastore.DataStore;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DataStore create() throws Exception {
        DataStore store = new DataStore();
        store.setFileName(new File(folder.getRoot(), "sql.jds").getPath());
        store.setUserName("sql");
        store.create();
        return store;
    }

    private static State run(QueryEngine engine, String sql, Object... parameters) throws Exception {
        State state = new State();
        state.sql = sql;
        engine.parse(state);
        for (int i = 0; i < parameters.length; i++) {
            QueryEngine.setParameter(state, i + 1, parameters[i]);
        }
        engine.execute(state);
        return state;
    }

    /** The rows of a query, values separated by commas and rows by semicolons. */
    private static String rows(QueryEngine engine, String sql) throws Exception {
        Cursor cursor = run(engine, sql).resultCursor;
        StringBuilder text = new StringBuilder();
        for (boolean row = cursor.first(); row; row = cursor.next()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                text.append(i == 0 ? "" : ",").append(cursor.getValue(i));
            }
            text.append(';');
        }
        cursor.close();
        return text.toString();
    }

    @Test
    public void everyKindOfStatementRunsOnAStore() throws Exception {
        DataStore store = create();
        try {
            QueryEngine engine = new QueryEngine(store);
            run(engine, "CREATE TABLE books (title VARCHAR(40) NOT NULL, author VARCHAR(40), pages INT DEFAULT 100,"
                + " PRIMARY KEY (title))");
            run(engine, "CREATE TABLE authors (name VARCHAR(40), born INT)");
            State insert = new State();
            insert.sql = "INSERT INTO books VALUES (?, ?, ?)";
            engine.parse(insert);
            Object[][] books = { { "Emma", "Austen", 400 }, { "Persuasion", "Austen", 250 }, { "Ulysses", "Joyce", 700 },
                                 { "Dubliners", "Joyce", 150 } };
            for (Object[] book : books) {
                for (int i = 0; i < book.length; i++) {
                    QueryEngine.setParameter(insert, i + 1, book[i]);
                }
                engine.execute(insert);
                assertEquals(1, insert.updateCount);
            }
            run(engine, "INSERT INTO authors VALUES ('Austen', 1775)");
            run(engine, "INSERT INTO authors (name, born) VALUES ('Joyce', 1882)");
            run(engine, "INSERT INTO books (title) VALUES ('Anonymous')");
            run(engine, "CREATE INDEX by_author ON books (author DESC)");

            assertEquals("Ulysses,700;Emma,400;", rows(engine, "SELECT title, pages FROM books WHERE pages > 300 ORDER BY pages DESC"));
            assertEquals("Austen,2,650;Joyce,2,850;", rows(engine,
                "SELECT author, COUNT(*), SUM(pages) FROM books WHERE author IS NOT NULL GROUP BY author ORDER BY author"));
            assertEquals("Emma,1775;Persuasion,1775;Ulysses,1882;", rows(engine,
                "SELECT b.title, a.born FROM books b, authors a WHERE b.author = a.name AND b.pages > 200 ORDER BY 1"));
            assertEquals("Anonymous;Dubliners;Emma;", rows(engine,
                "SELECT title FROM books WHERE title LIKE 'D%' OR title LIKE '%m%' ORDER BY title"));
            assertEquals("ANONYMOUS,100;", rows(engine, "SELECT UPPER(title), pages FROM books WHERE author IS NULL"));

            assertEquals(2, run(engine, "UPDATE books SET pages = pages + 10 WHERE author = ?", "Joyce").updateCount);
            assertEquals(2, run(engine, "DELETE FROM books WHERE pages < 200").updateCount);
            run(engine, "ALTER TABLE books ADD published INT, ALTER pages SET DEFAULT 50");
            run(engine, "INSERT INTO books (title) VALUES ('Later')");
            assertEquals("Later,50,null;", rows(engine, "SELECT title, pages, published FROM books WHERE title = 'Later'"));
            run(engine, "LOCK TABLE books, authors");
            run(engine, "DROP INDEX by_author ON books");
            run(engine, "DROP TABLE authors");
            assertEquals(4, run(engine, "DELETE FROM books").updateCount);
        } finally {
            store.shutdown();
        }
    }

    @Test
    public void unknownTablesAndColumnsAreNamed() throws Exception {
        DataStore store = create();
        try {
            QueryEngine engine = new QueryEngine(store);
            run(engine, "CREATE TABLE t (a INT)");
            try {
                run(engine, "SELECT * FROM missing");
                fail();
            } catch (QueryError e) {
                assertTrue(e.getMessage(), e.getMessage().contains("Unknown table name: \"MISSING\""));
            }
            try {
                run(engine, "SELECT a,\n b FROM t");
                fail();
            } catch (QueryError e) {
                assertEquals("Unknown column name: \"B\"", e.getMessage());
                assertEquals(2, e.getLineNumber());
            }
        } finally {
            store.shutdown();
        }
    }
}
