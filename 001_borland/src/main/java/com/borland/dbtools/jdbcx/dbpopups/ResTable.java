/*
 * Supplies menu captions by index: 0 for Close, 1 for Open and 2 for New; both popups read them.
 */
package com.borland.dbtools.jdbcx.dbpopups;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {
  public ResTable() {
    super.strings = new String[]
        // Index    Value
        /*   0 */   {"Close" ,
        /*   1 */    "Open"  ,
        /*   2 */    "New"   };
  }
}
