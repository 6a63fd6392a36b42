/*
 * Runs SQL through the Enter SQL bean on an open H2 database: a query fills the result table, an
 * update changes the data, history steps back to the earlier statement, and a script file runs
 * until its first failing statement. Results are checked by querying the database separately
 * through TestDb.query.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.TestDb;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.io.File;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Test;

/** Job J64 of the JDBC Explorer: the Enter SQL tab over an H2 database. */
public class SqlBeanTest {

    @Test
    public void j64EnterSql() throws Exception {
        final String url = TestDb.create("sql");
        DatabaseInfo info = TestDb.register(url);
        assertTrue(info.openDatabase(null, TestDb.USER, TestDb.PASSWORD, new Properties(), null));
        final SqlBean bean = new SqlBean();
        // The bean runs its statements on the same Database the info opened.
        bean.setDatabase(info.getDatabase());

        bean.statementText.setText("select NAME from EMP order by ID");
        // The action handlers take an event argument; null is enough here.
        bean.execute(null);
        assertTrue(bean.resultPanel.isVisible());
        // The three EMP rows come back in ID order, so Alice has ID 1.
        assertEquals(3, bean.table.getRowCount());
        assertEquals("Alice", bean.table.getValueAt(0, 0));

        bean.statementText.setText("update EMP set SALARY = 7000 where ID = 1");
        bean.execute(null);
        // The new salary is visible to a separate query, so the bean's update was committed.
        assertEquals("7000.00", TestDb.query(url, "SELECT SALARY FROM EMP WHERE ID = 1"));
        // Stepping back from the last statement, the update, restores the previous one, the query.
        bean.previousStatement(null);
        assertEquals("select NAME from EMP order by ID", bean.statementText.getText());

        // A file runs statement by statement and stops at the first error, which is reported.
        File file = new File(TestDb.home(), "script.sql");
        FileWriter out = new FileWriter(file);
        out.write("CREATE TABLE PROJ(ID INT PRIMARY KEY, TITLE VARCHAR(30));\n"
            + "INSERT INTO PROJ VALUES(1, 'Apollo');\nINSERT INTO NOSUCH VALUES(2);\nINSERT INTO PROJ VALUES(3, 'Gemini');\n");
        out.close();
        bean.fileNameField.setText(file.getPath());
        String errors = TestDb.errors(new Runnable() {
            public void run() {
                bean.executeFile(null);
            }
        });
        assertTrue(errors, errors.contains("NOSUCH"));
        // CREATE and the first insert ran and stayed; the script stopped at the NOSUCH insert, so
        // row 3 was never inserted and the count is 1.
        assertEquals("1", TestDb.query(url, "SELECT COUNT(*) FROM PROJ"));
    }
}
