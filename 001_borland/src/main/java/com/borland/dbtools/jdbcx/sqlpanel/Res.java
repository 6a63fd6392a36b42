/*
 * Loads the ResTable string array when the class is first used, so SqlBean and SqlFileFilter can
 * look up texts by index.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle) ResourceBundle.getBundle(
      "com.borland.dbtools.jdbcx.sqlpanel.ResTable");
}
