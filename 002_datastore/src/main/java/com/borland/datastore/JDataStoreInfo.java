/*
 * Loads license keys from an InfoStore file, which it finds by searching the class path entries
 * and a directory in the user's home. It then picks one active key and exposes the license level,
 * trial status, limit and holder details. The static initializer registers a describer under id
 * 100 and calls init, which reads the file and marks the keys as not loaded by setting level -99.
 * The level and holder queries call ensureLoaded, directly or through refresh, and that runs
 * loadKeys while the level is -99. loadKeys drops expired trial keys and picks among the rest with
 * pickBetterKey, and applyKey sets the level and returns the limit.
 */
package com.borland.datastore;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.InfoDescriberRegistry;
import com.borland.datastore.info.InfoStore;
import com.borland.datastore.info.Key;
import com.borland.datastore.info.LicenseManagerUI;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

public class JDataStoreInfo {
  public static String licenseFileName;
  /**
   * Holds the limit returned by applyKey: -1 means no limit, otherwise isWithinLimit accepts only
   * counts below it.
   */
  private static int trialDaysLimit;
  private static InfoStore infoStore;
  private static boolean trial;
  /**
   * Feature bits: features & 15 is the license level, bits 4 to 11 (mask 4080) shifted right by
   * four give a limit, and this flag bit forces the limit to -1.
   */
  static final int NO_EXPIRY_FLAG = 536870912;
  static final int FEATURE_MASK = 4080;
  static final int LICENSE_TYPE_MASK = 15;
  private static final int ZERO = 0;
  private static final int MINUS_ONE = -1;
  private static final int TWO = 2;
  private static final int EIGHT = 8;
  private static final int UNSET = -1;
  /**
   * Preference order of license levels used by pickBetterKey: level 1 first, then 2, 0 and 3.
   */
  private static final int[] typePriority;
  static final int LEVEL_THREE = 3;
  static final int LEVEL_TWO = 2;
  static final int LEVEL_ONE = 1;
  static final int LEVEL_ZERO = 0;
  /**
   * -99 means keys not loaded yet, -1 means no usable key, and 0 to 3 come from the active key.
   */
  private static int licenseLevel;
  private static boolean licenseReported;
  private static Key activeKey;
  private static final String title = Res.bundle.getString(97);
  static final int DESCRIBER_ID = 100;

  static String getTitle() {
    return title;
  }

  static File getLicenseFile() {
    return findLicenseTextFile();
  }

  private static InfoDescriber getDescriber() {
    InfoDescriber describer = null;
    if (infoStore != null && licenseLevel >= 0 && activeKey != null) {
      describer = InfoDescriberRegistry.getInfoDescriber(activeKey.getProductId());
    }

    return describer;
  }

  public static String getLicenseDescription() {
    ensureLoaded(false);
    String description = "";
    if (infoStore != null && licenseLevel >= 0) {
      InfoDescriber describer = getDescriber();
      if (describer != null) {
        description = describer.getDescription(activeKey);
      } else {
        description = Res.bundle.getString(104);
      }
    } else {
      description = Res.bundle.getString(104);
    }

    return description;
  }

  public static String getLicensedCompany() {
    ensureLoaded(false);
    String company = "";
    if (infoStore != null && licenseLevel >= 0) {
      company = infoStore.getValue("Company");
    }

    return company;
  }

  public static String getLicensedName() {
    ensureLoaded(false);
    String name = "";
    if (infoStore != null && licenseLevel >= 0) {
      name = infoStore.getValue("Name");
    }

    return name;
  }

  public static String getSerialNumber() {
    ensureLoaded(false);
    String serial = "";
    if (infoStore != null && licenseLevel >= 0 && activeKey != null) {
      serial = activeKey.getKey();
    }

    return serial;
  }

  /**
   * Goes through refresh, so a first call with no usable key may show the dialog, whereas the
   * description and holder getters load without it.
   */
  public static boolean isTrial() {
    refresh();
    return trial;
  }

  static final boolean isFullLicense() {
    refresh();
    if (activeKey == null) {
      return false;
    } else {
      return licenseLevel == 3;
    }
  }

  // Sets the license level from the key and returns its limit (-1 for none).
  static final int applyKey(Key key) {
    // A null key returns 0 and leaves the level untouched. Features 0x052 give level 2 and limit
    // (0x052 & 4080) >> 4 = 5. Every call overwrites licenseLevel, including the comparison calls
    // from pickBetterKey.
    int limit = 0;
    if (key != null) {
      licenseLevel = key.getFeatures() & 15;
      if ((key.getFeatures() & 536870912) > 0) {
        limit = -1;
      } else {
        limit = (key.getFeatures() & 4080) >> 4;
      }

      // With no encoded limit the level picks a default: levels 0 and 3 get 2, level 1 gets none
      // (-1), and level 2 gets 8; any other level sets level -1 and limit 0. For example, features
      // 0x002 give level 2 and limit 8.
      if (limit == 0) {
        switch(licenseLevel) {
        case 0:
        case 3:
          limit = 2;
          break;
        case 1:
          limit = -1;
          break;
        case 2:
          limit = 8;
          break;
        default:
          licenseLevel = -1;
          limit = 0;
        }
      }
    }

    return limit;
  }

