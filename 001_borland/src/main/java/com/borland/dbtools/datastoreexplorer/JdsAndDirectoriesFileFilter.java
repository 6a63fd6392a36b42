/*
 * Lets a file chooser show directories for navigation, plus files ending in .jds in any letter
 * case, so "DATA.JDS" also matches.
 */
package com.borland.dbtools.datastoreexplorer;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class JdsAndDirectoriesFileFilter extends FileFilter
{
  public String getDescription()
  {
    return Res.bundle.getString(148);
  }

  public boolean accept(File file)
  {
    return (file.isDirectory() || file.toString().toLowerCase().endsWith(".jds"));
  }
}
