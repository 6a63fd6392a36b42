/*
 * Narrows a directory listing to the files of one store: the .jds file named by the base name,
 * plus files starting with its _loga_, _logb_ or _status_ prefixes, all matched
 * case-insensitively.
 */
package com.borland.dbtools.datastoreexplorer;

import java.io.File;
import java.io.FilenameFilter;

class DataStoreFileFilter
    implements FilenameFilter
{
  String baseName, logAPrefix, logBPrefix, statusPrefix;

  /**
   * Prefixes are set only when the name ends in .jds, e.g. "Data.JDS" gives base "data" and prefix
   * "data_loga_"; otherwise they stay null and only "<base>.jds" is accepted.
   */
  public DataStoreFileFilter(String baseName) {
    this.baseName = baseName.toLowerCase();
    if(this.baseName.endsWith(".jds")){
      this.baseName = this.baseName.substring(0,this.baseName.length()-".jds".length());
      this.logAPrefix = this.baseName+"_loga_";
      this.logBPrefix = this.baseName+"_logb_";
      this.statusPrefix = this.baseName+"_status_";
    }
  }
  // Accepts the store file itself and its log and status files.
  public boolean accept(File dir, String name){
    File file = new File(dir,name);
    boolean retval=false;

    // Directories are rejected even when their names match.
    if(!file.isDirectory()){
      String lowerName = name.toLowerCase();
      retval=lowerName.equals(this.baseName+".jds")||
             (this.logAPrefix!=null&&
              (lowerName.startsWith(this.logAPrefix)||
               lowerName.startsWith(this.logBPrefix)||
               lowerName.startsWith(this.statusPrefix)));
    }
    return retval;
  }
}
