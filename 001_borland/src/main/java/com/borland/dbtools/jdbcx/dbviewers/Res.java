/*
 * Loads the package's string table once, when the class is first used, and exposes it for lookup
 * by integer index.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  static final StringArrayResourceBundle bundle =
   (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.jdbcx.dbviewers.ResTable");
}
