package com.borland.dbtools.jdbcx;

import com.borland.dbtools.common.PropertyManager;
import com.borland.dbtools.jdbcx.common.ExplorerBean;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataProvider;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.JTable;
import javax.swing.tree.TreeNode;

/**
 * For the JDBC Explorer tests: a scratch user home (where the explorer keeps its settings file)
 * and H2 databases in it standing for the user's, with the explorer built as JdbcFrame builds it.
 */
public final class TestDb {
    public static final String DRIVER = "org.h2.Driver";
    public static final String USER = "sa";
    public static final String PASSWORD = "secret";
    private static File home;

    private TestDb() {
    }

    /** The scratch user home; the first call points user.home and the settings folder at it. */
    public static synchronized File home() throws Exception {
        if (home == null) {
            System.setProperty("java.awt.headless", "true");
            home = Files.createTempDirectory("jdbcx").toFile();
            System.setProperty("user.home", home.getPath());
            PropertyManager.initializeProperties();
        }
        return home;
    }

    /**
     * A new database: DEPT (primary key, blob and clob), EMP (foreign key to DEPT, an index), a
     * view and a Java function TRIPLE, which the driver lists as a procedure.
     */
    public static String create(String name) throws Exception {
        String url = "jdbc:h2:" + new File(home(), name).getPath();
        Connection c = DriverManager.getConnection(url, USER, PASSWORD);
        Statement s = c.createStatement();
        s.execute("CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL, LOGO BLOB, NOTES CLOB)");
        s.execute("CREATE TABLE EMP(ID INT PRIMARY KEY, NAME VARCHAR(60), DEPT_ID INT, SALARY DECIMAL(10,2),"
            + " CONSTRAINT FK_EMP_DEPT FOREIGN KEY(DEPT_ID) REFERENCES DEPT(ID) ON DELETE CASCADE)");
        s.execute("CREATE INDEX IDX_EMP_NAME ON EMP(NAME)");
        s.execute("CREATE VIEW EMP_VIEW AS SELECT NAME FROM EMP");
        s.execute("INSERT INTO DEPT VALUES(1, 'Sales', X'89504E47', 'Sells things'), (2, 'Research', NULL, NULL)");
        s.execute("INSERT INTO EMP VALUES(1, 'Alice', 1, 5000), (2, 'Bob', 2, 6000), (3, 'Carol', 2, 5500)");
        s.execute("CREATE ALIAS TRIPLE AS 'int triple(int x) { return x * 3; }'");
        c.close();
        return url;
    }

    /** The first value of the query's first row, read over a connection of its own. */
    public static String query(String url, String sql) throws Exception {
        Connection c = DriverManager.getConnection(url, USER, PASSWORD);
        try {
            ResultSet r = c.createStatement().executeQuery(sql);
            return r.next() ? r.getString(1) : null;
        } finally {
            c.close();
        }
    }

    /** A registry entry for url, as File|New leaves it. */
    public static DatabaseInfo register(String url) throws Exception {
        home();
        DatabaseInfo info = new DatabaseInfo(url, DRIVER, USER, new Properties());
        DatabaseRegistry.addDatabase(info);
        return info;
    }

    /**
     * The explorer pane with its metadata model at the given detail level, as JdbcFrame makes it;
     * but a database node gets no tabs, as its Definition tab needs a window.
     */
    public static MetaDataProvider explorer(int detailLevel) throws Exception {
        home();
        ExplorerBean bean = new ExplorerBean() {
            public void newValue(TreeNode node) {
                if (!((MetaDataTreeNode) node).isDatabaseNode()) {
                    super.newValue(node);
                }
            }
        };
        MetaDataProvider provider = new MetaDataProvider(bean, detailLevel);
        bean.setExplorerModel(provider);
        return provider;
    }

    /** The child of node whose label is text, or null. */
    public static MetaDataTreeNode child(MetaDataTreeNode node, String text) {
        for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChildAt(i).toString().equals(text)) {
                return (MetaDataTreeNode) node.getChildAt(i);
            }
        }
        return null;
    }

    /** The node under the root of the database with this URL. */
    public static MetaDataTreeNode databaseNode(MetaDataProvider provider, String url) {
        MetaDataTreeNode root = provider.getRootNode();
        for (int i = 0; i < root.getChildCount(); i++) {
            MetaDataTreeNode node = (MetaDataTreeNode) root.getChildAt(i);
            if (((DatabaseInfo) node.getUserObject()).getURL().equals(url)) {
                return node;
            }
        }
        return null;
    }

    /** The first JTable inside c (a viewer of the right pane). */
    public static JTable tableIn(Component c) {
        if (c instanceof JTable) {
            return (JTable) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JTable t = tableIn(child);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** What run printed on System.err (where error messages go without a display). */
    public static String errors(Runnable run) {
        PrintStream old = System.err;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        System.setErr(new PrintStream(text, true));
        try {
            run.run();
        } finally {
            System.setErr(old);
        }
        return text.toString();
    }
}
