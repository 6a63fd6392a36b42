package com.borland.dbtools.jdbcx.common;

import com.borland.datastore.sql.SqlDialect;
import com.borland.dx.sql.dataset.Database;

import java.sql.DatabaseMetaData;
import java.util.Properties;

/**
 * Description: Builds the SQL dialect the statement parser and generator use for a connected
 * database, from the driver's DatabaseMetaData.
 *
 * Identifier styles: 1 mixed case kept as written, 2 stored in lower case, 3 stored in upper
 * case, 4 mixed case stored without regard to case. The quoted identifier style is 0 when the
 * database has no identifier quoting, otherwise the same numbers for quoted identifiers.
 */
public final class MakeSqlDialect {
    static Object orb = null;

    static int caseStyle(boolean mixed, boolean lower, boolean upper) {
        return mixed ? 1 : lower ? 2 : upper ? 3 : 4;
    }

    /**
     * When the metadata cannot be read (no connection, or a driver that throws), the dialect
     * takes mixed case identifiers with quoting.
     */
    public static SqlDialect getSqlDialect(Database database) {
        JdbcDialect dialect = new JdbcDialect();
        try {
            DatabaseMetaData dmd = database.getMetaData();
            dialect.identifierStyle = caseStyle(dmd.supportsMixedCaseIdentifiers(),
                dmd.storesLowerCaseIdentifiers(), dmd.storesUpperCaseIdentifiers());
            // JDBC reports a space when quoting is not supported.
            String quote = dmd.getIdentifierQuoteString();
            dialect.quotedIdentifierStyle = (quote == null || quote.trim().length() == 0) ? 0 :
                caseStyle(dmd.supportsMixedCaseQuotedIdentifiers(),
                dmd.storesLowerCaseQuotedIdentifiers(), dmd.storesUpperCaseQuotedIdentifiers());
            String extra = dmd.getExtraNameCharacters();
            dialect.extraNameCharacters = (extra == null) ? "" : extra;
        }
        catch (Exception ex) {
        }
        return dialect;
    }

    /**
     * Starts the CORBA ORB that ITS direct URLs connect through and keeps it. It is looked up by
     * name, so a runtime without CORBA classes leaves it to the driver to report the failure.
     */
    public static synchronized void initItsOrb() {
        if (orb == null) {
            try {
                orb = Class.forName("org.omg.CORBA.ORB").getMethod("init", new Class[] {String[].class, Properties.class})
                    .invoke(null, new Object[] {new String[0], null});
            }
            catch (Throwable ex) {
            }
        }
    }

    static class JdbcDialect implements SqlDialect {
        int identifierStyle = 1;
        int quotedIdentifierStyle = 1;
        String extraNameCharacters = "";

        public int getIdentifierStyle() {
            return identifierStyle;
        }

        public int getQuotedIdentifierStyle() {
            return quotedIdentifierStyle;
        }

        /**
         * A letter first, then letters, digits, '_' and the driver's extra name characters.
         */
        public boolean isValidIdentifier(String name) {
            if (name.length() == 0 || !Character.isLetter(name.charAt(0))) {
                return false;
            }
            for (int i = 1; i < name.length(); i++) {
                char c = name.charAt(i);
                if (!Character.isLetterOrDigit(c) && c != '_' && extraNameCharacters.indexOf(c) == -1) {
                    return false;
                }
            }
            return true;
        }
    }

    private MakeSqlDialect() {
    }
}
