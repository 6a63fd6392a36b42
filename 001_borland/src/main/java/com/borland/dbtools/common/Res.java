/*
 * Loads the string bundle built from ResTable and names its entries. Each constant is the array
 * index of its string, so the values must stay in step with the order in ResTable.
 */
package com.borland.dbtools.common;

import com.borland.jb.util.StringArrayResourceBundle;

import java.util.ResourceBundle;

public class Res
{
  /**
   * The cast requires the bundle to be a StringArrayResourceBundle, which provides the int-indexed
   * getString and format used across the package.
   */
  static final StringArrayResourceBundle bundle = (com.borland.jb.util.StringArrayResourceBundle)ResourceBundle.getBundle("com.borland.dbtools.common.ResTable");

  static int TITLE = 0;
  static int ADD = 1;
  /**
   * Accelerator entries hold a single letter, which callers read with charAt(0) as a button
   * mnemonic.
   */
  static int ADD_ACCELERATOR = 2;
  static int REMOVE = 3;
  static int REMOVE_ACCELERATOR = 4;
  static int OK = 5;
  static int CANCEL = 6;
  static int NAME = 7;
  static int COMPANY = 8;
  static int ENTER_FULL_NAME = 9;
  static int SNUM = 10;
  static int KEY = 11;
  static int ENTER_LICENSE_INFO = 12;
  static int NOT_VALID_LICENSE = 13;
  static int NOT_PRODUCT_KEY = 14;
  static int I_AGREE = 15;
  static int LICENSE_TERMS = 16;
  static int SER_NUM = 17;
  static int PRODUCT = 18;
  static int DESCRIPTION = 19;
  static int LOCATION = 20;
  static int CHANGE_FILE = 21;
  static int CHANGE_FILE_ACCELERATOR = 22;
  static int LICENSE_FILE = 23;
  static int SELECT_LICENSE_FILE = 24;
  static int ALERT = 25;
  static int CHANGES_PENDING = 26;
  static int CANNOT_CREATE_LICENSE = 27;
  static int CANNOT_OPEN_LICENSE = 28;
  static int TITLE2 = 29;
  static int NOT_AVAILABLE = 30;
  static int UNKNOWN = 31;
}
