/*
 * Holds the one string-array resource bundle that the explorer's nodes and dialogs index by
 * number. It is loaded once, when the class initialises.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {
	static final StringArrayResourceBundle bundle = (StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.datastoreexplorer.ResTable");
}
