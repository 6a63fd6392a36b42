/*
 * Pairs a key with the describer of its product and orders entries by product description, then
 * key description, then serial number.
 */
package com.borland.dbtools.common;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.Key;

class LicenseEntry implements Comparable
{
  public Key key;
  public InfoDescriber describer;

  public int compareTo(Object o)
  {
    LicenseEntry le = (LicenseEntry)o;

    int p1 = describer.getDescription().compareTo(le.describer.getDescription());
    if (p1 != 0)
      return p1;

    String s1 = describer.getDescription(key);
    String s2 = le.describer.getDescription(le.key);
    int p2 = s1.compareTo(s2);
    if (p2 != 0)
      return p2;

    // Serials compare as strings, so serial 9 sorts after serial 10.
    return key.getKey().compareTo(le.key.getKey());
  }

  public LicenseEntry(Key key, InfoDescriber describer)
  {
    this.key = key;
    this.describer = describer;
  }
}
