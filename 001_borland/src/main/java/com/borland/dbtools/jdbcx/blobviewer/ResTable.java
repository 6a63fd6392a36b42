package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    // Entry 0 is the caption when no column is shown; entry 1 is the title, {0} the caption.
    super.strings = new String[]
        // Index    Value
        /*   0 */   {"No column",
        /*   1 */    "Blob Viewer - {0}"};
  }
}
