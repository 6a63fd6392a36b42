/*
 * Reports, for a fixed list of components, which jar on the class path holds each one and the
 * implementation version of its package. Each component is given as a class name and a jar name
 * prefix. getImplementationVersions finds each jar through findJarName, which reads the class path
 * elements once and keeps them in a static field. It then loads the class to reach its package
 * version. Components without a matching jar are left out, and those whose version cannot be read
 * get a resource string instead.
 */
package com.borland.dbtools.common;

import com.borland.datastore.JDataStoreInfo;

import java.io.File;
import java.util.Vector;

public class DbVersion {

  private static String[] classPathElements = null;
  /**
   * Retrieves the jar name that matches the given prefix.
   *
   * @param prefix String the prefix of the jar file
   * @return String the jar file name, or null if none matches
   */
  private static String findJarName(String prefix) {
    String jarName = null;
    if (classPathElements == null) {
      classPathElements = JDataStoreInfo.getClassPathElements();
    }
    int length = classPathElements.length;
    for (int i = 0; i < length; i++) {
      // Only the file name is lowercased, so a prefix containing upper case never matches; the
      // first matching element wins, e.g. a path ending in DX.jar matches prefix dx.
      File temp = new File(classPathElements[i]);
      if (temp.getName().toLowerCase().startsWith(prefix)) {
        jarName = temp.getName();
        break;
      }
    }
    return jarName;
  }

  /**
   * Each row pairs a class belonging to the component with the jar name prefix that identifies it.
   */
  private static final String[][] components = {
      {"com.borland.datastore.DataStore", "datastore"},
      {"com.borland.dx.dataset.StorageDataSet", "dx"},
      {"com.borland.dbswing.JdbSlider", "dbswing"},
      {"com.borland.datastore.jdbc.RResultMetaData", "dsremote"},
      {"com.borland.dbtools.dsserver.Server", "dsserver"},
      {DbVersion.class.getName(), "dbtools"},
  };

  /**
   * Retrieves the jar and implementation version for
   * all the components that are supported.
   *
   * @return String[][]
   */
  public static String[][] getImplementationVersions() {
    Vector<String> jarNames = new Vector<String>();
    Vector<String> implementationVersions = new Vector<String>();
    int length = components.length;
    for (int i = 0; i < length; i++) {
      String jarName = findJarName(components[i][1]);
      if (jarName == null) {
        continue;
      }
      String className = components[i][0];
      // Example: com.borland.dx.dataset.StorageDataSet gives package com.borland.dx.dataset.
      String packageName = className.substring(0,className.lastIndexOf('.'));
      String implementationVersion = null;
      try {
        // Loading the class first gets its package defined, since Package.getPackage finds only
        // packages already defined; any failure leaves the version null.
        Class.forName(className);
        Package p = Package.getPackage(packageName);
        if (p != null) {
          implementationVersion = p.getImplementationVersion();
        }
      } catch (Exception e) {
      }
      jarNames.addElement(jarName);
      implementationVersions.addElement(implementationVersion == null?Res.bundle.getString(31):implementationVersion);
    }
    // The two vectors grow in step, so index i of each belongs to the same component.
    int size = jarNames.size();
    String[][] results = new String[size][];
    for (int i = 0; i < size; i++) {
      results[i] = new String[2];
      results[i][0] = jarNames.elementAt(i).toString();
      results[i][1] = implementationVersions.elementAt(i).toString();
    }
    return results;
  }

}
