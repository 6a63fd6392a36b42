/*
 * Stand-in for an outside library that can't be had (com.borland.dx.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.util;

import com.borland.dx.sql.dataset.Database;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Splits a file of SQL statements at the semicolons that end them. Semicolons inside '...'
 * strings and "..." identifiers (and inside the database's own identifier quotes, when a
 * database is set) do not count; line comments (--) and block comments are dropped.
 */
public class StatementTokenizer {
    private String fileName;
    private Database database;
    private BufferedReader reader;
    private char extraQuote;

    public void setSQLFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDatabase(Database database) {
        this.database = database;
    }

    /** The next statement without its semicolon, trimmed; null after the last one. */
    public String nextToken() throws IOException {
        if (reader == null) {
            if (fileName == null) {
                return null;
            }
            reader = new BufferedReader(new FileReader(fileName));
            extraQuote = identifierQuote();
        }
        StringBuilder statement = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == ';') {
                if (statement.toString().trim().length() > 0) {
                    return statement.toString().trim();
                }
                statement.setLength(0);
            } else if (c == '\'' || c == '"' || c == extraQuote) {
                statement.append((char) c);
                int end;
                while ((end = reader.read()) != -1) {
                    statement.append((char) end);
                    if (end == c) {
                        break;
                    }
                }
            } else if (c == '-' || c == '/') {
                reader.mark(1);
                int next = reader.read();
                if (c == '-' && next == '-') {
                    reader.readLine();
                    statement.append('\n');
                } else if (c == '/' && next == '*') {
                    for (int last = 0; (next = reader.read()) != -1 && !(last == '*' && next == '/'); last = next) {
                    }
                    statement.append(' ');
                } else {
                    statement.append((char) c);
                    reader.reset();
                }
            } else {
                statement.append((char) c);
            }
        }
        reader.close();
        reader = null;
        fileName = null;
        String last = statement.toString().trim();
        return last.length() > 0 ? last : null;
    }

    /** The database's one-character identifier quote; a plain ' when there is none. */
    private char identifierQuote() {
        try {
            String quote = database == null ? null : database.getMetaData().getIdentifierQuoteString();
            if (quote != null && quote.trim().length() == 1) {
                return quote.trim().charAt(0);
            }
        } catch (Exception e) {
            // Without metadata only the standard quotes count.
        }
        return '\'';
    }
}
