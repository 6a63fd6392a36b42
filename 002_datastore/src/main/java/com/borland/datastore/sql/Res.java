package com.borland.datastore.sql;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Loaded once when the class initializes; QueryError reads it by message number.
 */
class Res {
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.sql.ResTable");
}
