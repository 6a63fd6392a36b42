/*
 * Supplies every dialog label in this package as one string array, read by index through
 * Res.bundle.getString.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle
{
  public ResTable()
  {
    // Position in the array is the lookup index, so inserting or reordering entries shifts every
    // caller, e.g. OracleUrlDialog reads 26 and 27 for its border titles and DataStoreUrlDialog2
    // reads 0 for its title. Entries 4 and 7 are single letters used as mnemonics.
    super.strings = new String[]
    {
        /* 0*/ "Create URL for DataStore",
        /* 1*/ "DataStore type",
        /* 2*/ "Cancel",
        /* 3*/ "Help",
        /* 4*/ "H",
        /* 5*/ "Remote DataStore database",
        /* 6*/ "Browse...",
        /* 7*/ "B",
        /* 8*/ "Local DataStore database",
        /* 9*/ "OK",
        /*10*/ "Use ITS",
        /*11*/ "URL:",
        /*12*/ "Driver:",
        /*13*/ "Interbase (*.gdb)",
        /*14*/ "ODBC Sources",
        /*15*/ "Options",
        /*16*/ "As Needed",
        /*17*/ "All",
        /*18*/ "Uncached",
        /*19*/ "Save changes using transactions",
        /*20*/ "Request live queries",
        /*21*/ "Remember passwords",
        /*22*/ "Load option",
        /*23*/ "Login",
        /*24*/ "Query",
        /*25*/ "Create URL for Oracle",
        /*26*/ "OCI driver",
        /*27*/ "Thin driver",
        /*28*/ "Port:",
        /*29*/ "Host computer:",
        /*30*/ "acomputer.mycompany.com",
        /*31*/ "Oracle driver type",
    };
  }
}
