/*
 * Lets the file chooser show directories, so they can be entered, and files whose name ends in
 * .sql in any letter case.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class SqlFileFilter extends FileFilter {
  public String getDescription() {
    return Res.bundle.getString(11);
  }

  public boolean accept(File f) {
    return f.isDirectory() || f.toString().toLowerCase().endsWith(".sql");
  }
}
