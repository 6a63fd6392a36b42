package com.borland.dbtools.jdbcx.common;

import java.util.Hashtable;

/**
 * Remembers the user name and password last used for each URL, for the "Remember passwords"
 * option. They are kept in memory only, so nothing is written to disk and they are gone when the
 * program ends.
 */
public final class Passwords {
    static Hashtable saved = new Hashtable();

    /**
     * Returns {user name, password}, or null when nothing is saved for url.
     */
    public static String[] getUserAndPassword(String url) {
        return (String[]) saved.get(url);
    }

    /**
     * Null values are kept as empty strings.
     */
    public static void save(String url, String userName, String password) {
        saved.put(url, new String[] {userName == null ? "" : userName, password == null ? "" : password});
    }

    public static void removeAll() {
        saved.clear();
    }

    private Passwords() {
    }
}
