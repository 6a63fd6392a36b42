/*
 * Supplies the viewers' captions and messages as a plain string array. ResourceBundle.getBundle
 * loads it for Res by its class name, and each Res constant indexes into this array, so entries 0
 * through 46 line up with constants 0 through 46.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  public ResTable(){
    // Adding or reordering an entry shifts every later position, and the Res constants must then
    // change to match; the kilobytes entry carries a {0} placeholder.
    super.strings = new String[] {
        "Connections",
        "Save changes",
        "Do you want to save your changes?",
        "Refresh Connection Queries",
        "Save Connection Changes",
        "Confirmation",
        "Refreshing queries will lose any unsaved changes.  Continue anyway?",
        "File name:",
        "Block size:",
        "Version:",
        "Blocks in use",
        "Deleted blocks",
        "Reserved blocks",
        "Tx Manager:",
        "Access level:",
        "License:",
        "Installed",
        "Not installed",
        "Read-only",
        "Read-write",
        "Info",
        "{0} kilobytes",
        "<Cannot view deleted data>",
        "Search",
        "Image",
        "<Primary Key>",
        "<none>",
        "Yes",
        "No",
        "Index name: ",
        "Unique: ",
        "Case sensitive: ",
        "Filter class:",
        "Column Name",
        "Ascending",
        "View",
        "<Viewer unavailable>",
        "<unknown>",
        "Queries",
        "Refresh Table",
        "Save Table Changes",
        "Data Type",
        "Save",
        "Cancel",
        "Text",
        "Unable to display contents using current system encoding",
        "A viewer has not been registered for this file type"
    };
  }
}
