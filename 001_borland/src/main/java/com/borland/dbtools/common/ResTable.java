/*
 * Supplies the package's display strings as an array. Each string's position is the index named by
 * the matching constant in Res and by the number comment before it.
 */
package com.borland.dbtools.common;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle
{
  public ResTable()
  {
    // Fills the strings array inherited from the base bundle. Entry 28 has a {0} placeholder that
    // format fills with exception text, and entries 2, 4 and 22 hold the mnemonic letters.
    super.strings =
    new String[] {
/* 0 */  "JDataStore License Manager",
/* 1 */  "Add...",
/* 2 */  "a",
/* 3 */  "Remove",
/* 4 */  "r",
/* 5 */  "OK",
/* 6 */  "Cancel",
/* 7 */  "Name:",
/* 8 */  "Company:",
/* 9 */  "Please enter your full name",
/* 10 */ "Serial number:",
/* 11 */ "Key:",
/* 12 */ "Enter License Information",
/* 13 */ "Not a valid license",
/* 14 */ "The license key is not associated with this product",
/* 15 */ "I understand and agree with the license terms",
/* 16 */ "License Terms",
/* 17 */ "Serial Number",
/* 18 */ "Product",
/* 19 */ "Description",
/* 20 */ "Location:",
/* 21 */ "Change...",
/* 22 */ "C",
/* 23 */ "License File",
/* 24 */ "Select directory for jdatastore.license",
/* 25 */ "Alert",
/* 26 */ "Changes are pending to the current jdatastore.license file.  Do you wish to save?",
/* 27 */ "Cannot create jdatastore.license in selected directory",
/* 28 */ "Cannot open or create new license file:\n  {0}.\nReverting to previous license file",
/* 29 */ "JDataStore License Manager",
/* 30 */ "Help is not available",
/* 31 */ "Unknown",
                        };
  }
}
