package com.borland.datastore.sql;

/**
 * The key columns of an index or key constraint and which of them descend.
 */
class KeySpec
{
  private String[] keys;
  private boolean[] descending;

  final String[] getKeys()
  {
    return keys;
  }

  final boolean[] getDescending()
  {
    return descending;
  }

  KeySpec(String[] keys, boolean[] descending)
  {
    this.keys = keys;
    this.descending = descending;
  }
}
