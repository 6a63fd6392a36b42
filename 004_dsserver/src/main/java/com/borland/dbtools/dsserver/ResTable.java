/*
 * Holds every user-visible string of the DataStore Server tool as one flat array that callers read
 * by position, so each entry's index is part of its contract. Menu labels sit next to their
 * one-letter mnemonics, and entries containing {0} are filled in by format calls.
 */
package com.borland.dbtools.dsserver;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {

  /**
   * Positions matter: 0–29 hold window, menu and dialog text, 30–31 the port messages, 32–45 the
   * usage lines printed in order, and 46–48 console messages. Inserting an entry shifts every
   * later index.
   */
  private static final String[] res = {

      "DataStore Server", // MainFrame Window Title
      "File", "F", "Exit", "x", "Help", "H", "Contents", "C", "About", "A",
      // message for About Box window title
      "About",
      // ver num
      "DataStore Server 3.0",
      // rest of messages
      "Copyright (c) 1999 Sample Vendor.",
      "All Rights Reserved.", "",
      // captions for buttons
      "OK", "Cancel",
      // prompts for new values
      "Type New Port Number: ", "New Directory: ",

      "Port Number", "P", "Temp Directory", "T", "Startup", "S",
      "Shutdown", "d", "DataStore Explorer", "S",

      "Invalid port number!", "Port number is now: {0}",

      // print version
      "DataStore Server, version 3.0",
      // print usage
      "",
      "Usage: java com.borland.dbtools.dsserver.Server [options]",
      "",
      "where options may include:",
      "  -port=<number>  Specifies the port to listen on.",
      "  -ui=<uiType>    Specifies the look and feel of the UI.",
      "  -temp=<dirname> Specifies a directory to use for all temporary files.",
      "  -doc=<helpDir>  Specifies directory containing online documentation files.",
      "  -? -help        Prints this help message.",
      "",
      "and uiType may be one of:",
      "   windows | motif | metal | none | LookAndFeel class name",
      "   where none means no UI at all",

      "The DataStore Server is now started without a UI.",
      "Use the operating system to stop this process.",

      "Unrecognized option: {0}",

      "DataStore Server",
      "Error invoking DataStore Server"
  };

  /**
   * Hands the array to the base bundle, which serves the indexed lookups from it.
   */
  public ResTable() {
    super.strings = res;
  }
}
