/*
 * Loads the ResTable string bundle once, when the class initializes, and shares it for indexed
 * lookups.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle) ResourceBundle.getBundle(
          "com.borland.dbtools.dsserver.ResTable");
}
