package com.borland.datastore.sql;

/**
 * How a database writes identifiers, for the statement parser and generator. Styles: 1 mixed case
 * kept as written, 2 stored in lower case, 3 stored in upper case, 4 mixed case stored without
 * regard to case; a quoted style of 0 means the database has no identifier quoting.
 */
public interface SqlDialect
{
  int getIdentifierStyle();

  int getQuotedIdentifierStyle();

  boolean isValidIdentifier(String name);
}
