/*
 * Holds the package's localized text: one bundle loaded at class initialisation, plus named int
 * keys passed to its getString and format calls, as in the Loading, Confirm and Delete prompts and
 * the folder labels of the group classes.
 */
package com.borland.dbtools.jdbcx.metadata;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res {

    /**
     * getBundle may pick a locale-specific ResTable variant if one exists, otherwise ResTable
     * itself; the cast requires whichever bundle is found to be a StringArrayResourceBundle.
     */
    static final StringArrayResourceBundle bundle = (
        StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.jdbcx.metadata.ResTable");

    /**
     * Each key equals the position of its text in ResTable's strings array, so LOADING 6 is
     * "Loading..." and DELETE_CONFIRMATION 31 is "Delete {0}?"; adding or reordering text means
     * changing both files together.
     */
    static final int NO = 0;
    static final int YES = 1;
    static final int UNKNOWN = 2;
    static final int DATABASE = 3;
    static final int CONNECT = 4;
    static final int CANCEL = 5;
    static final int LOADING = 6;
    static final int JDBC_URL = 7;
    static final int OPEN_FORMAT = 8;
    static final int ERROR_OPENING = 9;
    static final int COLUMNS = 10;
    static final int CASCADE = 11;
    static final int RESTRICT = 12;
    static final int SET_NULL = 13;
    static final int SET_DEFAULT = 14;

    static final int FOREIGN_KEYS = 15;
    static final int ASCENDING = 16;
    static final int DESCENDING = 17;
    static final int INDEXES = 18;
    static final int UNKNOWN_RESULTS = 19;
    static final int PROC_RESULT = 20;
    static final int OUT_OF_SYNCH = 21;
    static final int COL_UNKNOWN = 22;
    static final int COL_IN = 23;
    static final int COL_IN_OUT = 24;
    static final int COL_OUT = 25;
    static final int COL_RET = 26;
    static final int ITEMSIN_FMT = 27;
    static final int ITEMIN_FMT = 28;
    static final int ITEMS_IN_URLS = 29;

    static final int DATABASE_URL = 30;
    static final int DELETE_CONFIRMATION = 31;
    static final int CONFIRM = 32;
    static final int PRIMARY_KEY = 33;
    static final int PROCEDURES = 34;
    static final int PARAMETERS = 35;
    static final int TABLES = 36;
    static final int VIEWS = 37;
    static final int SYNONYMS = 38;
    static final int SYSTEM_TABLES = 39;
    static final int GLOBAL_TEMPORARY_TABLES = 40;
    static final int LOCAL_TEMPORARY_TABLES = 41;

    static final int ALIAS = 42;
    static final int DATABASE_URLS = 43;

}
