/*
 * Resource bundle that supplies the viewers' display strings as one array, looked up by position
 * rather than by key.
 */
package com.borland.dbtools.jdbcx.dbviewers;

import com.borland.jb.util.StringArrayResourceBundle;

public class ResTable extends StringArrayResourceBundle
{

  public ResTable()
  {
    // Entries are found by index, so inserting or removing one shifts every later index; "Name"
    // and "Yes" appear twice (16 and 23, 19 and 35) as separate entries, and the array holds 50
    // strings, 0 to 49.
    super.strings = (new String[] {
                    "Definition", "URL", "Driver", "UserName", "Use Extended Properties", "Extended Properties", "Database Product", "Database Version", "Driver Version", 
                    "ExtendedProperties", "Help", "Cancel", "OK", "Add Row", "Remove Row", "Use Driver Defaults", "Name", "Value", "Required", 
                    "Yes", "At least one required value has not been filled in.  Unable to save changes.", "Alert",
                    "Summary", "Name", "Type", "Size", "Nulls", "Sql Type", "Decimals", "Delete Rule", "Update Rule", 
                    // 22-30
                    "Foreign Key Fields", "Foreign Key Field", "Reference Table", "Unique", "Yes", "No", "Columns", "Data", "Result Type", 
                    // 31-39
  /* 40 */
                    "Parameter Type", "Data Type", "Precision", "Length",
                    "<Not available>",
                    "Text",
                    "Catalog",
                    "Schema",
                    "Remarks",
                    "Native Type"
    });
  }
}
