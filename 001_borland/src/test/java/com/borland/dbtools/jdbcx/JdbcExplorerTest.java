/*
 * Tests the JDBC Explorer's command line, settings file, explorer pane and connection-string
 * format without a window. parse and option use reflection to reach the private static
 * parseArguments method and the option fields it sets, so parsed values stay in static state
 * across tests. The TestDb helpers give a scratch home, H2 databases and the pane as JdbcFrame
 * builds it. Because the registry is shared through that one home, each test finds its own
 * database by URL rather than by position.
 */
package com.borland.dbtools.jdbcx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.borland.dbtools.jdbcx.common.ExplorerBean;
import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dbtools.jdbcx.metadata.MetaDataProvider;
import com.borland.dbtools.jdbcx.metadata.MetaDataTreeNode;
import com.borland.dx.sql.dataset.ConnectionDescriptor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.Test;

/**
 * Jobs J45, J46, J53, J54, J58 and J59 of the JDBC Explorer. Its window (JdbcFrame), the about
 * box and the help window need a display; these tests drive what they rest on: the command line,
 * the settings file and the explorer pane.
 */
public class JdbcExplorerTest {

    static boolean parse(String... args) throws Exception {
        // parseArguments is private and static, so it is invoked on a null target once made
        // accessible.
        Method parse = JdbcExplorer.class.getDeclaredMethod("parseArguments", String[].class);
        parse.setAccessible(true);
        // The (Object) cast makes invoke pass the whole array as the single String[] argument
        // instead of spreading it as varargs.
        return (Boolean) parse.invoke(null, (Object) args);
    }

    static Object option(String name) throws Exception {
        // Reads a private static field by name; null is passed as the target because the field is
        // static.
        Field field = JdbcExplorer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void j45CommandLineAndSettingsFile() throws Exception {
        // An unknown option does not make parsing fail, while "metal" is stored as the full
        // look-and-feel class name.
        assertTrue(parse("-ui=metal", "-unknown"));
        assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", option("lookAndFeelName"));
        // Each of these is rejected, including an empty argument and "-h=" with no folder after
        // it.
        for (String bad : new String[] {"-?", "-ui=bogus", "", "x", "-h="}) {
            assertFalse(bad, parse(bad));
        }
        assertEquals("Usage: JdbcExplorer [-h=HelpFilesDirectory] [-ui=windows|motif|metal] [-?]", Res.bundle.getString(5));
        // home() is called before the registry is touched, so the settings file is written under
        // the scratch home.
        TestDb.home();
        String[][] samples = DatabaseRegistry.getDriverSampleUrls();
        boolean dataStore = false;
        for (String[] sample : samples) {
            dataStore |= sample[0].equals("com.borland.datastore.jdbc.DataStoreDriver")
                && sample[1].equals("borland:dslocal:directoryAndFile.jds");
        }
        assertTrue(dataStore);
        // commit writes the registry to .jdatastore/jdbcExplorer.properties under that home.
        DatabaseRegistry.commit();
        assertTrue(new File(TestDb.home(), ".jdatastore/jdbcExplorer.properties").isFile());
    }

    @Test
    public void j46EmbeddedPaneListsTheUrls() throws Exception {
        String url = TestDb.create("embedded");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        ExplorerBean bean = (ExplorerBean) provider.getExplorerInfo();
        assertTrue(TestDb.databaseNode(provider, url) != null);
        // The first URL may belong to another test's database, since the registry is shared;
        // whichever it is, the selection must be a database node.
        bean.selectNthUrl(0);
        assertTrue(((MetaDataTreeNode) bean.getSelectedNodes()[0]).isDatabaseNode());
    }

    @Test
    public void j53ExitClosesTheDatabases() throws Exception {
        String url = TestDb.create("exit");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        DatabaseInfo info = (DatabaseInfo) TestDb.databaseNode(provider, url).getUserObject();
        // The database is opened with the password only, and shutDown on the pane must close it.
        assertTrue(info.openDatabase(null, null, TestDb.PASSWORD, new Properties(), null));
        ((ExplorerBean) provider.getExplorerInfo()).shutDown();
        assertFalse(info.isOpen());
    }

    @Test
    public void j54StatusBarTexts() throws Exception {
        String url = TestDb.create("status");
        TestDb.register(url);
        MetaDataProvider provider = TestDb.explorer(MetaDataProvider.SHOW_ALL_NODES);
        MetaDataTreeNode root = provider.getRootNode();
        // The root's text counts its children, so the expected value is built from getChildCount
        // rather than fixed.
        assertEquals(root.getChildCount() + " items in URLs", provider.getStatusbarMessage(root));
        MetaDataTreeNode db = TestDb.databaseNode(provider, url);
        // A database that is not yet open shows a single space; once it is opened, the text counts
        // 3 items.
        assertEquals(" ", provider.getStatusbarMessage(db));
        DatabaseInfo info = (DatabaseInfo) db.getUserObject();
        assertTrue(info.openDatabase(null, null, TestDb.PASSWORD, new Properties(), null));
        assertEquals("3 items in " + info.getDatabaseName(), provider.getStatusbarMessage(db));
    }

    @Test
    public void j58HelpFolderOption() throws Exception {
        String folder = TestDb.home().getPath();
        // The folder after "-h=" is stored unchanged in helpBase.
        assertTrue(parse("-h=" + folder));
        assertEquals(folder, option("helpBase"));
    }

    @Test
    public void j59AboutBoxTexts() {
        // Res here is this package's bundle, not the DataStore explorer's.
        assertEquals("About JDBC Explorer", Res.bundle.getString(3));
        assertEquals("Version 3.1", Res.bundle.getString(1));
    }

    /** Registry entries read back as written: no '>' in the driver, no ',' before the first key, a '}' in a value kept. */
    @Test
    public void registryConnectionStringsRoundTrip() throws Exception {
        TestDb.home();
        ConnectionDescriptor cd = new ConnectionDescriptor("");
        // The URL comes back trimmed, and the driver is the text inside the angle brackets.
        DatabaseRegistry.parseConnectionString(cd, "jdbc:x <org.h2.Driver> ");
        assertEquals("jdbc:x", cd.getConnectionURL());
        assertEquals("org.h2.Driver", cd.getDriver());
        Properties props = new Properties();
        props.put("a", "1");
        ConnectionDescriptor out = new ConnectionDescriptor("jdbc:x", null, null, false, "d", props);
        // cd is reused for each parse, so each check also shows that the later string's values
        // replace the earlier ones; the driver goes from org.h2.Driver to "d", and only one
        // property remains.
        DatabaseRegistry.parseConnectionString(cd, DatabaseRegistry.buildConnectionDescriptorString(out));
        assertEquals("1", cd.getProperties().getProperty("a"));
        assertEquals(1, cd.getProperties().size());
        props.put("a", "x}y");
        out.setUserName("bob");
        DatabaseRegistry.parseConnectionString(cd, DatabaseRegistry.buildConnectionDescriptorString(out));
        assertEquals("bob", cd.getUserName());
        // A '}' inside a value survives the round trip alongside the user name.
        assertEquals("x}y", cd.getProperties().getProperty("a"));
        assertEquals("d", cd.getDriver());
    }
}
