/*
 * Drives the explorer's metadata tree as its window would: register a URL, open the database node,
 * expand it, then walk the named children and read the right pane. Other checks cover adding,
 * deleting, renaming and cancelling edits of a URL, and each one reads the settings file back to
 * see what was stored. Every test works on its own H2 database made by TestDb.create, so no state
 * is shared between tests except the settings file.
 */
package com.borland.dbtools.jdbcx.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.TestDb;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.JTable;

import org.junit.Test;

/**
 * Jobs J47-J52, J56 and J62 of the JDBC Explorer: the metadata tree and its right pane over an H2
 * database, driven through MetaDataProvider and MetaDataTreeNode as the explorer window drives them.
 */
public class MetaDataTreeTest {

    /** The node of url opened as openAction opens it, the password given as by the login dialog. */
    static MetaDataTreeNode open(MetaDataProvider provider, String url) {
        // The node must already exist, so the URL has to be registered before the explorer is
        // built.
        MetaDataTreeNode node = TestDb.databaseNode(provider, url);
        DatabaseInfo info = (DatabaseInfo) node.getUserObject();
        // A null user name is passed along with the password; the assert makes an open failure
        // stop the test here.
        assertTrue(info.openDatabase(provider.getExplorerInfo().getTree(), null, TestDb.PASSWORD, new Properties(), null));
        // Expanding loads the database's children, which the callers then look up by name.
        node.expandNode();
        return node;
    }

    /** The entry the settings file holds for url ("url <driver> {userName=..}"), or null. */
    static String saved(String url) throws Exception {
        Properties file = new Properties();
        FileInputStream in = new FileInputStream(new File(TestDb.home(), ".jdatastore/jdbcExplorer.properties"));
        file.load(in);
        in.close();
        // The keys of the entries are not known, so every value is scanned.
        for (Object value : file.values()) {
            // Matching on the URL followed by " <" keeps a URL from matching a longer one: for url
            // "x", the entry "x2 <org.h2.Driver> ..." does not start with "x <", which j52 relies
            // on.
            if (value.toString().startsWith(url + " <")) {
                return value.toString();
            }
        }
        return null;
    }

    @Test
    public void j47BrowseTheMetadataTree() throws Exception {
        String url = TestDb.create("browse");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        assertEquals("Database URLs", provider.getRootNode().toString());
        MetaDataTreeNode db = open(provider, url);
        MetaDataTreeNode tables = TestDb.child(db, "BASE TABLE");
        MetaDataTreeNode emp = TestDb.child(tables, "EMP");
        assertNotNull(TestDb.child(db, "Views"));
        assertNotNull(TestDb.child(db, "Procedures"));
        // EMP has four child nodes, three of which are looked up below by name.
        assertEquals(4, emp.getChildCount());
        MetaDataTreeNode columns = TestDb.child(emp, "Columns");
        // Child index 3 is the fourth column, so columns keep table order.
        assertEquals("SALARY", columns.getChildAt(3).toString());
        assertNotNull(TestDb.child(TestDb.child(emp, "Indexes"), "IDX_EMP_NAME"));
        assertNotNull(TestDb.child(TestDb.child(emp, "Foreign Keys"), "FK_EMP_DEPT"));
        assertEquals("4 items in Columns", provider.getStatusbarMessage(columns));
        // The table node has three right-pane tabs.
        assertEquals(2, provider.getRightPaneTabCount(emp) - 1);
    }

    @Test
    public void j48AddADatabaseUrl() throws Exception {
        String url = TestDb.create("added");
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        DatabaseInfo info = new DatabaseInfo(url, TestDb.DRIVER, TestDb.USER, new Properties());
        // Adding the node also writes the settings entry at once, as the next asserts show, before
        // any apply.
        MetaDataTreeNode.addDatabase(provider, info, false);
        assertTrue(info.isNew());
        assertEquals(info, TestDb.databaseNode(provider, url).getUserObject());
        assertEquals(url + " <org.h2.Driver> {userName=sa}", saved(url));
        provider.applyAction();
        // Applying clears the dirty flag that the new, unsaved info carried.
        assertFalse(info.isDirty());
    }

    @Test
    public void j49OpenADatabaseAndItsErrors() throws Exception {
        String url = TestDb.create("opened");
        final DatabaseInfo info = TestDb.register(url);
        // Opening works with no tree at all, taking the user and password directly.
        assertTrue(info.openDatabase(null, TestDb.USER, TestDb.PASSWORD, new Properties(), null));
        assertEquals("H2", info.getDatabaseProductName());
        assertNotNull(info.getTableInfo("DEPT"));
        info.closeDatabase();
        // TestDb.errors runs the code and returns the error text it reported, which the asserts
        // then search.
        String wrongPassword = TestDb.errors(new Runnable() {
            public void run() {
                assertFalse(info.openDatabase(null, TestDb.USER, "wrong", new Properties(), null));
            }
        });
        assertTrue(wrongPassword, wrongPassword.contains("Wrong user name or password"));
        // IFEXISTS=TRUE makes H2 refuse to create a missing database, so this URL fails with "not
        // found" and leaves no file behind.
        final DatabaseInfo bad = new DatabaseInfo(url + "-missing;IFEXISTS=TRUE", TestDb.DRIVER, TestDb.USER, new Properties());
        String badUrl = TestDb.errors(new Runnable() {
            public void run() {
                assertFalse(bad.openDatabase(null, TestDb.USER, TestDb.PASSWORD, new Properties(), null));
            }
        });
        assertTrue(badUrl, badUrl.contains("not found"));
    }