  static final int getDaysLeft() {
    refresh();
    if (activeKey == null) {
      return 0;
    } else {
      return activeKey.getDaysLeft();
    }
  }

  static final boolean isWithinLimit(int count) {
    refresh();
    // A limit of 2 accepts counts 0 and 1.
    return trialDaysLimit == -1 || count < trialDaysLimit;
  }

  /**
   * Prints only for a trial key (days left, with its own message when exactly one day remains) or
   * for level 2 (holder name and company, with a blank company when none is stored).
   */
  static final void printLicenseInfo(PrintStream stream) {
    int daysLeft = getDaysLeft();
    if (isTrial()) {
      printDescription(stream);
      stream.println(Res.bundle.format(daysLeft == 1 ? 108 : 107, Integer.toString(daysLeft)));
    } else if (licenseLevel == 2) {
      printDescription(stream);
      stream.println(Res.bundle.getString(106));
      String company;
      if ((company = infoStore.getValue("Company")) == null) {
        company = "";
      }

      stream.println(Res.bundle.format(103, infoStore.getValue("Name"), company));
    }

  }

  static final boolean isBasicLicense() {
    return !isTrial() && licenseLevel != 2;
  }

  /**
   * The license text prints only on the first licensed call, while the no-license message prints
   * on every call made at level -1.
   */
  public static boolean isLicensed(boolean showDialog) {
    ensureLoaded(showDialog);
    if (licenseLevel == -1) {
      System.out.println(Res.bundle.getString(104));
    } else if (!licenseReported) {
      printLicenseInfo(System.out);
      licenseReported = true;
    }

    return licenseLevel >= 0;
  }

  private static void printDescription(PrintStream stream) {
    InfoDescriber describer = getDescriber();
    if (describer != null) {
      stream.println(activeKey != null ? describer.getDescription(activeKey) : describer.getDescription());
    }

    stream.println(Res.bundle.getString(110));
  }

  /**
   * Loads the dialog class by name and ignores any failure, then resets the level to -99 and
   * reloads so that keys changed in the dialog take effect.
   */
  public static void showInfoDialog(Frame frame) {
    try {
      LicenseManagerUI manager = (LicenseManagerUI)Class.forName("com.borland.dbtools.common.LicenseManager").newInstance();
      manager.show(frame, infoStore);
    } catch (ClassNotFoundException e) {
    } catch (Exception e) {
    }

    licenseLevel = -99;
    loadKeys();
  }

  public static void showInfoDialog() {
    showInfoDialog((Frame)null);
  }

  // -99 marks the keys as not yet loaded.
  private static void ensureLoaded(boolean showDialog) {
    if (licenseLevel != -99) {
      return;
    } else {
      loadKeys();
      if (licenseLevel == -1 && showDialog) {
        showInfoDialog();
      }

    }
  }

  private static void refresh() {
    ensureLoaded(true);
  }

  private static void loadKeys() {
    Key[] keys = infoStore.getKeys(100);
    int length = keys.length;
    int validCount = 0;

    Key key;
    for(int i = 0; i < length; ++i) {
      key = keys[i];
      // A key is kept unless it is a trial with no days left; the array is copied only when at
      // least one key is dropped.
      if (!key.isTrial() || key.getDaysLeft() > 0) {
        ++validCount;
      }
    }

    if (validCount != length) {
      Key[] validKeys = new Key[validCount];
      int next = 0;

      int i;
      for(i = 0; i < length; ++i) {
        key = keys[i];
        if (!key.isTrial() || key.getDaysLeft() > 0) {
          validKeys[next++] = key;
        }
      }

      keys = validKeys;
      length = validCount;
    }

    if (length > 0) {
      // Folds the keys pairwise, so the active key ends up as the best of all remaining keys by
      // pickBetterKey.
      for(int i = 0; i < length; ++i) {
        if (i == 0) {
          activeKey = keys[i];
        } else {
          activeKey = pickBetterKey(activeKey, keys[i]);
        }
      }

      // Limit and trial flag are set from the chosen key only when it still has days left.
      if (activeKey != null && activeKey.getDaysLeft() > 0) {
        trialDaysLimit = applyKey(activeKey);
        trial = activeKey.isTrial();
      }
    } else {
      licenseLevel = -1;
      trial = false;
    }

  }

