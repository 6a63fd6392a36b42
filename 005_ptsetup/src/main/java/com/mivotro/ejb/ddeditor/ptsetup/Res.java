/*
 * Supplies the default English texts that IASSetupDialog and IASSetupTool load through
 * ResourceBundle.getBundle with this class's name. The dialog joins the five instruction entries
 * into one text. It takes the first character of each mnemonic entry. Strings.format fills the {0}
 * and {1} placeholders with a file path or with the port bounds.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import java.util.ListResourceBundle;

public class Res extends ListResourceBundle {
    /**
     * Key-value table. Every mnemonic value must be non-empty because callers read its first
     * character. The instruction parts end in two spaces so that, once joined, the sentences stay
     * apart.
     */
    static final Object[][] contents = new Object[][] {
        { "ConfigureIASText","IAS Setup..." },
        { "ConfigureIASTextMnemonic","I" },
        { "ConfigureIASHint","Setup Mivotro Application Server Integration" },
        { "IASSetupBrowse","Browse..." },
        { "IASSetupBrowseMnemonic","B" },
        { "IASSetupDoesNotExist","{0} does not exist." },
        { "IASSetupInvalidInstallDirectory","Invalid IAS Installation Directory" },
        { "IASSetupSAPortOutOfRange","The smart agent port must be between {0} and {1}." },
        { "IASSetupInvalidSAPort","Invalid Smart Agent Port" },
        { "IASSetupUnableToWrite","Unable to write {0}." },
        { "IASSetupInstructions1","Enter the installation directory for Mivotro Application Server.  " },
        { "IASSetupInstructions2","You should already have installed IAS 4.0.1 (or greater) in this directory.  " },
        { "IASSetupInstructions3","If Enable Integration is checked then IAS jars are added to the JBuilder classpath in jbuilder.config.  " },
        { "IASSetupInstructions4","If Enable Integration is not checked then IAS jars are removed from the JBuilder classpath.  " },
        { "IASSetupInstructions5","You must re-launch JBuilder for these changes to take effect." },
        { "installPathLabel","IAS Installation Directory:" },
        { "installPathLabelMnemonic","I" },
        { "smartAgentPortLabel","SmartAgent Port:" },
        { "smartAgentPortLabelMnemonic","S" },
        { "IASSetupUnableToRead","Unable to read {0}." },
        { "IASSetupEnableOpenTool","Enable Integration" },
        { "IASSetupEnableOpenToolMnemonic","E" }
    };


    /*
    * Getter for contents field.
    */
    public Object[][] getContents() {
        // ListResourceBundle builds its key lookup from this array, so a key missing here makes
        // getString throw MissingResourceException.
        return contents;
    }
}
