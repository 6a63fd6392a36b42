/*
 * Loads the popup string table once per class load, cast to the integer-indexed string-array
 * bundle type.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle) ResourceBundle.getBundle("com.borland.dbtools.jdbcx.dbpopups.ResTable");
}
