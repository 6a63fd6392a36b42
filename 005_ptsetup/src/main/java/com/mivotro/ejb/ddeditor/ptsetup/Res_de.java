/*
 * German variant of Res, which ResourceBundle picks when the default locale's language is German.
 * It defines the same twenty-two keys as the base bundle, so every lookup is answered here. The
 * {0} and {1} placeholders stay in each message so Strings.format can insert the path or the port
 * bounds.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import java.util.ListResourceBundle;

public class Res_de extends ListResourceBundle {
    static final Object[][] contents = new Object[][] {
        { "ConfigureIASText","IAS-Setup..." },
        { "ConfigureIASTextMnemonic","A" },
        { "ConfigureIASHint","Einrichten der Integration des Application-Servers von Mivotro" },
        { "IASSetupBrowse","Durchsuchen..." },
        { "IASSetupBrowseMnemonic","D" },
        { "IASSetupDoesNotExist","{0} existiert nicht." },
        { "IASSetupInvalidInstallDirectory","Ung\u00fcltiges Verzeichnis f\u00fcr die Installation des IAS" },
        { "IASSetupSAPortOutOfRange","Der Port f\u00fcr Smart Agent muss zwischen {0} und {1} liegen." },
        { "IASSetupInvalidSAPort","Ung\u00fcltiger Port f\u00fcr Smart Agent" },
        { "IASSetupUnableToWrite","In {0} kann nicht geschrieben werden." },
        { "IASSetupInstructions1","Geben Sie das Installationsverzeichnis f\u00fcr den Application Server von Mivotro an.  " },
        { "IASSetupInstructions2","In diesem Verzeichnis sollte bereits IAS 4.0.1 (oder h\u00f6her) installiert sein.  " },
        { "IASSetupInstructions3","Wenn Integration Aktivieren markiertist, werden die JAR-Dateien von IAS zum Klassenpfad von JBuilder in jbuilder.config hinzugef\u00fcgt.  " },
        { "IASSetupInstructions4","Wenn Integration Aktivieren nicht markiert ist, werden die JAR-Dateien von IAS aus dem Klassenpfad von JBuilder entfernt.  " },
        { "IASSetupInstructions5","Diese \u00c4nderungen werden erst nach dem Neustart von JBuilder wirksam." },
        { "installPathLabel","Installationsverzeichnis f\u00fcr IAS:" },
        { "installPathLabelMnemonic","I" },
        { "smartAgentPortLabel","Port f\u00fcr SmartAgent:" },
        { "smartAgentPortLabelMnemonic","S" },
        { "IASSetupUnableToRead","{0} kann nicht gelesen werden." },
        { "IASSetupEnableOpenTool","Integration aktivieren" },
        { "IASSetupEnableOpenToolMnemonic","k" }
    };


    /*
    * Getter for contents field.
    */
    public Object[][] getContents() {
        // Returns the static table itself; ResourceBundle caches the loaded bundle, so the lookup
        // map is built from this array once.
        return contents;
    }
}
