/*
 * Drives IASSetupDialog.validateDialog against files in a temporary folder. These are an install
 * root given through ide.install.root, the launcher config named by the dialog's private
 * configFilename field, and a server folder holding console/plugins/iaspt.ini. With a valid folder
 * and port, the test checks that the ini port and the config lines are rewritten and that
 * unchecking removes them again. With bad input, it checks the message and that neither file
 * changes. Messages are captured because ShownUI, registered as the option pane's UI, records the
 * pane's message before showing it throws HeadlessException.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicOptionPaneUI;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J99 on a scratch install root and a scratch server folder. Headless, the code's error messages
 * end in a HeadlessException where JOptionPane would open its window; the message is taken from
 * the option pane as it is built.
 */
public class IASSetupDialogTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static Locale locale;
    /**
     * Static because the static createUI sets it and the static shown() reads it.
     */
    private static Object message;
    private File config, ini;
    private String server;

    /** Stands in for the option pane's look to note the message the code shows. */
    public static class ShownUI extends BasicOptionPaneUI {
        /**
         * Swing calls this factory when a JOptionPane installs its UI; by then the pane already
         * holds its message.
         */
        public static ComponentUI createUI(JComponent pane) {
            message = ((JOptionPane) pane).getMessage();
            return new ShownUI();
        }
    }

    @BeforeClass
    public static void englishAndHeadless() {
        // The property only takes effect if the graphics environment hasn't been queried yet in
        // this JVM; the assertion confirms it did.
        System.setProperty("java.awt.headless", "true");
        assertTrue(GraphicsEnvironment.isHeadless());
        locale = Locale.getDefault();
        // English, so the messages compare with the English text in the tests.
        Locale.setDefault(Locale.ENGLISH);
        // Every JOptionPane built from now on gets ShownUI as its UI.
        UIManager.put("OptionPaneUI", ShownUI.class.getName());
    }

    @AfterClass
    public static void restore() {
        Locale.setDefault(locale);
        UIManager.put("OptionPaneUI", null);
        System.clearProperty("ide.install.root");
    }

    @Before
    public void scratchFolders() throws Exception {
        // Set before any dialog is built, so each test's dialogs see this test's install root.
        System.setProperty("ide.install.root", tmp.newFolder("ide").getPath());
        tmp.newFolder("ide", "bin");
        // The launcher config's name as the dialog gives it
        Field name = IASSetupDialog.class.getDeclaredField("configFilename");
        name.setAccessible(true);
        // A throwaway dialog is built only to read its private config file name by reflection.
        config = new File((String) name.get(new IASSetupDialog(null)));
        server = tmp.newFolder("ias").getPath();
        ini = new File(tmp.newFolder("ias", "console", "plugins"), "iaspt.ini");
        // The ini starts with port 14000 and a later section, so a test can see that only the port
        // line changes.
        write(ini, "[Preferences]", "SmartAgentPort=14000", "", "[Other]");
    }

    @Test
    public void enabledRewritesPortAndLauncherConfigAndUncheckedRemovesThem() throws Exception {
        write(config, "vmparam -Xverify:none", "addjars ../lib", "addjars ../lib/ext");
        IASSetupDialog on = new IASSetupDialog(null);
        on.installPathTextField.setText(server);
        portField(on).setText("15000");
        assertTrue(on.validateDialog());
        // Only the SmartAgentPort value changes; the blank line and the other section stay as they
        // were.
        assertEquals(asList("[Preferences]", "SmartAgentPort=15000", "", "[Other]"), read(ini));
        // Expected: a -Dcfg vmparam pointing at the ini goes first, and three server addjars lines
        // go after "addjars ../lib" but before "addjars ../lib/ext".
        assertEquals(asList("vmparam -Dcfg=" + server + "/console/plugins/iaspt.ini", "vmparam -Xverify:none",
                            "addjars ../lib", "addjars " + server + "/lib", "addjars " + server + "/console/lib",
                            "addjars " + server + "/console/plugins", "addjars ../lib/ext"), read(config));

        // A new dialog reads the setting back; unchecked, it takes the integration out again.
        IASSetupDialog off = new IASSetupDialog(null);
        assertEquals(server, off.installPathTextField.getText());
        assertEquals("15000", portField(off).getText());
        // Unchecks the first JCheckBox found in the dialog's component tree.
        find(off, JCheckBox.class).get(0).setSelected(false);
        assertTrue(off.validateDialog());
        // The config is back to exactly its three original lines.
        assertEquals(asList("vmparam -Xverify:none", "addjars ../lib", "addjars ../lib/ext"), read(config));
    }

    @Test
    public void missingDirectoryAndPortOutOfRangeGiveTheirMessagesAndWriteNothing() throws Exception {
        write(config, "vmparam -Xverify:none", "addjars ../lib");
        IASSetupDialog dlg = new IASSetupDialog(null);
        File missing = new File(tmp.getRoot(), "none");
        dlg.installPathTextField.setText(missing.getPath());
        // The message names the absolute path of the ini that the missing folder would hold.
        assertEquals(new File(missing, "console/plugins/iaspt.ini").getAbsolutePath() + " does not exist.", shown(dlg));

        dlg.installPathTextField.setText(server);
        // Below 5000, above 65535, empty and non-numeric input all give the same range message.
        for (String port : asList("4999", "65536", "", "port")) {
            portField(dlg).setText(port);
            assertEquals(port, "The smart agent port must be between 5000 and 65535.", shown(dlg));
        }
        // Neither file was touched by the failed validations.
        assertEquals(asList("vmparam -Xverify:none", "addjars ../lib"), read(config));
        assertEquals(asList("[Preferences]", "SmartAgentPort=14000", "", "[Other]"), read(ini));
    }

    /** Runs validateDialog, which must stop at an error message, and returns the message. */
    private static Object shown(IASSetupDialog dlg) {
        // Cleared so a message left from an earlier call can't pass this one.
        message = null;
        try {
            dlg.validateDialog();
            // Reaching here means validateDialog returned without trying to show a message.
            fail("no message shown");
        } catch (HeadlessException e) {
        }
        return message;
    }

    private static JTextField portField(IASSetupDialog dlg) {
        List<JTextField> fields = find(dlg, JTextField.class);
        // Takes whichever of the first two text fields isn't the install path field.
        return fields.get(0) == dlg.installPathTextField ? fields.get(1) : fields.get(0);
    }

    /**
     * Depth-first over the component tree; a matching component's own children are not searched.
     */
    private static <T> List<T> find(Container c, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            } else if (child instanceof Container) {
                found.addAll(find((Container) child, type));
            }
        }
        return found;
    }

    private static void write(File f, String... lines) throws Exception {
        Files.write(f.toPath(), asList(lines));
    }

    private static List<String> read(File f) throws Exception {
        // readAllLines drops line terminators, so files compare directly with lists of lines.
        return Files.readAllLines(f.toPath());
    }
}
