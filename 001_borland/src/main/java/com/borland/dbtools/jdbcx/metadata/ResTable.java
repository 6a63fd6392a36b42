/*
 * Default English text for Res, supplied as one array whose positions are the Res key values; it
 * has 44 entries, one for each key from 0 to 43.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle {

    public ResTable() {
        super();

        // Entries with {0} and {1} are patterns filled by bundle.format; for example, "Delete
        // {0}?" receives the database user object in deleteAction. The order here must match Res
        // exactly.
        strings = new String[] {"No", "Yes", "Unknown", "Database",
                               "Connecting...", "Cancel", "Loading...",
                               "jdbc:subprotocol:database", "Open {0}",
                               "Error Opening Database", "Columns",
                               "Cascade", "Restrict", "Set null",
                               "Set default", "Foreign Keys", "Ascending",
                               "Descending", "Indexes", "Result Unknown",
                               "Returns Result", "Out of sync",
                               "Column Unknown", "Column In",
                               "Column In/Out", "Column Out",
                               "Column Return", "{0} items in {1}",
                               "{0} item in {1}", "{0} items in URLs",
                               "New URL", "Delete {0}?", "Confirm",
                               "Primary Key", "Procedures", "Parameters",
                               "Tables", "Views", "Synonyms",
                               "System Tables", "Global Temporary",
                               "Local Temporary", "Alias", "Database URLs" };
    }
}
