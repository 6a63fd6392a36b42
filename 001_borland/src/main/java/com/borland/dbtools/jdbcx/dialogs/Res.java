/*
 * Holds the package's string bundle, loaded once from ResTable when this class is initialized.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  static final StringArrayResourceBundle bundle =
      (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.jdbcx.dialogs.ResTable");
  
}
