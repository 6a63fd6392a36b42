package com.borland.datastore;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

/**
 * Loaded once when the class initializes. The loader code reads the same table as messages.
 */
class Res {
    static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.datastore.ResTable");
    static final StringArrayResourceBundle messages = bundle;
}
