/*
 * Spanish variant of Res, which ResourceBundle picks for a Spanish default locale. It carries the
 * same twenty-two keys as the base bundle, so every lookup is answered here rather than falling
 * back to Res.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import java.util.ListResourceBundle;

public class Res_es extends ListResourceBundle {
    static final Object[][] contents = new Object[][] {
        { "ConfigureIASText","Configuración de IAS..." },
        { "ConfigureIASTextMnemonic","f" },
        { "ConfigureIASHint","Configurar la integración de Mivotro Application Server " },
        { "IASSetupBrowse","Examinar..." },
        { "IASSetupBrowseMnemonic","x" },
        { "IASSetupDoesNotExist","{0} no existe." },
        { "IASSetupInvalidInstallDirectory","Directorio de instalación de IAS no válido " },
        { "IASSetupSAPortOutOfRange","El puerto del agente inteligente debe estar entre {0} y {1}." },
        { "IASSetupInvalidSAPort","Puerto de agente inteligente no válido " },
        { "IASSetupUnableToWrite","No se pudo grabar {0}." },
        { "IASSetupInstructions1","Indique el directorio de instalación de Mivotro Application Server.  " },
        { "IASSetupInstructions2","Ya debería tener IAS 4.01 (o superior) instalado en este directorio.  " },
        { "IASSetupInstructions3","Si Activar integración está seleccionado, los archivos jar de IAS se añaden a la vía de acceso de Jbuilder en jbuilder.config.  " },
        { "IASSetupInstructions4","Si Activar integración no está seleccionado, los archivo jar de IAS se eliminan de la vía de acceso de JBuilder.  " },
        { "IASSetupInstructions5","Debe reiniciar JBuilder para que los cambios surtan efecto." },
        { "installPathLabel","Directorio de instalación de IAS:" },
        { "installPathLabelMnemonic","I" },
        { "smartAgentPortLabel","Puerto del agente inteligente:" },
        { "smartAgentPortLabelMnemonic","P" },
        { "IASSetupUnableToRead","No se pudo leer {0}." },
        { "IASSetupEnableOpenTool","Activar integración" },
        { "IASSetupEnableOpenToolMnemonic","A" }
    };


    /*
    * Getter for contents field.
    */
    public Object[][] getContents() {
        // Returns the static table itself; ListResourceBundle builds its key map from this array
        // on the first lookup.
        return contents;
    }
}
