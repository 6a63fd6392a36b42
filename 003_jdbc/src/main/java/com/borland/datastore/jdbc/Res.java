package com.borland.datastore.jdbc;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Loaded once when the class initializes; SqlState reads it by message code.
 */
class Res {
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.jdbc.ResTable");
}
