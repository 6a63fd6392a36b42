package com.mivotro.ejb.ddeditor.ptsetup;

import com.borland.jbuilder.node.JBProject;
import com.borland.jbuilder.paths.PathChooser;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.node.Project;
import com.borland.primetime.properties.PropertyManager;
import com.borland.primetime.ui.DialogValidator;
import com.borland.primetime.util.Strings;
import com.borland.primetime.vfs.Url;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Panel for a modal dialog. As a DialogValidator, validateDialog decides whether the dialog may
 * close. It reads JBuilder.config when built. On validation it rewrites that file and the
 * iaspt.ini under the chosen install directory.
 */
public class IASSetupDialog extends JPanel implements DialogValidator {
    // Strings and mnemonics for the IAS setup dialog
    private static ResourceBundle res = ResourceBundle.getBundle("com.mivotro.ejb.ddeditor.ptsetup.Res");

    private static final String EDIT_BUTTON = res.getString("IASSetupBrowse");
    /**
     * charAt(0) needs a non-empty resource string, or initializing the class throws.
     */
    private static final char EDIT_BUTTON_MNEMONIC = res.getString("IASSetupBrowseMnemonic").charAt(0);

    // Preferred and minimum size of the dialog panel
    private static final int DIALOG_WIDTH = 380,
                             DIALOG_HEIGHT = 300;


    /**********************************************************
     * CONSTANTS FOR THE JBUILDER CONFIGURATION FILE AND THE
     * SMART AGENT PORT.
     **********************************************************/

    private static final String INI_RELATIVE_PATH = "/console/plugins/iaspt.ini";                   // IAS SmartAgent port setting is stored here
    /**
     * Used when iaspt.ini has no port entry or its value cannot be parsed.
     */
    private static final int DEFAULT_SMART_AGENT_PORT = 14000;                                      // Smart Agent port default value
    private static final String INI_PREFS_SECTION = "[Preferences]";                                // The section hdr for the Smart Agent port
    private static final String INI_SMART_AGENT_PORT_KEY = "SmartAgentPort";                        // The key for the Smart Agent port
    /**
     * Both bounds are inclusive: 5000 and 65535 pass the check in validateDialog, 4999 and 65536
     * do not.
     */
    private static final int MIN_PORT = 5000,                                                       // The lowest port number allowed for the Smart Agent
                             MAX_PORT = 65535;                                                      // The highest port number allowed for the Smart Agent


    /*****************************
     * VARIABLES
     *****************************/

    private JBProject project;       // Active project
    private Component owner;         // Owner component (browser)
    private Browser browser;


    /****************************************************************
     * PUBLIC.
     ***************************************************************/

    // Constructor
    public IASSetupDialog(Component owner) {
        this.owner = owner;
        // Store the current project (null if none)
        if ((owner != null) && (owner instanceof Browser)) {
            browser = (Browser)owner;
            Project project = ((Browser)owner).getProjectView().getActiveProject();
            // project stays null when the owner is not a Browser or the active project is not a
            // JBProject.
            this.project = (project instanceof JBProject) ? (JBProject)project : null;
        }

        setSize(DIALOG_WIDTH, DIALOG_HEIGHT);
        try {
            // Exceptions from building the panel are ignored, so the constructor never throws.
            jbInit();
        } catch(Exception e) {}
    }


    // Minimum size
    public Dimension getMinimumSize() {
        return new Dimension(DIALOG_WIDTH, DIALOG_HEIGHT);
    }


