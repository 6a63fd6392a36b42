package com.borland.dbtools.jdbcx;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Bundled strings
 */
public class Res {

  /**
   * Loaded once when the class initializes. The cast requires ResTable to remain a
   * StringArrayResourceBundle. The numbered keys listed below are array indices into ResTable and
   * must stay in step with it.
   */
  static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.jdbcx.ResTable");

  // valid keys:
  //0  JDBC Explorer
  //1  Version 3.1
  //2  Copyright (c) 1998-1999 Example Software
  //3  About JDBC Explorer
  //4  OK
  //5  Usage: JdbcExplorer [-h=HelpFilesDirectory] [-ui=windows|motif|metal] [-?]
  //6  JDBC Explorer
  //7  Open
  //8  O
  //9  New...
  //10  N
  //11  Apply
  //12  p
  //13  Cancel
  //14  a
  //15  Close
  //16  C
  //17  Delete
  //18  D
  //19  View
  //20  V
  //21  Toolbar
  //22  T
  //23  Statusbar
  //24  S
  //25  Blob Explorer
  //26  B
  //27  Refresh
  //28  R
  //29  Options...
  //30  O
  //31  Contents
  //32  C
  //33  File
  //34  F
  //35  Exit
  //36  x
  //37  Help
  //38  H
  //39  About
  //40  A
  //41  You have no database URL's defined.  To create a new database URL, select File | New.
  //42  Alert
  //43  In order for the sample dataset tutorial to work, you must create a corresponding ODBC datasource.  Invoke the ODBC Administrator to do this.  You can also define new database URL's by selecting File | New.
  //44  Save changes?
  //45  Save
}
