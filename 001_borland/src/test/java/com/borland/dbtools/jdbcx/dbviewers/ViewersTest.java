/*
 * Tests the JDBC Explorer's data grid, Definition tab model and extended properties against H2
 * databases made by TestDb.create. open registers a URL and opens it with the test credentials;
 * dataTab loads a table into a TableDataViewer with no parent; press clicks a navigation toolbar
 * button by its text. Each test creates its own database name, so the tables start with the rows
 * TestDb.create inserts.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.TestDb;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataProvider;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.Test;

/**
 * Jobs J55, J60, J61 and J63 of the JDBC Explorer: the data grid, the Definition tab's model and
 * the extended properties, over an H2 database. The Blob Explorer window and the dialogs need a
 * display; these tests drive the parts under them.
 */
public class ViewersTest {

    static DatabaseInfo open(String url) throws Exception {
        DatabaseInfo info = TestDb.register(url);
        // Opening must succeed; every caller goes on to read tables through the returned info.
        assertTrue(info.openDatabase(null, TestDb.USER, TestDb.PASSWORD, new Properties(), null));
        return info;
    }

    /** The Data tab of a table, loaded as activating the tab loads it. */
    static TableDataViewer dataTab(DatabaseInfo info, String table) {
        TableDataViewer viewer = new TableDataViewer(null);
        viewer.setTable(info.getTableInfo(table), true);
        return viewer;
    }

    static void press(TableDataViewer viewer, String button) {
        // Clicks every JButton in the toolbar whose text matches; when none matches, nothing is
        // clicked and nothing fails.
        for (Component c : viewer.navToolBar.getComponents()) {
            if (c instanceof JButton && button.equals(((JButton) c).getText())) {
                ((JButton) c).doClick();
            }
        }
    }

    @Test
    public void j55BlobCellsHoldTheBytes() throws Exception {
        DataSet grid = dataTab(open(TestDb.create("blobs")), "DEPT").grid.table.getDataSet();
        // The grid sits on its first row, DEPT 1; its BLOB column is typed as an input stream, and
        // the four bytes read from it are the ones that row was inserted with.
        assertEquals(Variant.INPUTSTREAM, grid.getColumn("LOGO").getDataType());
        Variant value = new Variant();
        grid.getVariant("LOGO", value);
        InputStream logo = value.getInputStream();
        byte[] bytes = new byte[4];
        assertEquals(4, logo.read(bytes));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, bytes);
        // The CLOB column of the same row is read as a plain string.
        assertEquals("Sells things", grid.getString("NOTES"));
    }

    @Test
    public void j60EditTheDefinition() throws Exception {
        String url = TestDb.create("definition");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        DatabaseInfo info = (DatabaseInfo) TestDb.databaseNode(provider, url).getUserObject();
        // The model is built over the registered info before the database is opened; it has 5 rows
        // then, and row 2, column 1 is editable.
        DatabaseViewerModel2 model = new DatabaseViewerModel2(info, true);
        assertEquals(5, model.getRowCount());
        assertTrue(model.isCellEditable(2, 1));
        // Setting the cell marks the info dirty, and applyAction saves it, so the registry entry
        // for this URL then holds "SA" as its user name.
        model.setValueAt("SA", 2, 1);
        assertTrue(info.isDirty());
        provider.applyAction();
        for (DatabaseInfo saved : DatabaseRegistry.getDatabases()) {
            if (saved.getURL().equals(url)) {
                assertEquals("SA", saved.getUserName());
            }
        }
        // Opening passes no user name; the model then has 8 rows, row 5 shows "H2", and row 2,
        // column 1 can no longer be edited.
        assertTrue(info.openDatabase(null, null, TestDb.PASSWORD, new Properties(), null));
        assertEquals(8, model.getRowCount());
        assertEquals("H2", model.getValueAt(5, 1));
        assertFalse(model.isCellEditable(2, 1));
    }

    @Test
    public void j61ExtendedPropertiesReachTheDriver() throws Exception {
        // The "-missing" suffix points at a database file that create did not make, so IFEXISTS
        // makes the open fail.
        String url = TestDb.create("extended") + "-missing";
        DatabaseInfo info = new DatabaseInfo(url, TestDb.DRIVER, TestDb.USER, new Properties());
        ExtendedPropsPanel panel = new ExtendedPropsPanel();
        panel.setDatabase(info.getExtendedProperties(), info.getDriver(), info.getURL());
        panel.model.addRow();
        panel.model.setValueAt("IFEXISTS", 0, 0);
        panel.model.setValueAt("TRUE", 0, 1);
        // updateExtendedProps must accept the new row before its properties are copied to the info
        // and switched on.
        assertTrue(panel.model.updateExtendedProps());
        info.setExtendedProperties(panel.model.properties);
        info.setUseExtendedProperties(true);
        assertEquals("IFEXISTS=TRUE", info.getStringifiedExtendedProperties());
        // A final copy is taken so that the anonymous Runnable can use it.
        final DatabaseInfo opened = info;
        String errors = TestDb.errors(new Runnable() {
            public void run() {
                assertFalse(opened.openDatabase(null, TestDb.USER, TestDb.PASSWORD, new Properties(), null));
            }
        });
        // The driver's error, printed on System.err, spells out IFEXISTS=true, which shows that
        // the property reached the connection.
        assertTrue(errors, errors.contains("IFEXISTS=true"));
    }

    @Test
    public void j61SavedPropertiesListedWhenTheEditorOpens() throws Exception {
        String url = "jdbc:h2:" + new File(TestDb.home(), "saved").getPath();
        Properties saved = new Properties();
        saved.put("IFEXISTS", "TRUE");
        saved.put("TRACE_LEVEL_FILE", "0");
        ExtendedPropsPanel panel = new ExtendedPropsPanel();
        // Properties already saved are listed as soon as the editor is set up, one row each, with
        // the first row selected.
        panel.setDatabase(saved, TestDb.DRIVER, url);
        assertEquals(2, panel.table.getRowCount());
        assertEquals(0, panel.table.getSelectedRow());
    }

    @Test
    public void j63EditTableDataAndSave() throws Exception {
        String url = TestDb.create("data");
        TableDataViewer viewer = dataTab(open(url), "EMP");
        DataSet rows = viewer.grid.table.getDataSet();
        assertEquals(3, rows.getRowCount());
        // Row 1 is Bob (ID 2); he is renamed, and a new row with ID 4 is added before Save is
        // pressed.
        rows.goToRow(1);
        rows.setString("NAME", "Robert");
        rows.insertRow(false);
        rows.setInt("ID", 4);
        rows.setString("NAME", "Dan");
        press(viewer, "Save");
        // Both changes are read over a separate connection, so they must have been written to the
        // database.
        assertEquals("Robert", TestDb.query(url, "SELECT NAME FROM EMP WHERE ID = 2"));
        assertEquals("Dan", TestDb.query(url, "SELECT NAME FROM EMP WHERE ID = 4"));
    }
}
