package com.borland.dbtools.jdbcx.metadata;

/**
 * Lets a program that embeds the explorer decide which databases may be opened.
 */
public interface OpenDatabaseFilter {

  public boolean okToOpen(DatabaseInfo databaseInfo);
}
