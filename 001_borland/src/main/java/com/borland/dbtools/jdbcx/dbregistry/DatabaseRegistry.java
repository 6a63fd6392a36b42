/*
 * Keeps saved database connections and per-driver settings in one shared Properties table, loaded
 * from a settings file when the class initializes and written back by commit. Each connection is a
 * numbered "connectionURL.N" entry holding one string of the form URL <driver> {properties}, plus
 * a companion "connectionURL.N.useExtendedProps" flag. buildConnectionDescriptorString and
 * parseConnectionString convert between a ConnectionDescriptor and that string. loadDatabases,
 * addDatabase and dropDatabase read and change the entries, and the add and drop paths commit at
 * once. Keys ending in ".sampleUrl" or ".urlTool" feed the two driver lookup methods.
 */
package com.borland.dbtools.jdbcx.dbregistry;

import com.borland.jb.util.FastStringBuffer;
import com.borland.dbtools.common.PropertyManager;
import com.borland.dbtools.jdbcx.metadata.DatabaseInfo;
import com.borland.dx.sql.dataset.ConnectionDescriptor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class DatabaseRegistry {
  /**
   * Shared by every static method here; changes reach the settings file only through commit.
   */
  static Properties properties = null;
  /**
   * Appended to a connection key to form the key of its extended-properties flag, so code that
   * lists connections must skip keys with this ending.
   */
  static final String extendedPropsSuffix = ".useExtendedProps";
  static final String urlPrefix = "connectionURL.";

  static {
    // When the settings file exists its entries are loaded; any exception other than a missing
    // file is ignored, leaving whatever was loaded so far.
    if (properties == null) {
      properties = new Properties();
      try {
        FileInputStream fis = new FileInputStream(getRegistryFileUrl());
        try {
          properties.load(fis);
        }
        finally {
          fis.close();
        }
      }

      catch (FileNotFoundException ex) {
        // On first use with no file, the default driver entries are seeded and written out, so
        // later runs read them from the file.
        populateDefaultDrivers();
        commit();
      }

      catch (Exception ex) {
      }
    }
  }

  /**
   * Each driver class name gets a "<class>.sampleUrl" key and, for some drivers, a
   * "<class>.urlTool" key naming a dialog class.
   */
  private static void populateDefaultDrivers() {
    properties.put("sun.jdbc.odbc.JdbcOdbcDriver.sampleUrl", "odbc:odbcDataSource");
    properties.put("sun.jdbc.odbc.JdbcOdbcDriver.urlTool", "com.borland.dbtools.jdbcx.dialogs.ODBCSourcesDialog");
    properties.put("com.borland.datastore.jdbc.DataStoreDriver.sampleUrl", "borland:dslocal:directoryAndFile.jds");
    properties.put("com.borland.datastore.jdbc.DataStoreDriver.urlTool", "com.borland.dbtools.jdbcx.dialogs.DataStoreUrlDialog");
    properties.put("oracle.jdbc.driver.OracleDriver.sampleUrl", "oracle:thin:@hostname:1521:ORCL");
    properties.put("oracle.jdbc.driver.OracleDriver.urlTool", "com.borland.dbtools.jdbcx.dialogs.OracleDatabasesDialog");
    properties.put("interbase.interclient.Driver.sampleUrl", "interbase://hostname/directoryAndFile.gdb");
    properties.put("interbase.interclient.Driver.urlTool", "com.borland.dbtools.jdbcx.dialogs.InterbaseDialog");
    properties.put("com.informix.jdbc.IfxDriver.sampleUrl", "informix-sqli://hostname:1526/dbname:INFORMIXSERVER=informixservername;user=username;password=password");
    properties.put("com.sybase.jdbc.SybDriver.sampleUrl", "sybase:Tds:hostname:2025");
    properties.put("COM.ibm.db2.jdbc.net.DB2Driver.sampleUrl", "db2://hostname:50002/database");
    properties.put("weblogic.jdbc.mssqlserver4.Driver.sampleUrl", "weblogic:mssqlserver4:hostname:1433");

  }

  /**
   * Parses the connection string into a ConnectionDescriptor *
   * @param descriptor ConnectionDescriptor to load with values from the string version
   * @param descriptorString String version of the connection descriptor
   */
  public static void parseConnectionString(ConnectionDescriptor descriptor, String descriptorString) {
    // reset descriptor properties
    descriptor.setConnectionURL("");
    descriptor.setDriver("");
    descriptor.setUserName("");
    descriptor.setPassword("");
    descriptor.setProperties(null);
    // The reset above means every field is empty when the method returns early or finds no
    // property block.
    int propertiesEndPos = 0;
    // split the properties from the URL and driver
    FastStringBuffer sb = new FastStringBuffer(descriptorString);
    // Index of the last character; -1 for an empty string, which skips the property block.
    propertiesEndPos = sb.length() - 1;
    // With no property block the driver text ends just before the last '>'. For "jdbc:x:db <a.B> "
    // this is 15, one past the '>' at 14.
    int positionAfterRightDriver = descriptorString.lastIndexOf('>') + 1;
    if (propertiesEndPos >= 0 && sb.charAt(propertiesEndPos) == '}') {
      // detect the number of }'s
      int numberOfBraces = 0;
      // The run of trailing braces gives the delimiter width, e.g. "}}" at the end means every
      // delimiter is doubled: "{{", "==" and ",,".
      while (propertiesEndPos >= 0 && sb.charAt(propertiesEndPos) == '}') {
        numberOfBraces++;
        propertiesEndPos--;
      }
      FastStringBuffer leftBrace = new FastStringBuffer('{', numberOfBraces);
      FastStringBuffer equalsSign = new FastStringBuffer('=', numberOfBraces);
      FastStringBuffer commaSeperator = new FastStringBuffer(',', numberOfBraces);
      // get index of the opening left brace
      int index = sb.lastIndexOf(leftBrace, propertiesEndPos);
      // With no opening run of braces the input is left unparsed and the descriptor keeps its
      // reset values.
      if (index < 0)
        return;
      // the driver section ends before the properties
      positionAfterRightDriver = index - 1;
      // move over to the first property marker
      propertiesEndPos = index + numberOfBraces;
      int startPos = propertiesEndPos;
      // load properties
      while (startPos < sb.length()) {
        // move over until the position of the "=" char
        int separatorPos = sb.indexOf(equalsSign, startPos);
        FastStringBuffer name = sb.substring(startPos, separatorPos);
        startPos = separatorPos + numberOfBraces;
        int endPos = sb.indexOf(commaSeperator, startPos);
        if (endPos < 0)
          endPos = sb.length() - numberOfBraces;
        FastStringBuffer value = sb.substring(startPos, endPos);
        startPos = endPos + numberOfBraces;
        // The first user name key, in any letter case, fills the user name while it is still
        // empty; any later one is kept as an ordinary property.
        if (name.toString().equalsIgnoreCase("username") && (descriptor.getUserName().length() == 0))
          descriptor.setUserName(value.toString());
        else {
          // The property table is created on the first extra key, so a string holding only a user
          // name leaves properties null.
          Properties dbProperties = (descriptor.getProperties() != null) ? descriptor.getProperties() : new Properties();
          dbProperties.put(name.toString().trim(), value.toString().trim());
          descriptor.setProperties(dbProperties);
        }
      }
    }
    // For "jdbc:x:db <a.B> {userName=u}", '<' is at 10 and positionAfterRightDriver is 15, giving
    // URL "jdbc:x:db" and driver "a.B". With no '<' the whole input becomes the URL and the driver
    // is empty.
    int rightDriverStartPos = descriptorString.lastIndexOf("<", positionAfterRightDriver);
    descriptor.setConnectionURL((rightDriverStartPos < 0) ? sb.toString() : sb.substring(0, rightDriverStartPos - 1).toString().trim());
    descriptor.setDriver((rightDriverStartPos < 0) ? "" : sb.substring(rightDriverStartPos + 1, positionAfterRightDriver - 1).toString().trim());
  }

  /**
   * Returns the connection string that represents a ConnectionDescriptor *
   * @param descriptor ConnectionDescriptor to convert to a string
   * @return String version of the ConnectionDescriptor
   */
  public static String buildConnectionDescriptorString(ConnectionDescriptor descriptor) {
    // For URL "jdbc:x:db", driver "a.B", user "u" and property k=v with width 1, the result is
    // "jdbc:x:db <a.B> {userName=u,k=v}". The blanks around the driver are what the parser's
    // offsets expect.
    FastStringBuffer sb = new FastStringBuffer();
    sb.append(descriptor.getConnectionURL());
    // append the driver
    sb.append(" <");
    if (descriptor.getDriver() != null)
      sb.append(descriptor.getDriver());
    sb.append("> ");
    // append the properties
    if (descriptor.getUserName() != null || descriptor.getProperties() != null) {
      // A width no value contains lets the parser split on the delimiter runs without ambiguity.
      int delimiterLength = findDelimiterWidth(descriptor);
      sb.append('{', delimiterLength);
      String userName = descriptor.getUserName();
      if (userName != null) {
        sb.append("userName");
        sb.append('=', delimiterLength);
        sb.append(userName);
      }
      if (descriptor.getProperties() != null) {
        Enumeration names = descriptor.getProperties().keys();
        // The first entry gets no comma run before it; every later one does.
        boolean needSeparator = userName != null;
        while (names.hasMoreElements()) {
          String key = (String) names.nextElement();
          if (needSeparator)
            sb.append(',', delimiterLength);
          needSeparator = true;
          sb.append(key);
          sb.append('=', delimiterLength);
          String value = (String) descriptor.getProperties().get(key);
          // A null value is written as the key and equals run with nothing after it, which parses
          // back as an empty string.
          if (value != null)
            sb.append(value);
        }
      }
      sb.append('}', delimiterLength);
    }
    return sb.toString();
  }

  /**
   * Finds a delimiter width that is not part of the connection string *
   * @param descriptor ConnectionDescriptor
   * @return Delimiter width that is not found in the connection string
   */
  private static int findDelimiterWidth(ConnectionDescriptor descriptor) {
    // Tries widths from 1 upward until no delimiter run of that width appears in any user name,
    // key or value. For example, a value "a=b" rules out 1 but allows 2.
    int numDelimiters = 1;
    // If every width up to 31 conflicts, 32 is returned without being checked.
    while (numDelimiters < 32) {
      boolean conflictFound = containsDelimiter(descriptor, '{', numDelimiters);
      if (!conflictFound)
        conflictFound = containsDelimiter(descriptor, '=', numDelimiters);
      if (!conflictFound)
        conflictFound = containsDelimiter(descriptor, ',', numDelimiters);
      if (!conflictFound)
        conflictFound = containsDelimiter(descriptor, '}', numDelimiters);
      if (!conflictFound)
        break;
      numDelimiters++;
    }
    return numDelimiters;
  }

  /**
   * Checks to see if the property contains the delimiter symbols
   * @param descriptor ConnectionDescriptor
   * @param delimiter Delimiter
   * @param delimiterWidth Number of Delimiter symbols
   * @return True if the property uses a delimiter
   */
  private static boolean containsDelimiter(ConnectionDescriptor descriptor, char delimiter, int delimiterWidth) {
    // Checks the user name, then each property name and value, stopping at the first match.
    String delimiterCheck = new FastStringBuffer(delimiter, delimiterWidth).toString();
    if (safeIndexOf(descriptor.getUserName(), delimiterCheck) >= 0)
      return true;
    if (descriptor.getProperties() != null) {
      Enumeration names = descriptor.getProperties().keys();
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (safeIndexOf(name, delimiterCheck) >= 0)
          return true;
        if (safeIndexOf((String) descriptor.getProperties().get(name), delimiterCheck) >= 0)
          return true;
      }
    }
    return false;
  }

  /**
   * A null or empty source counts as not containing the item.
   */
  private static int safeIndexOf(String source, String item) {
    if (source != null && source.length() != 0)
      return source.indexOf(item);
    return -1;
  }

  /**
   * Creates DatabaseInfo object from connection string in properties resource.
   * @param descriptorString String version of the connection descriptor
   * @return DatabaseInfo object
   */
  private static DatabaseInfo parseDatabaseInfo(String descriptorString) {
    // Properties are never null in the result: an empty table replaces a missing one.
    ConnectionDescriptor descriptor = new ConnectionDescriptor("");
    parseConnectionString(descriptor, descriptorString);
    Properties dbProperties = (descriptor.getProperties() != null) ? descriptor.getProperties() : new Properties();
    return new DatabaseInfo(descriptor.getConnectionURL(),
                            descriptor.getDriver(),
                            descriptor.getUserName(),
                            dbProperties);
  }

  /**
   * Parses every connection entry on each call, so the result reflects the current table, not a
   * cached list.
   */
  private static DatabaseInfo[] loadDatabases() {
    DatabaseInfo databases[] = new DatabaseInfo[0];
    if (properties != null) {
      Vector v = new Vector();
      Enumeration names = properties.propertyNames();
      while (names.hasMoreElements()) {
        String key = names.nextElement().toString();
        if (key.startsWith(urlPrefix)) {
          // Companion flag keys share the prefix and are skipped here; they are read through their
          // base key below.
          if (!key.endsWith(extendedPropsSuffix)) {
            DatabaseInfo dbInfo = parseDatabaseInfo(properties.getProperty(key));
            // The flag is set only when the companion value is exactly "true"; a missing key
            // counts as "false".
            dbInfo.setUseExtendedProperties(properties.getProperty(key + extendedPropsSuffix, "false")
                                            .equals("true"));
            v.addElement(dbInfo);
          }
        }
      }
      int i = v.size();
      databases = new DatabaseInfo[i];
      v.copyInto(databases);
      // sort the databases
      boolean swap = true;
      // Bubble sort by lower-cased database name, repeated until a pass makes no swap, so "beta",
      // "Alpha" becomes "Alpha", "beta".
      while (swap) {
        swap = false;
        for (int j = 0; j < i - 1; j++) {
          if (databases[j].getDatabaseName().toLowerCase().compareTo(databases[j + 1].getDatabaseName().toLowerCase()) > 0) {
            swap = true;
            DatabaseInfo tmp = databases[j + 1];
            databases[j + 1] = databases[j];
            databases[j] = tmp;
          }
        }
      }
    }
    return databases;
  }

  /**
   * Initializes the settings manager on demand so the path can be resolved even if nothing else
   * has set it up.
   */
  private static String getRegistryFileUrl() {
    if (PropertyManager.getSettingsRootUrl() == null)
      PropertyManager.initializeProperties();
    return PropertyManager.getSettingsUrl("jdbcExplorer.properties");
  }

  /**
   * Writes the whole table back to the settings file; write and close failures are ignored.
   */
  public static void commit() {
    if (properties != null) {
      try {
        FileOutputStream fos = new FileOutputStream(getRegistryFileUrl());
        try {
          if (fos != null)
            properties.store(fos, "");
        }
        finally {
          fos.close();
        }
      }

      catch (Exception ex) {
      }
    }
  }

  /**
   * Returns pairs of driver class and sample URL, e.g. key "x.Driver.sampleUrl" gives {"x.Driver",
   * its value}, in table enumeration order.
   */
  public static String[][] getDriverSampleUrls() {
    Vector v = new Vector();
    Enumeration names = properties.propertyNames();
    String suffix = ".sampleUrl";
    while (names.hasMoreElements()) {
      String sampleUrlKey = names.nextElement().toString();
      if (sampleUrlKey.endsWith(suffix))
        v.addElement(sampleUrlKey);
    }
    int size = v.size();
    String[][] sampleUrls = new String[size][2];
    for (int i = 0; i < size; i++) {
      String key = v.elementAt(i).toString();
      sampleUrls[i][0] = key.substring(0, key.length() - suffix.length());
      sampleUrls[i][1] = properties.getProperty(key, "");
    }
    return sampleUrls;
  }

  /**
   * Same shape as the sample URL lookup, pairing each driver class with the dialog class named by
   * its ".urlTool" key.
   */
  public static String[][] getDriverTools() {
    Vector v = new Vector();
    Enumeration names = properties.propertyNames();
    String suffix = ".urlTool";
    while (names.hasMoreElements()) {
      String toolKey = names.nextElement().toString();
      if (toolKey.endsWith(suffix))
        v.addElement(toolKey);
    }
    int size = v.size();
    String[][] tools = new String[size][2];
    for (int i = 0; i < size; i++) {
      String key = v.elementAt(i).toString();
      tools[i][0] = key.substring(0, key.length() - suffix.length());
      tools[i][1] = properties.getProperty(key, "");
    }
    return tools;
  }

  /**
   * Returns true if at least one entry was removed; null input or no match returns false.
   */
  public static boolean dropDatabase(DatabaseInfo dbInfo) {
    boolean success = false;
    if (dbInfo != null) {
      if (properties != null) {
        // remove the entries equal to the given database
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
          String key = names.nextElement().toString();
          if (key.startsWith(urlPrefix)) {
            DatabaseInfo currentInfo = parseDatabaseInfo(properties.getProperty(key));
            if (currentInfo != null) {
              // Matching uses DatabaseInfo.equals on the parsed entry, and the file is rewritten
              // after each removal.
              if (dbInfo.equals(currentInfo)) {
                properties.remove(key);
                commit();
                success = true;
              }
            }
          }
        }
      }
    }
    return success;
  }

  /**
   * Adds a database to the registry *
   * @param dbInfo Database to add
   * @return True if the database was added
   */
  public static boolean addDatabase(DatabaseInfo dbInfo) {
    // Stores the database under the next free number and rewrites the file at once; null input
    // returns false and changes nothing.
    boolean success = false;
    if (dbInfo != null) {
      if (properties != null) {
        ConnectionDescriptor cd = new ConnectionDescriptor(dbInfo.getURL(), dbInfo.getUserName());
        cd.setDriver(dbInfo.getDriver());
        cd.setProperties(dbInfo.getExtendedProperties());
        String connectionString = buildConnectionDescriptorString(cd);
        // find the max index number of the connection urls
        int maxIndex = -1;
        Enumeration names = properties.propertyNames();
        while (names.hasMoreElements()) {
          String key = names.nextElement().toString();
          if (key.startsWith(urlPrefix) && !key.endsWith(extendedPropsSuffix)) {
            String keyIndexString = key.substring(urlPrefix.length());
            // The suffix after the prefix must be an integer; any other suffix makes this throw
            // NumberFormatException out of the method.
            Integer keyIndex = new Integer(keyIndexString);
            maxIndex = Math.max(maxIndex, keyIndex.intValue());
          }
        }
        // With keys 0 and 3 present the new key is "connectionURL.4"; with none it is
        // "connectionURL.0".
        maxIndex++;
        // add the new key
        String newKey = urlPrefix + Integer.toString(maxIndex);
        properties.put(newKey, connectionString);
        // add the use extended properties key and value
        String newExtPropsKey = new StringBuffer(urlPrefix)
                .append(Integer.toString(maxIndex))
                .append(extendedPropsSuffix).toString();
        properties.put(newExtPropsKey, dbInfo.getUseExtendedProperties() ? "true" : "false");
        commit();
        success = true;
      }
    }
    return success;
  }

   /**
    * The initial empty array is replaced at once by a fresh, sorted load.
    */
   public static DatabaseInfo[] getDatabases(){
    DatabaseInfo databases[] = new DatabaseInfo[0];
    databases = loadDatabases();
    return databases;
  }

  /**
   * Returns the shared table itself, so changes made through it are what commit writes.
   */
  public static Properties getProperties(){
    return properties;
  }
}
