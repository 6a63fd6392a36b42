package com.borland.dbtools.jdbcx.dialogs;

import java.io.File;

import javax.swing.filechooser.FileFilter;

class GdbFileFilter extends FileFilter {
   /**
    * Returns a localized string describing the purpose of this filter.
    */
   public String getDescription() {
      return Res.bundle.getString(13);
   }

   /**
    * Causes only directories and files with a .gdb extension to be
    * displayed during a file search.
    */
   public boolean accept(File file) {
      boolean accept = false;

      // Directories pass so the chooser can navigate into them. The extension test ignores case,
      // so "DATA.GDB" also matches.
      if (file.isDirectory() ||
         file.toString().toLowerCase().endsWith(".gdb")) {
         accept = true;
      }
      return accept;
   }
}
