/*
 * Embeds the field picker as a host program would: the host hands it its own Database objects with
 * display names, and a filter decides whether closed ones may be opened. One database is opened by
 * the host and one is left closed. The tree is loaded for the open one and two nodes are selected.
 * The check then covers the refused database, a connection added later, and shutdown closing the
 * host's connection.
 */
package com.borland.dbtools.jdbcx.fieldpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.TestDb;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;
import com.borland.dbtools.jdbcx.metadata.OpenDatabaseFilter;
import com.borland.dbtools.jdbcx.metadata.TableInfo;
import com.borland.dx.sql.dataset.ConnectionDescriptor;
import com.borland.dx.sql.dataset.Database;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.Test;

/** Job J69 of the JDBC Explorer: the field picker embedded in another program, over H2 databases. */
public class FieldPickerComponentTest {

    /**
     * Builds a Database with its connection set but not yet open; the caller decides whether to
     * open it.
     */
    static Database database(String url) throws Exception {
        Database db = new Database();
        db.setConnection(new ConnectionDescriptor(url, TestDb.USER, TestDb.PASSWORD, false, TestDb.DRIVER, null));
        return db;
    }

    @Test
    public void j69PickTablesOfTheHostsConnections() throws Exception {
        Database open = database(TestDb.create("picked"));
        Database closed = database(TestDb.create("refused"));
        // Only the first database is opened by the host; the second stays closed so the
        // open-database filter is consulted for it.
        open.openConnection();
        // A database node's tab needs a window; the tree is what the host picks from.
        FieldPickerComponent picker = new FieldPickerComponent() {
            // Selection changes are not needed here, so the callback does nothing.
            public void newValue(TreeNode node) {
            }
        };
        // The names pair with the databases by position: open is shown as Company, closed as
        // Other.
        picker.setDatabases(new Database[] {open, closed}, new String[] {"Company", "Other"});
        final List<String> asked = new ArrayList<String>();
        // The filter records each database it is asked about and refuses every one, so no closed
        // database gets opened.
        picker.setOpenDatabaseFilter(new OpenDatabaseFilter() {
            public boolean okToOpen(DatabaseInfo info) {
                asked.add(info.toString());
                return false;
            }
        });
        DatabaseInfo info = picker.getDatabaseInfo(open);
        assertEquals("Company", info.toString());
        // Loads the tree for the already open database; no window or status target is given.
        info.loadDatabase(null, null);

        MetaDataTreeNode company = TestDb.child((MetaDataTreeNode) picker.getRoot(), "Company");
        MetaDataTreeNode emp = TestDb.child(TestDb.child(company, "BASE TABLE"), "EMP");
        MetaDataTreeNode salary = TestDb.child(TestDb.child(emp, "Columns"), "SALARY");
        picker.getTree().setSelectionPaths(new TreePath[] {new TreePath(emp.getPath()), new TreePath(salary.getPath())});
        Object[] picked = picker.getSelectedObjects();
        assertEquals("EMP", ((TableInfo) picked[0]).getTableName());
        // The selection comes back in path order: the table node yields a TableInfo, the column
        // node an object whose text is the column name.
        assertEquals("SALARY", picked[1].toString());

        assertEquals(0, TestDb.child((MetaDataTreeNode) picker.getRoot(), "Other").getChildCount());
        // The list holds one name, so the filter was asked only about the closed database, never
        // about the one the host had opened.
        assertEquals("[Other]", asked.toString());
        assertFalse(picker.getDatabaseInfo(closed).isOpen());

        ConnectionDescriptor third = new ConnectionDescriptor(TestDb.create("hostAdded"), TestDb.USER, TestDb.PASSWORD, false, TestDb.DRIVER, null);
        // Passing true adds the new connection to the picker; the node found under m_dap for its
        // URL must hold this very DatabaseInfo.
        DatabaseInfo added = picker.getDatabaseInfo(third, true);
        assertSame(added, TestDb.databaseNode(picker.m_dap, third.getConnectionURL()).getUserObject());
        picker.shutDown();
        // Shutting the picker down also closes the Database that the host opened itself.
        assertFalse(open.isOpen());
    }
}
