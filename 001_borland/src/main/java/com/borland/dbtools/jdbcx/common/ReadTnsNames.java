/*
 * Finds a service names file and lists the names of its top-level entries. findTnsNamesFile first
 * tries the path saved in Preferences, then each drive from c to e combined with each relative
 * path, and saves any path that exists back to Preferences. getOracleDatabases tokenizes that file
 * and keeps each name written as NAME = ( ... ) whose parentheses balance.
 */
package com.borland.dbtools.jdbcx.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

public class ReadTnsNames {
    /**
     * Relative paths with no drive letter; the search puts a drive letter from c to e in front of
     * each one.
     */
    static String[] defaultTnsPaths = {
        ":\\orant\\network\\admin\\tnsnames.ora",
        ":\\orant\\net80\\admin\\tnsnames.ora",
        ":\\orawin95\\network\\admin\\tnsnames.ora",
        ":\\orawin95\\net80\\admin\\tnsnames.ora",
    };

    /**
     * When nothing is found, the returned File is the last candidate tried, e: with the last path,
     * which does not exist; opening it later fails and gives an empty list. A found path is saved
     * again on every call, even when it came from the preference.
     */
    static File findTnsNamesFile() {
        String tnsNames = Preferences.getTnsNames();
        File file = null;
        boolean fileExists = false;

        if (tnsNames != null && tnsNames.length() > 0) {
            file = new File(tnsNames);
            fileExists = file.exists();
        }
        

        // try to find the file on drives c:\ through e:\
        if (!fileExists) {
            // The outer loop stops at the first drive where any candidate exists; the inner break
            // ends the scan of that drive.
            for (char ch = 'c'; (ch != 'f') && !fileExists; ch++) {
                for (int i = 0; i < defaultTnsPaths.length; ++i) {
                    file = new File(ch + defaultTnsPaths[i]);
                    if (file.exists()) {
                        fileExists = true;
                        break;
                    }
                }
            }
        }
        // if the File exists, set the preference so it does not need to
        // be searched for in the future
        if (file != null && file.exists()) {
            Preferences.setTnsNames(file.toString());
        }

        return file;
    }

    public static String[] getOracleDatabases() {
        String[] oracleDatabases = new String[0];
        boolean tokenizerDone = false;
        File tnsNamesFile = findTnsNamesFile();
        Vector databases = new Vector();

        if (tnsNamesFile != null) {
          try {
            FileInputStream fis = new FileInputStream(tnsNamesFile);
            InputStreamReader inputStreamReader = new InputStreamReader(fis);
            StreamTokenizer streamTokenizer = new StreamTokenizer(inputStreamReader);
            // TT_EOL holds '=', the token that must follow each entry name.
            int TT_EOL = '=';
            int TT_EOF = -1;
            int TT_LEFT_PAREN = '(';
            int TT_RIGHT_PAREN = ')';

            // '#' starts a comment to the end of the line, and '_' counts as a word character, so
            // a name such as MY_DB stays one token.
            streamTokenizer.commentChar('#');
            streamTokenizer.wordChars('_', '_');
            try {
              // each entry is NAME = ( ... ); the name is kept once its parentheses balance
              while (!tokenizerDone) {
                  int token = streamTokenizer.nextToken();
                  if (token == TT_EOF) {
                      tokenizerDone = true;
                      continue;
                  }

                  String database = "";
                  // A name that is not a word token is recorded as an empty string if its entry is
                  // well formed.
                  if (token == StreamTokenizer.TT_WORD) {
                      database = streamTokenizer.sval;
                  }

                  token = streamTokenizer.nextToken();
                  // A missing '=' ends parsing; names found so far are still returned.
                  if (token != TT_EOL) {
                      tokenizerDone = true;
                      continue;
                  }

                  token = streamTokenizer.nextToken();
                  // Example: "SALES = (DESCRIPTION = (ADDRESS = (PORT = 1521)))" opens 4
                  // parentheses and closes 4, so SALES is added; if the value after '=' does not
                  // start with '(', the entry is skipped and parsing continues.
                  if (token == TT_LEFT_PAREN) {
                      int numLeftParen = 1;
                      int numRightParen = 0;
                      while (numLeftParen != numRightParen) {
                          token = streamTokenizer.nextToken();
                          if (token == TT_LEFT_PAREN) {
                              ++numLeftParen;
                          } else if (token == TT_RIGHT_PAREN) {
                              ++numRightParen;
                          } else if (token == TT_EOF) {
                              // End of file inside an entry drops that entry but keeps earlier
                              // ones.
                              tokenizerDone = true;
                              break;
                          }
                      }

                      if (numLeftParen == numRightParen) {
                          databases.addElement(database);
                      }
                  }
              }
            } catch (Exception e) {
              // no op
            } finally {
              // The reader is closed even when parsing throws; any exception, including failing to
              // open the file, leaves the names collected up to that point.
              inputStreamReader.close();
            }
          } catch (Exception e) {
            // no op
          }
          
          // Returns an empty array, never null, when nothing was found.
          if (databases.size() > 0) {
              oracleDatabases = new String[databases.size()];
              for (int i=0; i<databases.size(); i++) {
                  oracleDatabases[i] = (String) databases.elementAt(i);
              }
          }
        }

        return oracleDatabases;
    }
}
