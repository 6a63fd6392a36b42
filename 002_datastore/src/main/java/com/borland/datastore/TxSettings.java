/*
 * Holds transaction header settings that StoreFile writes and reads. Each setter stores a value
 * only when its comparison helper finds a change, and then sets dirty so the caller knows the
 * header needs writing. An unset field is marked by null for strings, by -1 for readOnly and mode,
 * and by 0 for the sizes. An unset field always takes the new value. A null, -1 or 0 argument
 * never replaces a set one. Values outside their range are replaced by defaults, and copy gives an
 * independent clone of the fields.
 */
package com.borland.datastore;

import com.borland.dx.dataset.Variant;

import java.sql.Timestamp;

class TxSettings
  implements Cloneable
{
  boolean closed;
  boolean dirty;
  String userName;
  String hostName;
  int readOnly;
  int mode = -1;
  int cacheSize;
  int pageSize;
  int maxDepth;
  int memoryLimit;
  long startTime;
  long endTime;
  long lastUsed;
  long lockTime;
  long modifiedTime;
  long accessTime;
  /**
   * Set by StoreFile.getHeaderInfo on the later of the two header copies.
   */
  boolean newest;
  
  /**
   * Adds Variant's time zone offset to the milliseconds before formatting through Timestamp.
   */
  private static final String formatTime(long millis)
  {
    Timestamp timestamp = new Timestamp(millis + Variant.getTimeZoneOffset());
    return timestamp.toString();
  }
  
  final String getAccessTimeText()
  {
    return formatTime(accessTime);
  }
  
  final String getModifiedTimeText()
  {
    return formatTime(modifiedTime);
  }
  
  /**
   * stringDiffers compares references, so the equalsIgnoreCase test is what keeps an equal name
   * from setting dirty. When userName is still null, even a null name is stored and marks dirty.
   */
  final void setUserName(String name)
  {
    if ((stringDiffers(userName, name)) && ((userName == null) || (!userName.equalsIgnoreCase(name))))
    {
      userName = name;
      dirty = true;
    }
  }
  
  final void setHostName(String name)
  {
    if ((stringDiffers(hostName, name)) && ((hostName == null) || (!hostName.equalsIgnoreCase(name))))
    {
      hostName = name;
      dirty = true;
    }
  }
  
  private final boolean stringDiffers(String current, String value)
  {
    if (current == null) {
      return true;
    }
    if (value == null) {
      return false;
    }
    return current != value;
  }
  
  /**
   * Any nonzero value is stored as 1. Because the constructor starts readOnly at 0 and not -1, the
   * first call changes it only when the value differs.
   */
  final void setReadOnly(int value)
  {
    if (intDiffers(readOnly, value))
    {
      if (value == 0) {
        readOnly = 0;
      } else {
        readOnly = 1;
      }
      dirty = true;
    }
  }
  
  /**
   * mode starts at -1, so the first call always stores a value: 1 for 1 and 0 for anything else.
   */
  final void setMode(int value)
  {
    if (intDiffers(mode, value))
    {
      if (value == 1) {
        mode = 1;
      } else {
        mode = 0;
      }
      dirty = true;
    }
  }
  
  private final boolean intDiffers(int current, int value)
  {
    if (current == -1) {
      return true;
    }
    if (value == -1) {
      return false;
    }
    return current != value;
  }
  
  /**
   * A value outside TxManager's check frequency range is replaced by its default.
   */
  final void setCacheSize(int value)
  {
    if (isZeroChanged(cacheSize, value))
    {
      if ((value < TxManager.MIN_CHECK_FREQUENCY) || (value > TxManager.MAX_CHECK_FREQUENCY)) {
        cacheSize = TxManager.DEFAULT_CHECK_FREQUENCY;
      } else {
        cacheSize = value;
      }
      dirty = true;
    }
  }
  
  final void setPageSize(int value)
  {
    if (isZeroChanged(pageSize, value))
    {
      // The range is inclusive. Example: 8192 is kept, while 2048 or 32768 becomes 4096.
      if (isValidPageSize(value)) {
        pageSize = value;
      } else {
        pageSize = 4096;
      }
      dirty = true;
    }
  }
  
  static final boolean isValidPageSize(int value)
  {
    return (value >= 4096) && (value <= 16384);
  }
  
  final void setMaxDepth(int value)
  {
    if (isZeroChanged(maxDepth, value))
    {
      if ((value < TxManager.MIN_OPEN_LOGS) || (value > TxManager.MAX_OPEN_LOGS)) {
        maxDepth = TxManager.DEFAULT_OPEN_LOGS;
      } else {
        maxDepth = value;
      }
      dirty = true;
    }
  }
  
  /**
   * Only a lower bound applies; any value of at least TxManager.MIN_LOG_SIZE is kept.
   */
  final void setMemoryLimit(int value)
  {
    if (isZeroChanged(memoryLimit, value))
    {
      if (value < TxManager.MIN_LOG_SIZE) {
        memoryLimit = TxManager.DEFAULT_LOG_SIZE;
      } else {
        memoryLimit = value;
      }
      dirty = true;
    }
  }
  
  private final boolean isZeroChanged(int current, int value)
  {
    if (current == 0) {
      return true;
    }
    if (value == 0) {
      return false;
    }
    return current != value;
  }
  
  /**
   * Returns the later of the two times; when they are equal, startTime is returned.
   */
  final long getLatestTime()
  {
    if (endTime > startTime) {
      return endTime;
    }
    return startTime;
  }
  
  /**
   * Object.clone makes a shallow field copy. The null return would need clone to throw, which
   * implementing Cloneable rules out.
   */
  final TxSettings copy()
  {
    try
    {
      return (TxSettings)clone();
    }
    catch (CloneNotSupportedException ignored) {}
    return null;
  }
  
  TxSettings()
  {
    readOnly = 0;
  }
}
