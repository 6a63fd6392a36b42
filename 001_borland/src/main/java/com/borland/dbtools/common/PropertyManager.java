/*
 * Keeps the settings directory under the user's home and creates it in initializeProperties;
 * before that call, the root is null and paths built from it begin with null.
 */
package com.borland.dbtools.common;

import java.io.File;

public class PropertyManager
{
  private static String settingsRoot = null;

  public static String getSettingsUrl(String file)
  {
    return (settingsRoot + File.separator + file);
  }

  public static void initializeProperties()
  {
    settingsRoot = System.getProperties().getProperty("user.home") + File.separator + ".jdatastore" ;
    new File(settingsRoot).mkdirs();
  }

  public static String getSettingsRootUrl()
  {
    return settingsRoot;
  }
}
