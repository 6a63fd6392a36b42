/*
 * Supplies Japanese text for the same keys as the other language bundles of this base name.
 * ResourceBundle.getBundle picks this class for a Japanese locale and calls getContents to fill
 * its lookup. Values are written as Unicode escapes so the source stays ASCII. Labels carry their
 * access letter in parentheses, such as (B) or (E), and the matching Mnemonic key repeats that
 * letter. Values holding {0} or {1} need those slots filled before display.
 */
package com.mivotro.ejb.ddeditor.ptsetup;

import java.util.ListResourceBundle;

/**
 * Lookup, caching and fallback to a parent bundle for absent keys are inherited from
 * ListResourceBundle; only the table below is supplied here.
 */
public class Res_ja extends ListResourceBundle {
  /**
   * Rows pair a key with its value, and the key set mirrors the other language bundles. If a key
   * is renamed or dropped here, lookups fall back to the parent's text. If no parent holds the key
   * either, getString throws MissingResourceException. Mnemonic values must equal the letter in
   * parentheses: IASSetupBrowse ends in (B) and IASSetupBrowseMnemonic is B, while
   * installPathLabel and ConfigureIASText both use I. A null in any row throws
   * NullPointerException when the table loads.
   */
  static final Object[][] contents = { { "ConfigureIASText", // $NON-NLS-0$
  "IAS \u8a2d\u5b9a(I)..." }, // $NON-NLS-0$

  { "ConfigureIASTextMnemonic", "I" }, // $NON-NLS-0$ // $NON-NLS-1$
  { "ConfigureIASHint", // $NON-NLS-0$
  "Mivotro \u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30b5\u30fc\u30d0\u30fc\u306e\u8a2d\u5b9a" }, // $NON-NLS-0$

  { "IASSetupBrowse", // $NON-NLS-0$
  "\u53c2\u7167(B)..." }, // $NON-NLS-0$

  { "IASSetupBrowseMnemonic", "B" }, // $NON-NLS-0$ // $NON-NLS-1$

  { "IASSetupDoesNotExist", // $NON-NLS-0$
  "{0} \u306f\u5b58\u5728\u3057\u307e\u305b\u3093" }, // $NON-NLS-0$

  { "IASSetupInvalidInstallDirectory", // $NON-NLS-0$
  "IAS \u306e\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093" }, // $NON-NLS-0$

  { "IASSetupSAPortOutOfRange", // $NON-NLS-0$
  "Smart Agent \u306e\u30dd\u30fc\u30c8\u756a\u53f7\u306f {0} \u3068 {1} \u306e\u9593\u3067\u3042\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059" }, // $NON-NLS-0$

  { "IASSetupInvalidSAPort", // $NON-NLS-0$
  "Smart Agent \u306e\u30dd\u30fc\u30c8\u756a\u53f7\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093" }, // $NON-NLS-0$

  { "IASSetupUnableToWrite", // $NON-NLS-0$
  "{0} \u3092\u66f8\u304d\u8fbc\u3081\u307e\u305b\u3093" }, // $NON-NLS-0$

  { "IASSetupInstructions1", // $NON-NLS-0$
  "Mivotro \u30a2\u30d7\u30ea\u30b1\u30fc\u30b7\u30e7\u30f3\u30b5\u30fc\u30d0\u30fc\u306e\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u3092, \u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002 " }, // $NON-NLS-0$

  { "IASSetupInstructions2", // $NON-NLS-0$
  "\u6307\u5b9a\u3055\u308c\u305f\u30c7\u30a3\u30ec\u30af\u30c8\u30ea\u306b IAS 4.0.1 (\u307e\u305f\u306f\u305d\u308c\u4ee5\u964d\u306e\u30d0\u30fc\u30b8\u30e7\u30f3)\u304c, \u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002 " }, // $NON-NLS-0$

  { "IASSetupInstructions3", // $NON-NLS-0$
  "[\u30a4\u30f3\u30c6\u30b0\u30ec\u30fc\u30b7\u30e7\u30f3\u3092\u4f7f\u7528(E)] \u304c\u30c1\u30a7\u30c3\u30af\u3055\u308c\u3066\u3044\u308b\u5834\u5408\u306f IAS \u306e Jar \u30d5\u30a1\u30a4\u30eb\u304c jbuilder.config \u306e\u30af\u30e9\u30b9\u30d1\u30b9\u306b, \u8ffd\u52a0\u3055\u308c\u307e\u3059\u3002 " }, // $NON-NLS-0$

  { "IASSetupInstructions4", // $NON-NLS-0$
  "[\u30a4\u30f3\u30c6\u30b0\u30ec\u30fc\u30b7\u30e7\u30f3\u3092\u4f7f\u7528(E)] \u304c\u30c1\u30a7\u30c3\u30af\u3055\u308c\u3066\u3044\u306a\u3044\u5834\u5408\u306f IAS \u306e Jar \u30d5\u30a1\u30a4\u30eb\u304c\u30af\u30e9\u30b9\u30d1\u30b9\u304b\u3089, \u5916\u3055\u308c\u307e\u3059\u3002" }, // $NON-NLS-0$

  { "IASSetupInstructions5", // $NON-NLS-0$
  "\u8a2d\u5b9a\u3092\u6709\u52b9\u306b\u3059\u308b\u306b\u306f, JBuilder \u306e\u518d\u8d77\u52d5\u304c\u5fc5\u8981\u3067\u3059" }, // $NON-NLS-0$

  { "installPathLabel", // $NON-NLS-0$
  "IAS \u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u30c7\u30a3\u30ec\u30af\u30c8\u30ea(I):" }, // $NON-NLS-0$

  { "installPathLabelMnemonic", "I" }, // $NON-NLS-0$ // $NON-NLS-1$
  { "smartAgentPortLabel", // $NON-NLS-0$
  "SmartAgent \u30dd\u30fc\u30c8(S):" }, // $NON-NLS-0$
  { "smartAgentPortLabelMnemonic", "S" }, // $NON-NLS-0$ // $NON-NLS-1$
  { "IASSetupUnableToRead", // $NON-NLS-0$
  "{0} \u3092\u8aad\u307f\u8fbc\u3081\u307e\u305b\u3093" }, // $NON-NLS-0$

  { "IASSetupEnableOpenTool", // $NON-NLS-0$
  "\u30a4\u30f3\u30c6\u30b0\u30ec\u30fc\u30b7\u30e7\u30f3\u3092\u4f7f\u7528(E)" }, // $NON-NLS-0$ 

  { "IASSetupEnableOpenToolMnemonic", "E" } // $NON-NLS-0$ // $NON-NLS-1$
  };

  /**
   * Called by the base class rather than by application code. The returned array is the static
   * field itself, shared by every instance.
   */
  @Override
  public Object[][] getContents() {
    return contents;

  }
}
