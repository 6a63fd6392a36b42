/*
 * Supplies French text for a setup dialog and its menu action. ResourceBundle.getBundle selects
 * this class for a French locale and calls getContents to build its key lookup. Callers fetch
 * values by key. Keys ending in Mnemonic hold one letter used for keyboard access. Values
 * containing {0} or {1} need those slots filled before they are shown.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import java.util.ListResourceBundle;

/**
 * Only getContents is supplied here. Lookup by key, caching and fallback to a parent bundle of the
 * same base name for missing keys all come from ListResourceBundle.
 */
public class Res_fr extends ListResourceBundle {
  /**
   * Each row pairs a key with its value, and the keys must match those in the other language
   * bundles. A null key or value makes the base class throw NullPointerException when it loads the
   * table. Each mnemonic letter appears in its own label; for example, t appears in SmartAgent.
   */
  static final Object[][] contents = { { "ConfigureIASText", // $NON-NLS-0$
  "Configurer IAS..." }, // $NON-NLS-0$ 

  { "ConfigureIASTextMnemonic", "f" }, // $NON-NLS-0$ // $NON-NLS-1$
  { "ConfigureIASHint", // $NON-NLS-0$
  "Configurer l'int\u00e9gration du serveur d'application Mivotro (IAS)" }, // $NON-NLS-0$

  { "IASSetupBrowse", // $NON-NLS-0$
  "Parcourir..." }, // $NON-NLS-0$

  { "IASSetupBrowseMnemonic", "P" }, // $NON-NLS-0$ // $NON-NLS-1$

  { "IASSetupDoesNotExist", // $NON-NLS-0$
  "{0} n'existe pas." }, // $NON-NLS-0$

  { "IASSetupInvalidInstallDirectory", // $NON-NLS-0$
  "R\u00e9pertoire d'installation IAS incorrect" }, // $NON-NLS-0$

  { "IASSetupSAPortOutOfRange", // $NON-NLS-0$
  "Le port du smart agent doit \u00eatre compris entre {0} et {1}." }, // $NON-NLS-0$

  { "IASSetupInvalidSAPort", // $NON-NLS-0$
  "Port du Smart Agent incorrect" }, // $NON-NLS-0$

  { "IASSetupUnableToWrite", // $NON-NLS-0$
  "Impossible d'\u00e9crire {0}." }, // $NON-NLS-0$

  { "IASSetupInstructions1", // $NON-NLS-0$
  "Indiquez le r\u00e9pertoire d'installation pour le serveur d'application Mivotro (IAS).  " }, // $NON-NLS-0$

  { "IASSetupInstructions2", // $NON-NLS-0$
  "IAS 4.0.1 (ou sup\u00e9rieur) doit \u00eatre d\u00e9j\u00e0 install\u00e9 dans ce r\u00e9pertoire.  " }, // $NON-NLS-0$

  { "IASSetupInstructions3", // $NON-NLS-0$
  "Si l'option Activer l'int\u00e9gration est coch\u00e9e, alors les jars IAS sont ajout\u00e9s au chemin de classes JBuilder dans jbuilder.config.  " }, // $NON-NLS-0$

  { "IASSetupInstructions4", // $NON-NLS-0$
  "Si l'option Activer l'int\u00e9gration n'est pas coch\u00e9e, alors les jars IAS sont retir\u00e9s du chemin de classes JBuilder.  " }, // $NON-NLS-0$

  { "IASSetupInstructions5", // $NON-NLS-0$
  "Vous devez relancer JBuilder pour que ces modifications prennent effet." }, // $NON-NLS-0$

  { "installPathLabel", // $NON-NLS-0$
  "R\u00e9pertoire d'installation IAS :" }, // $NON-NLS-0$ 

  { "installPathLabelMnemonic", "R" }, // $NON-NLS-0$ // $NON-NLS-1$
  { "smartAgentPortLabel", // $NON-NLS-0$
  "Port SmartAgent :" }, // $NON-NLS-0$ 

  { "smartAgentPortLabelMnemonic", "t" }, // $NON-NLS-0$ // $NON-NLS-1$

  { "IASSetupUnableToRead", // $NON-NLS-0$
  "Impossible de lire {0}." }, // $NON-NLS-0$

  { "IASSetupEnableOpenTool", // $NON-NLS-0$
  "Activer l'int\u00e9gration" }, // $NON-NLS-0$ 

  { "IASSetupEnableOpenToolMnemonic", "c" } // $NON-NLS-0$ // $NON-NLS-1$
  };

  /**
   * Returns the shared static array itself, not a copy. The base class reads it when it first
   * builds its lookup map.
   */
  @Override
  public Object[][] getContents() {
    return contents;

  }
}