    // Validator for the IAS setup dialog. Checks the selected IAS installation
    // directory and smart agent port, then writes the settings.
    public boolean validateDialog() {
        boolean valid = true;

        // When the enable checkbox is checked, we validate the installation directory entered by
        // the user and then we update the IAS configuration file
        if (enableCheckBox.isSelected()) {
            // Check the IAS console's install path to verify that it's a valid path
            String installPath = installPathTextField.getText();
            // The directory counts as valid only if it holds console/plugins/iaspt.ini.
            File iniFile = new File(installPath + INI_RELATIVE_PATH);
            if (!iniFile.exists()) {
                // Display an error if the value is invalid
                String msg = Strings.format(res.getString("IASSetupDoesNotExist"), iniFile.getAbsolutePath());
                JOptionPane.showMessageDialog(this, msg, res.getString("IASSetupInvalidInstallDirectory"), JOptionPane.ERROR_MESSAGE);
                // Returning false keeps the dialog open, and neither file is written.
                return false;
            }

            // Update the smart agent port in IAS config file
            int smartAgentPort = -1;
            try {
                // An empty or non-numeric field leaves the port at -1, which the range check below
                // rejects.
                smartAgentPort = Integer.parseInt(smartAgentPortTextField.getText());
            } catch(Exception e) {}
            if ((smartAgentPort < MIN_PORT) || (smartAgentPort > MAX_PORT)) {
                String msg = Strings.format(res.getString("IASSetupSAPortOutOfRange"), String.valueOf(MIN_PORT), String.valueOf(MAX_PORT));
                JOptionPane.showMessageDialog(this, msg, res.getString("IASSetupInvalidSAPort"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // A failure here is reported, but JBuilder.config is still written and the method
            // still returns true.
            try { setSmartAgentPort(); }
            catch(Exception e) {
                e.printStackTrace();
                String msg = Strings.format(res.getString("IASSetupUnableToWrite"), iniFile.getAbsolutePath());
                JOptionPane.showMessageDialog(this, msg, "iaspt.ini", JOptionPane.ERROR_MESSAGE);
            }
        }

        // Update the config file and display an error if we have problems
        try { writeConfig(); }
        catch(Exception e) {
            // JBuilder.config is rewritten whether or not integration is enabled. Errors are only
            // reported, so the dialog closes anyway.
            e.printStackTrace();
            String msg = Strings.format(res.getString("IASSetupUnableToWrite"), configFilename);
            JOptionPane.showMessageDialog(this, msg, "JBuilder.config", JOptionPane.ERROR_MESSAGE);
        }
  
        return valid;
    }

    /****************************************************************
     * PRIVATE.
     ***************************************************************/

    private void jbInit() throws Exception {
        // Order matters. configLines is loaded next and must exist before getExistingInstallPath
        // runs. Its result, existingInstallPath, is then needed by getExistingSmartAgentPort and
        // writeConfig.
        initListeners();

        // Reads the JBuilder configuration file as text lines
        configLines = readFileLines(configFilename, "JBuilder.config");

        setLayout(new GridBagLayout());

        // Set up the content panel
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        int y = 0;

        // Instructions
        instText.setText(res.getString("IASSetupInstructions1") +
                         res.getString("IASSetupInstructions2") +
                         res.getString("IASSetupInstructions3") +
                         res.getString("IASSetupInstructions4") +
                         res.getString("IASSetupInstructions5"));
        // The instruction text takes three grid rows, so y advances by 3.
        panel.add(instText, new GridBagConstraints(0, y, 3, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(8, 8, 8, 8), 0, 0));
        y += 3;

        // Enable checkbox
        enableCheckBox.setMnemonic(res.getString("IASSetupEnableOpenToolMnemonic").charAt(0));
        // Checked by default, so validation requires an existing install directory unless the user
        // unchecks it.
        enableCheckBox.setSelected(true);

        // Location Labels
        installPathLabel.setText(res.getString("installPathLabel"));
        installPathLabel.setDisplayedMnemonic(res.getString("installPathLabelMnemonic").charAt(0));
        installPathLabel.setLabelFor(installPathTextField);
        smartAgentPortLabel.setText(res.getString("smartAgentPortLabel"));
        smartAgentPortLabel.setDisplayedMnemonic(res.getString("smartAgentPortLabelMnemonic").charAt(0));
        smartAgentPortLabel.setLabelFor(smartAgentPortTextField);

        // Set the initial values for the install path and smart agent port
        // field based on the existing values in the config file (if any)
        existingInstallPath = getExistingInstallPath();
        installPathTextField.setText(existingInstallPath);
        int smartAgentPort = DEFAULT_SMART_AGENT_PORT;
        try {
            // Any error while reading the port, such as a non-numeric value, falls back to 14000.
            smartAgentPort = getExistingSmartAgentPort();
        } catch(Exception e) {}
        smartAgentPortTextField.setText(Integer.toString(smartAgentPort));


        // Layout the controls along with their labels
        panel.add(enableCheckBox, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));
        panel.add(installPathLabel, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 8, 0, 0), 0, 0));

        // Install path field and browse button on the same line
        JPanel orbPanel = new JPanel(new GridBagLayout());
        editPathButton.setText(EDIT_BUTTON);
        editPathButton.setMnemonic(EDIT_BUTTON_MNEMONIC);
        orbPanel.add(installPathTextField, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 2, 4), 0, 0));
        orbPanel.add(editPathButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Spans two columns with horizontal weight. Only the path field (weight 1.0) stretches,
        // and the button keeps its width.
        panel.add(orbPanel, new GridBagConstraints(0, y++, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 0, 8), 0, 0));

        // Smart agent port
        y += 3;
        panel.add(smartAgentPortLabel, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
        panel.add(smartAgentPortTextField, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 8, 0, 0), 0, 0));

        // Now place the interior panel in the main panel
        add(panel, new GridBagConstraints(0, 0, 5, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Empty filler with full weight takes the extra vertical space, keeping the content at the
        // top.
        add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    private void initListeners() {
        // Button: let the user browse for the IAS installation directory
        editPathButton.addActionListener(new ActionListener() {
                                             public void actionPerformed(ActionEvent e) {
                                                 Url installPath = PathChooser.promptForPath(IASSetupDialog.this);
                                                 // A null result leaves the field unchanged.
                                                 if (installPath != null) {
                                                     installPathTextField.setText(installPath.getFile());
                                                 }
                                             }
                                         }
        );
    }

    // Enable or disable dialog components.
    private void enableUI() {
    }


    // Reads a file and returns is contents as a Vector of text lines
    private Vector readFileLines(String longFilename, String shortFilename) {
        File f = new File(longFilename);
        Vector lines = new Vector(100);

        // Read the file (if it exists)
        try {
            // A missing file gives an empty Vector and shows no message.
            if (f.exists()) {
                FileInputStream fileInputStream = new FileInputStream(longFilename);
                InputStream inputStream = new BufferedInputStream(fileInputStream);
                BufferedReader input = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while (true) {
                    line = input.readLine();
                    // The size check runs before each add, so at most 1001 lines are returned.
                    if ((line == null) || (lines.size() > 1000)) {
                        break;
                    }
                    lines.add(line);
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                fileInputStream.close();
            }
        } catch(Exception e) {
            // After a read error the user is told, and the lines read so far are returned.
            String msg = Strings.format(res.getString("IASSetupUnableToRead"), longFilename);
            JOptionPane.showMessageDialog(this, msg, shortFilename, JOptionPane.ERROR_MESSAGE);
            return lines;
        }

        return lines;
    }

    // Retrieves the existing IAS installation path (if any) based on the settings
    // found in the JBuilder configuration file
    private String getExistingInstallPath() {
        for (int i=0; i<configLines.size(); i++) {
            String line = (String)configLines.get(i);
            // Matches the form writeConfig writes: "vmparam
            // -Dcfg=<dir>/console/plugins/iaspt.ini".
            if (line.startsWith("vmparam") && (line.lastIndexOf("-Dcfg=")>=0)
                    && (line.lastIndexOf("console") > line.lastIndexOf('=') + 1)) {
                // Text after the last '=' up to just before the last "console". For example,
                // "vmparam -Dcfg=C:/ias/console/plugins/iaspt.ini" gives "C:/ias".
                return line.substring(line.lastIndexOf('=')+1, line.lastIndexOf("console")-1);
            }
        }
        // Empty when no such line exists. writeConfig then filters out no lines.
        return "";
    }


    // Retrieves the existing IAS smart agent port (if any) based on the settings
    // found in the IAS SmartAgent config file
    private int getExistingSmartAgentPort() {
        Vector iniLines = readFileLines(existingInstallPath + INI_RELATIVE_PATH, "iaspt.ini");
        boolean inPrefs = false;

        for (int i=0; i<iniLines.size(); i++) {
            String line = (String)iniLines.get(i);
            // inPrefs is never cleared here, so the first SmartAgentPort line after the
            // [Preferences] header is used, whatever section it sits in.
            if (line.startsWith(INI_PREFS_SECTION))
                inPrefs = true;
            if (inPrefs && line.startsWith(INI_SMART_AGENT_PORT_KEY)) {
                // The value is everything after the last '='. Surrounding spaces make parseInt
                // throw, and jbInit turns that into the default.
                return Integer.parseInt(line.substring(line.lastIndexOf('=')+1));
            }
        }
        return DEFAULT_SMART_AGENT_PORT;
    }


    // Sets the smart agent port in the IAS configuration file
    private void setSmartAgentPort() throws Exception {
        // Uses the path in the text field rather than existingInstallPath, so the newly chosen
        // directory's file is updated.
        String iniFilename = installPathTextField.getText() + INI_RELATIVE_PATH;
        // The whole file must be read before the output stream below is opened, because opening it
        // truncates the file.
        Vector iniLines = readFileLines(iniFilename, "iaspt.ini");
        boolean inPrefs = false;
        boolean portWritten = false;

        // Write the output file
        FileOutputStream file = new FileOutputStream(iniFilename);
        PrintStream output = new PrintStream(file);
        if (iniLines != null) {
            for (int i=0; i<iniLines.size(); i++) {
                String line = (String)iniLines.get(i);
                if (line.startsWith(INI_PREFS_SECTION))
                    inPrefs = true;
                // Inside [Preferences], the new entry replaces the first SmartAgentPort line, or
                // goes before the first blank line if that comes first. Clearing inPrefs writes it
                // only once. If neither kind of line appears, the entry is appended at the end.
                if (inPrefs && (line.startsWith(INI_SMART_AGENT_PORT_KEY) || (line.trim().length() == 0))) {
                    // The raw field text is written. validateDialog has already checked that it
                    // parses to a port in range.
                    output.println(INI_SMART_AGENT_PORT_KEY + "=" + smartAgentPortTextField.getText());
                    inPrefs = false;
                    portWritten = true;
                    // A blank line is still copied after the inserted entry. Only an old port line
                    // is dropped.
                    if (line.startsWith(INI_SMART_AGENT_PORT_KEY))
                        continue;   // skip writing existing line
                }
                output.println(line);
            }
        }
        if (!portWritten) {
            if (!inPrefs)
                output.println(INI_PREFS_SECTION);
            output.println(INI_SMART_AGENT_PORT_KEY + "=" + smartAgentPortTextField.getText());
        }
        file.close();
    }


    // Updates the JBuilder configuration file based on the settings on the dialog.
    private void writeConfig() throws Exception {
        // Opening truncates the file at once. The content comes from configLines as read when the
        // dialog was built.
        if ((configLines == null) || (existingInstallPath == null))
            throw new IllegalStateException();
        FileOutputStream file = new FileOutputStream(configFilename);
        PrintStream output = new PrintStream(file);
        boolean vmparamAdded = false;
        boolean classPathModified = false;
        String installPath = installPathTextField.getText();

        // Check to see if we need to write the "vmparam" line and
        // update the addjars lines for the new install path setting
        String prevLine = "";
        if (configLines != null) {
            for (int i=0; i<configLines.size(); i++) {
                String line = (String)configLines.get(i);

                // When unchecked nothing is added. The filter below still drops every line that
                // contains the old install path, which removes the integration.
                if (enableCheckBox.isSelected()) {
                    // Add the vmparam for the console
                    if (!vmparamAdded && line.startsWith("vmparam")) {
                        output.println("vmparam -Dcfg=" + installPath + "/console/plugins/iaspt.ini");
                        vmparamAdded = true;
                    }

                    // Add the addjars entries for the new install path. We identify the
                    // "addjars ../lib" line and then just print in new ones that specify
                    // the given path. We purposely skip copying the old ones into the file.
                    if (!classPathModified && (prevLine.startsWith("addjars") && (prevLine.indexOf("../lib") > 0))) {
                        // Inserted once, right after the first addjars line containing "../lib"
                        // past index 0, such as "addjars ../lib".
                        output.println("addjars " + installPath + "/lib");
                        output.println("addjars " + installPath + "/console/lib");
                        output.println("addjars " + installPath + "/console/plugins");
                        classPathModified = true;
                    }
                }

                // Skip any existing IAS environment lines when we update the config file
                if ((existingInstallPath.length()==0) || (line.lastIndexOf(existingInstallPath) == -1))
                    output.println(line);

                // prevLine is set from every line, including ones the filter dropped, so the
                // insertion point is still found.
                prevLine = line;
            }
        }
        file.close();
    }


    /*********************************
     * DIALOG FIELDS
     *********************************/

    // Instructions label
    JLabel instLabel = new JLabel() {
        // Bold is reapplied in updateUI so it survives look-and-feel changes.
        public void updateUI() {
            super.updateUI();
            Font f = getFont();
            setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        }
    };

    // Instructions text
    JTextArea instText = new JTextArea() {
        // Keeps the instruction text out of the keyboard focus order.
        public boolean isFocusTraversable() {
            return false;
        }

        // Styled in updateUI so it keeps looking like a wrapped, read-only label after
        // look-and-feel switches.
        public void updateUI() {
            super.updateUI();
            Font f = UIManager.getFont("Label.font");
            setFont(new Font(f.getName(), Font.PLAIN, f.getSize()));
            setEditable(false);
            setBorder(null);
            setBackground(UIManager.getColor("Label.background"));
            setForeground(UIManager.getColor("Label.foreground"));
            setLineWrap(true);
            setWrapStyleWord(true);
            setRequestFocusEnabled(false);
        }
    };

    // Enable checkbox
    private JCheckBox enableCheckBox = new JCheckBox(res.getString("IASSetupEnableOpenTool"));

    // The label for the IAS installation directory
    private JLabel installPathLabel = new JLabel();

    // The field containing the IAS installation directory
    JTextField installPathTextField = new JTextField(30);

    // The smart agent port label and control
    private JLabel smartAgentPortLabel = new JLabel();
    /**
     * Holds the port as text. It is parsed and range-checked only in validateDialog.
     */
    private JTextField smartAgentPortTextField = new JTextField(10);

    // The Browse... button
    private JButton editPathButton = new JButton();

    // Stores the content of the JBuilder configuration file
    private Vector configLines = null;

    // The name of the JBuilder configuration file: <install root>\bin\JBuilder.config
    private String configFilename = PropertyManager.getInstallRootUrl().getFile() + File.separator + "bin" + File.separator + "JBuilder.config";

    // The current setting for the IAS installation directory (as found in the config file)
    private String existingInstallPath;
}
