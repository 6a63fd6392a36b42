/*
 * Lists the panel's texts in a fixed order. SqlBean and SqlFileFilter fetch them by index, so
 * inserting or reordering entries shifts every later lookup.
 */
package com.borland.dbtools.jdbcx.sqlpanel;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    super.strings = new String[] {"Enter SQL",
        "Execute",
        "Previous",
        "Next",
        "SQL Statement",
        "SQL File",
        "Browse...",
        "Statement:",
        "File name:",
        "Alert",
        "Successfully executed {0}",
        "Sql files (*.sql)"
    };
  }
}
