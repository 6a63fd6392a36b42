/*
 * Loads the blob viewer package's string table once, when the class initializes, and casts it to
 * StringArrayResourceBundle.
 */
package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Bundled strings
 */
public class Res {

  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.jdbcx.blobviewer.ResTable");
}