    @Test
    public void j50CloseADatabase() throws Exception {
        String url = TestDb.create("closed");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        MetaDataTreeNode db = open(provider, url);
        // An open database shows two tabs; after closing, only one remains.
        assertEquals(2, provider.getRightPaneTabCount(db));
        db.closeAction();
        assertFalse(((DatabaseInfo) db.getUserObject()).isOpen());
        assertEquals(1, provider.getRightPaneTabCount(db));
    }

    @Test
    public void j51DeleteADatabaseUrl() throws Exception {
        String url = TestDb.create("deleted");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        // Passing false deletes without asking; both the node and its settings entry must be gone.
        open(provider, url).deleteAction(false);
        assertNull(TestDb.databaseNode(provider, url));
        assertNull(saved(url));
    }

    @Test
    public void j52ApplyAndCancelEdits() throws Exception {
        String url = TestDb.create("edited");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        DatabaseInfo info = (DatabaseInfo) TestDb.databaseNode(provider, url).getUserObject();
        info.beginEdit();
        info.setUserName("other");
        // Cancel undoes the edit begun by beginEdit, bringing back the original user name.
        provider.cancelAction();
        assertEquals(TestDb.USER, info.getUserName());
        info.beginEdit();
        info.setURL(url + "2");
        // Applying a changed URL replaces the saved entry: the new URL is stored and the old one
        // removed.
        provider.applyAction();
        assertNotNull(saved(url + "2"));
        assertNull(saved(url));
    }

    @Test
    public void j56RefreshANode() throws Exception {
        String url = TestDb.create("refreshed");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        MetaDataTreeNode db = open(provider, url);
        MetaDataTreeNode tables = TestDb.child(db, "BASE TABLE");
        provider.getExplorerInfo().getTree().setSelectionPath(new javax.swing.tree.TreePath(tables.getPath()));
        ((DatabaseInfo) db.getUserObject()).getDatabase().executeStatement("CREATE TABLE ZNEW(A INT)");
        assertNull(TestDb.child(tables, "ZNEW"));
        tables.refreshAction();
        // The selection is read again after the refresh rather than reusing tables, and it must
        // still be the BASE TABLE node, now listing ZNEW.
        MetaDataTreeNode selected = (MetaDataTreeNode) provider.getExplorerInfo().getSelectedNodes()[0];
        assertEquals("BASE TABLE", selected.toString());
        assertNotNull(TestDb.child(selected, "ZNEW"));
    }

    @Test
    public void j62ReadTheMetadataTabs() throws Exception {
        String url = TestDb.create("tabs");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        MetaDataTreeNode db = open(provider, url);
        MetaDataTreeNode emp = TestDb.child(TestDb.child(db, "BASE TABLE"), "EMP");
        JTable columns = TestDb.tableIn(provider.getComponentForTab(TestDb.child(emp, "Columns"), 0));
        // Row 2 of the columns tab is the third column of EMP, DEPT_ID.
        assertEquals("DEPT_ID", columns.getValueAt(2, 0));
        assertEquals("No", columns.getValueAt(0, 3));
        MetaDataTreeNode fk = TestDb.child(TestDb.child(emp, "Foreign Keys"), "FK_EMP_DEPT");
        JTable key = TestDb.tableIn(provider.getComponentForTab(fk, 0));
        assertEquals("Cascade", key.getValueAt(0, 1));
        // The foreign key tab is a two-column table of name and value: row 0 holds Cascade and row
        // 3 the referenced table DEPT.
        assertEquals("DEPT", key.getValueAt(3, 1).toString());
        JTable indexes = TestDb.tableIn(provider.getComponentForTab(TestDb.child(emp, "Indexes"), 0));
        // The last row of the indexes tab belongs to the index on NAME.
        assertEquals("NAME", indexes.getValueAt(indexes.getRowCount() - 1, 2));
        MetaDataTreeNode triple = TestDb.child(TestDb.child(db, "Procedures"), "TRIPLE");
        MetaDataTreeNode params = TestDb.child(triple, "Parameters");
        JTable paramTable = TestDb.tableIn(provider.getComponentForTab(params, 0));
        // Row 1 of the parameters tab is TRIPLE's second parameter, shown with the kind Column In.
        assertEquals("Column In", paramTable.getValueAt(1, 1));
    }
}
