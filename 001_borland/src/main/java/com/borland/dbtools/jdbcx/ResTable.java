/*
 * Supplies the package's interface strings as one array whose position is the lookup index, so
 * inserting or removing an entry shifts every later index.
 */
package com.borland.dbtools.jdbcx;

import com.borland.jb.util.StringArrayResourceBundle;

/**
 * Bundled strings
 */
public class ResTable extends StringArrayResourceBundle {

  public ResTable() {
    // Each label is followed by a one-letter entry, for example "Open" at 7 and "O" at 8. The
    // trailing comma after entry 45 is legal Java and adds no element, so the array holds 46
    // strings, indexed 0 through 45.
    super.strings = new String[] {
      "JDBC Explorer", // 0
      "Version 3.1", // 1
      "Copyright (c) 1998-1999 Example Software", // 2
      "About JDBC Explorer", // 3
      "OK", // 4
      "Usage: JdbcExplorer [-h=HelpFilesDirectory] [-ui=windows|motif|metal] [-?]", // 5
      "JDBC Explorer", // 6
      "Open", // 7
      "O", // 8
      "New...", // 9
      "N", // 10
      "Apply", // 11
      "p", // 12
      "Cancel", // 13
      "a", // 14
      "Close", // 15
      "C", // 16
      "Delete", // 17
      "D", // 18
      "View", // 19
      "V", // 20
      "Toolbar", // 21
      "T", // 22
      "Statusbar", // 23
      "S", // 24
      "Blob Explorer", // 25
      "B", // 26
      "Refresh", // 27
      "R", // 28
      "Options...", // 29
      "O", // 30
      "Contents", // 31
      "C", // 32
      "File", // 33
      "F", // 34
      "Exit", // 35
      "x", // 36
      "Help", // 37
      "H", // 38
      "About", // 39
      "A", // 40
      "You have no database URL's defined.  To create a new database URL, select File | New.", // 41
      "Alert", // 42
      "In order for the sample dataset tutorial to work, you must create a corresponding ODBC datasource.  Invoke the ODBC Administrator to do this.  You can also define new database URL's by selecting File | New.", // 43
      "Save changes?", // 44
      "Save", // 45
    };
  }
}
