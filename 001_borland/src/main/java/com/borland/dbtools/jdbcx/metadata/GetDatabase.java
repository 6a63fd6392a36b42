package com.borland.dbtools.jdbcx.metadata;

/**
 * Implemented by every metadata object that belongs to one database.
 */
public interface GetDatabase {

  public DatabaseInfo getDatabaseInfo();
}
