/*
 * Checks the explorer's option settings and the URL panel it shows for different JDBC drivers.
 * Panels are built with no window around them, and the one dialog that needs a display is skipped
 * when none exists. Each check sets up the scratch files it needs under TestDb.home() and removes
 * them or restores settings in a finally block, so later tests in the same home start from the
 * same state.
 */
package com.borland.dbtools.jdbcx.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.TestDb;
import com.borland.dbtools.jdbcx.common.Preferences;
import com.borland.dbtools.jdbcx.common.ReadTnsNames;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs J57 and J65-J68 of the JDBC Explorer: the options and the URL builders behind Browse...
 * of the URL panel. The dialogs themselves need a display; these tests drive the parts they rest
 * on; the window test takes the display. No vendor client or ODBC driver exists here: the ODBC
 * sources come from a scratch ~/.odbc.ini, the "O" services from a scratch tnsnames file.
 */
public class DialogsTest {

    /** AWT takes the display, when there is one, before TestDb.home() asks for headless. */
    @BeforeClass
    public static void displayFirst() {
        // The result is thrown away; the call matters only because it runs before anything else in
        // the class.
        GraphicsEnvironment.isHeadless();
    }

    /** The URL panel of File|New..., as EditDatabaseDialog builds it, with driver chosen. */
    static EditDatabasePanel panel(String driver) throws Exception {
        // Called before the panel is built so that anything the panel reads from the home
        // directory, such as the scratch ODBC sources, comes from the test home.
        TestDb.home();
        EditDatabasePanel panel = new EditDatabasePanel((java.awt.Frame) null, DatabaseInfo.getSampleDatabaseInfo(), false);
        // Choosing the driver is what fills the URL field with that driver's template and sets
        // whether Browse... is enabled, which the tests then read back.
        panel.getDriverComboBox().setSelectedItem(driver);
        return panel;
    }

    /**
     * Overwrites the whole file with text in the platform's default encoding.
     */
    static void write(File file, String text) throws Exception {
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    @Test
    public void j57OptionsGoToTheSettingsFile() throws Exception {
        TestDb.home();
        try {
            // Each setter writes the settings file at once; the file is read back below without
            // any separate save step.
            Preferences.setLoadOption(0);
            Preferences.setLiveQuery(false);
            Preferences.setRememberPasswords(false);
            Properties file = new Properties();
            FileInputStream in = new FileInputStream(new File(TestDb.home(), ".jdatastore/jdbcExplorer.properties"));
            file.load(in);
            in.close();
            assertEquals("0", file.getProperty("loadOption"));
            assertEquals("false", file.getProperty("liveQuery"));
            assertEquals("false", file.getProperty("rememberPasswords"));
            assertEquals(0, Preferences.getLoadOption());
        } finally {
            // Puts back load option 2 and both flags as true, so later tests sharing this home see
            // those values again.
            Preferences.setLoadOption(2);
            Preferences.setLiveQuery(true);
            Preferences.setRememberPasswords(true);
        }
    }

    @Test
    public void j65DataStoreUrl() throws Exception {
        EditDatabasePanel panel = panel("com.borland.datastore.jdbc.DataStoreDriver");
        assertEquals("jdbc:borland:dslocal:directoryAndFile.jds", panel.getUrlTextField().getText());
        assertTrue(panel.browseButton.isEnabled());
        // setUrl alone changes only the panel; saveChanges is what copies the driver and URL into
        // panel.info.
        panel.setUrl("jdbc:borland:dslocal:/data/company.jds");
        panel.saveChanges();
        assertEquals("com.borland.datastore.jdbc.DataStoreDriver", panel.info.getDriver());
        assertEquals("jdbc:borland:dslocal:/data/company.jds", panel.info.getURL());
    }

    @Test
    public void j65RemoteDataStoreUrlComesBack() throws Exception {
        // On a headless machine the test is skipped, not failed, because the dialog needs a
        // window.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The dialog opened with a remote URL must hand back that same URL through getUrl when
        // nothing is edited.
        DataStoreUrlDialog2 dialog = new DataStoreUrlDialog2((Frame) null, "jdbc:borland:dsremote://localhost/x.jds");
        assertEquals("jdbc:borland:dsremote://localhost/x.jds", dialog.getUrl());
        dialog.dispose();
    }

    @Test
    public void j66OdbcSources() throws Exception {
        File ini = new File(TestDb.home(), ".odbc.ini");
        // The list section names one source, Company, and that source has its own section, which
        // is the layout an .odbc.ini uses.
        write(ini, "[ODBC Data Sources]\nCompany = some driver\n\n[Company]\nDriver = some driver\n");
        try {
            EditDatabasePanel panel = panel("sun.jdbc.odbc.JdbcOdbcDriver");
            assertTrue(panel.browseButton.isEnabled());
            // Having a source does not fill it in: the field still holds the placeholder until
            // Browse... picks one.
            assertEquals("jdbc:odbc:odbcDataSource", panel.getUrlTextField().getText());
        } finally {
            // Deleted in finally so later panels in this home find no ODBC sources.
            ini.delete();
        }
    }

    @Test
    public void j67VendorOServices() throws Exception {
        // Browse... is enabled before any tnsnames file is set, so the button does not depend on
        // the file.
        assertTrue(panel("oracle.jdbc.driver.OracleDriver").browseButton.isEnabled());
        File tns = new File(TestDb.home(), "tnsnames.ora");
        // The comment line is skipped, and HR_DB lacks CONNECT_DATA but is still listed; names
        // come back in file order.
        write(tns, "# services\nSALES = (DESCRIPTION = (ADDRESS = (HOST = dbhost)(PORT = 1521)) (CONNECT_DATA = (SID = SALES)))\n"
            + "HR_DB = (DESCRIPTION = (ADDRESS = (HOST = hrhost)(PORT = 1521)))\n");
        try {
            Preferences.setTnsNames(tns.getPath());
            assertArrayEquals(new String[] {"SALES", "HR_DB"}, ReadTnsNames.getOracleDatabases());
        } finally {
            Preferences.setTnsNames("");
        }
    }

    @Test
    public void j68VendorIFiles() throws Exception {
        EditDatabasePanel panel = panel("interbase.interclient.Driver");
        assertEquals("jdbc:interbase://hostname/directoryAndFile.gdb", panel.getUrlTextField().getText());
        assertTrue(panel.browseButton.isEnabled());
        GdbFileFilter filter = new GdbFileFilter();
        // An upper-case .GDB extension is accepted, so the filter does not require lower case.
        assertTrue(filter.accept(new File("EMPLOYEE.GDB")));
        assertFalse(filter.accept(new File("company.jds")));
        InterbaseDialog dialog = new InterbaseDialog();
        // show returns here without any user action and leaves isOK false, so nothing counts as
        // confirmed.
        dialog.show();
        assertFalse(dialog.isOK());
    }
}
