/*
 * Stand-in for an outside library that can't be had (com.borland.dx.sql.metadata): written from
 * this project's callers, not from the library's source.
 */
package com.borland.dx.sql.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/** Facts about the databases this machine can reach. */
public class MetaData {

    /**
     * The URLs ("jdbc:odbc:" + name) of the ODBC data sources set up on this machine: the
     * sections of the odbc.ini files on Unix, the ODBC registry keys on Windows. Empty when none.
     */
    public static Enumeration getURLs() {
        Set<String> names = new LinkedHashSet<String>();
        if (File.separatorChar == '\\') {
            readRegistry("HKCU", names);
            readRegistry("HKLM", names);
        } else {
            String sysDir = System.getenv("ODBCSYSINI");
            readIni(System.getenv("ODBCINI"), names);
            readIni(System.getProperty("user.home") + "/.odbc.ini", names);
            readIni((sysDir != null ? sysDir : "/etc") + "/odbc.ini", names);
        }
        Set<String> urls = new LinkedHashSet<String>();
        for (String name : names) {
            urls.add("jdbc:odbc:" + name);
        }
        return Collections.enumeration(urls);
    }

    private static void readIni(String fileName, Set<String> names) {
        if (fileName == null || !new File(fileName).isFile()) {
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) {
                        String section = line.substring(1, line.length() - 1).trim();
                        if (!section.equalsIgnoreCase("ODBC Data Sources") && !section.equalsIgnoreCase("ODBC")) {
                            names.add(section);
                        }
                    }
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // An unreadable file lists no sources.
        }
    }

    /** Value lines of "reg query" look like: "    name    REG_SZ    driver name". */
    private static void readRegistry(String root, Set<String> names) {
        try {
            Process reg = new ProcessBuilder("reg", "query", root + "\\Software\\ODBC\\ODBC.INI\\ODBC Data Sources")
                .redirectErrorStream(true).start();
            BufferedReader in = new BufferedReader(new InputStreamReader(reg.getInputStream()));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    int type = line.indexOf("    REG_SZ");
                    if (line.startsWith("    ") && type > 4) {
                        names.add(line.substring(4, type).trim());
                    }
                }
            } finally {
                in.close();
            }
            reg.waitFor();
        } catch (Exception e) {
            // Without the reg tool no sources are listed.
        }
    }
}
