/*
 * Holds application settings as string key/value pairs in the inner properties field, saved to and
 * loaded from the dataStoreExplorer.properties settings file, with one shared instance. Every
 * method reads and writes that inner field rather than the Registry's own inherited map. Typed
 * getters and setters turn booleans and ints into strings and back. A most-recently-used list of
 * file names lives under keys mru.0 to mru.4, newest first. Values saved earlier are seen only
 * after loadPropertyFile has run.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dbtools.common.PropertyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides storage and retrieval for all application settings.
 *
 */
class Registry extends Properties {

  /**
   * MRU keys are this prefix plus the position, e.g. "mru.0" for the newest.
   */
  static final String MRU_PREFIX = "mru.";
  public static final int maxMruSize = 5;
  Properties properties = new Properties();
  static Registry instance;

  /**
   * Sets up PropertyManager when it has no settings root yet, then resolves the file name under
   * it.
   */
  private static String getSettingsFile() {
    if (PropertyManager.getSettingsRootUrl() == null) {
       PropertyManager.initializeProperties();
    }
    return PropertyManager.getSettingsUrl("dataStoreExplorer.properties");
  }

  protected Registry() {
  }

  /**
   * Puts fileName first and drops any earlier copy, e.g. [a,b,c] plus b becomes [b,a,c]; with five
   * names and a new one, six keys are written and mru.5 lies beyond what getMRUFiles reads, so the
   * oldest drops off.
   */
  public void addMRUFile(String fileName) {
    String[] mru = getMRUFiles();
    Vector newMru = new Vector();

    newMru.addElement(fileName);
    int length = mru.length;
    for (int i = 0; i < length && i < maxMruSize; ++i) {
      if (!mru[i].equals(fileName)) {
        newMru.addElement(mru[i]);
      }
    }
    int size = newMru.size();
    for (int i = 0; i < size; ++i) {
      setString(MRU_PREFIX + Integer.toString(i), (String) newMru.elementAt(i));
    }
  }

  /**
   * Rewrites the remaining names to consecutive keys, then removes the key just past them so the
   * old last entry is not left behind twice; e.g. [a,b,c] minus a gives mru.0=b, mru.1=c and
   * removes mru.2.
   */
  public void removeMRUFile(String fileName) {
    String[] mru = getMRUFiles();
    Vector newMru = new Vector();

    int length = mru.length;
    for (int i = 0; i < length && i < maxMruSize; ++i) {
      if (!mru[i].equals(fileName)) {
        newMru.addElement(mru[i]);
      }
    }
    int size = newMru.size();
    for (int i = 0; i < size; ++i) {
      setString(MRU_PREFIX + Integer.toString(i), (String) newMru.elementAt(i));
    }
    properties.remove(MRU_PREFIX + Integer.toString(size));
  }

  /**
   * Reads mru.0 to mru.4 in order and skips missing or empty values, so gaps close up in the
   * returned array.
   */
  public String[] getMRUFiles() {
    Vector v = new Vector();
    for (int i = 0; i < maxMruSize; i++) {
      String s = getString(MRU_PREFIX + Integer.toString(i), null);
      if (s != null && s.length() > 0) {
        v.addElement(s);
      }
    }

    String[] retval = new String[v.size()];
    int size = v.size();
    for (int i = 0; i < size; i++) {
      retval[i] = (String) v.elementAt(i);
    }

    return retval;
  }

  public void setString(String name, String value) {
    properties.put(name, value);
  }

  public String getString(String name, String defValue) {
    String tmp = (String) properties.get(name);
    if (tmp == null) {
      return defValue;
    }
    return tmp;
  }

  public void setBoolean(String name, boolean value) {
    properties.put(name, value == true ? "true" : "false");
  }

  /**
   * A missing key gives false, since Boolean.valueOf(null) is false; only "true", in any letter
   * case, gives true.
   */
  public boolean getBoolean(String name) {
    return Boolean.valueOf( (String) properties.get(name)).booleanValue();
  }

  public void setImage(String name, String url) {
    properties.put(name, url);
  }

  /**
   * Missing keys fall back to the fixed path image/unknown.gif.
   */
  public String getImage(String name) {
    String result;
    if ( (result = (String) properties.get(name)) == null) {
      return "image/unknown.gif";
    }
    else {
      return result;
    }
  }

  public void setInt(String name, int value) {
    properties.put(name, Integer.toString(value));
  }

  /**
   * Missing or non-numeric values return def; a missing key lands here too, because
   * Integer.valueOf(null) throws NumberFormatException.
   */
  public int getInt(String name, int def) {
    int result = def;
    try {
      result = Integer.valueOf( (String) properties.get(name)).intValue();
    }
    catch (NumberFormatException nfe) {}
    return result;
  }

  /**
   * Writes the inner properties with the header as the file comment; any failure, such as an
   * unwritable path, is silently ignored.
   */
  public void savePropertyFile(String header) {
    try {
      FileOutputStream fos = new FileOutputStream(getSettingsFile());
      if (fos != null) {
        try {
          properties.store(fos, header);
        }
        finally {
          fos.close();
        }
      }
    }
    catch (Exception ex) {}
  }

  /**
   * Merges saved settings into the inner map and keeps keys the file lacks; a missing or
   * unreadable file is ignored and leaves the settings unchanged.
   */
  public void loadPropertyFile() {
    try {
      FileInputStream fis = new FileInputStream(getSettingsFile());
      try {
        properties.load(fis);
      }
      finally {
        fis.close();
      }
    }
    catch (Exception ex) {}
  }

  /**
   * Creates the shared instance on the first call and returns that same instance afterwards.
   */
  public static Registry getRegistry() {
     if (instance == null) {
        instance = new Registry();
     }
     return instance;
  }

}