  /**
   * Ranks each key's level by its position in typePriority, and the lower rank wins. On equal
   * ranks the smaller applyKey limit wins, with -1 below any other limit, so level 2 keys with
   * limits 8 and -1 pick the -1 key; an exact tie keeps first. If only one level is ranked that
   * key wins, and if neither is, first is kept.
   */
  private static Key pickBetterKey(Key first, Key second) {
    Key chosen = first;
    int firstType = first.getFeatures() & 15;
    int secondType = second.getFeatures() & 15;
    int length = typePriority.length;
    int firstRank = -1;
    int secondRank = -1;

    // Stops scanning once both ranks have been found.
    for(int i = 0; i < length && (firstRank == -1 || secondRank == -1); ++i) {
      if (typePriority[i] == firstType) {
        firstRank = i;
      }

      if (typePriority[i] == secondType) {
        secondRank = i;
      }
    }

    if (firstRank != -1 && secondRank != -1) {
      if (firstRank == secondRank) {
        chosen = applyKey(first) <= applyKey(second) ? first : second;
      } else {
        chosen = firstRank <= secondRank ? first : second;
      }
    } else if (firstRank != -1) {
      chosen = first;
    } else if (secondRank != -1) {
      chosen = second;
    }

    return chosen;
  }

  // Looks for the file next to a class path entry; otherwise picks a directory to create it in.
  private static File locateFile(String[] paths, String fileName) {
    File entry = null;
    File found = null;
    String directory = null;
    int length = paths.length;

    int i;
    for(i = 0; i < length; ++i) {
      entry = new File(paths[i]);
      if (!entry.isDirectory()) {
        entry = new File(entry.getParent());
      }

      if (entry != null && entry.isDirectory()) {
        found = new File(entry, fileName);
        if (found.exists()) {
          break;
        }

        found = null;
      }
    }

    if (found == null) {
      directory = null;

      for(i = 0; i < length; ++i) {
        entry = new File(paths[i]);
        if (entry.getName().toLowerCase().startsWith("datastore")) {
          directory = entry.getParent();
          File parent = new File(directory);
          if (!parent.canWrite()) {
            directory = null;
          }
          break;
        }
      }

      if (directory == null) {
        if (length > 0) {
          entry = new File(paths[length - 1]);
          entry.mkdirs();
          directory = entry.toString();
        } else {
          directory = "";
        }
      }

      found = new File(directory, fileName);
    }

    return found;
  }

  /**
   * Splits java.class.path on the platform separator and skips empty entries such as those from
   * "a::b" or a trailing separator. It then appends a .jdatastore directory under user.home, so
   * the result always has at least one element.
   */
  public static String[] getClassPathElements() {
    Vector elements = new Vector();
    String classPath = System.getProperties().getProperty("java.class.path", "");

    while(classPath.length() > 0) {
      int separator = classPath.indexOf(File.pathSeparatorChar);
      String element;
      if (separator != -1) {
        element = classPath.substring(0, separator++);
        if (element.length() > 0) {
          elements.addElement(element);
        }

        if (separator < classPath.length()) {
          classPath = classPath.substring(separator);
        } else {
          classPath = "";
        }
      } else {
        if (classPath.length() > 0) {
          elements.addElement(classPath);
        }

        classPath = "";
      }
    }

    elements.addElement(System.getProperties().getProperty("user.home") + File.separator + ".jdatastore");
    String[] result = new String[elements.size()];
    elements.copyInto(result);
    return result;
  }

  private static File findLicenseTextFile() {
    String[] paths = getClassPathElements();
    File file = locateFile(paths, "jdatastore_license.txt");
    // Returns null when no license text file exists at the located path.
    return file.exists() ? file : null;
  }

  /**
   * The level is reset to not-loaded before the read, so the next query reloads keys from the
   * fresh store; a missing file raises FileNotFoundException after infoStore is already replaced.
   */
  public static void init() throws IOException {
    licenseLevel = -99;
    trialDaysLimit = 0;
    File file = locateFile(getClassPathElements(), licenseFileName);
    infoStore = new InfoStore();
    infoStore.setFile(file);
    infoStore.read();
  }

  static {
    licenseReported = false;
    licenseLevel = -99;
    typePriority = new int[]{1, 2, 0, 3};
    trialDaysLimit = 0;
    licenseFileName = "jdatastore.license";

    // A missing license file is ignored silently, while other read errors are printed, and in both
    // cases class initialization carries on.
    try {
      InfoDescriberRegistry.registerInfoDescriber(100, new DataStoreInfoDescriber());
      init();
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
      System.out.println(e.toString());
    }
  }
}
