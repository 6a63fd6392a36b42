package com.mivotro.ejb.ddeditor.ptsetup;

import com.borland.jbuilder.JBuilderMenu;
import com.borland.jbuilder.info.JBuilderInfo;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.ide.BrowserAction;
import com.borland.primetime.ui.DefaultDialog;

import java.util.ResourceBundle;

import javax.swing.AbstractAction;

/**
 * Open Tool that adds a Tools menu action. The action opens IASSetupDialog in a modal dialog owned
 * by the browser.
 */
public class IASSetupTool {

    // Strings and mnemonics for the IAS setup dialog
    private static ResourceBundle res = ResourceBundle.getBundle("com.mivotro.ejb.ddeditor.ptsetup.Res");
    

    // Define the action
    public static BrowserAction ACTION_IASSetupTool = new BrowserAction(res.getString("ConfigureIASText"),
                         res.getString("ConfigureIASTextMnemonic").charAt(0),
                         res.getString("ConfigureIASHint")) {
        public void actionPerformed(Browser browser) {
            // The browser is the owner, so the dialog can read its active project.
            IASSetupDialog dlg = new IASSetupDialog(browser);
            DefaultDialog.showModalDialog(browser, res.getString("ConfigureIASHint"), dlg, null);
            browser.repaint();
        }

        /*
        * Called when the enabled state of an action needs to be updated.
        * @param browser the current browser instance
        */
        public void update(Browser browser) {
           ((AbstractAction) this).setEnabled(JBuilderInfo.isEntEnabled());
        }
    };


    /******************************************************************************
    * Initialize the Open Tool by registering the Action instance in the Tools menu
    * that is provided via the JBuilderMenu class.
    *
    * @param majorVersion JBuilder major version
    * @param minorVersion JBuilder minor version
    *******************************************************************************/
    public static void initOpenTool(byte majorVersion, byte minorVersion) {
        // The version arguments are not used. The action is always added, and update() enables it
        // only when JBuilderInfo.isEntEnabled() is true.
        JBuilderMenu.GROUP_ToolsList.add(ACTION_IASSetupTool);
    }
}
