/*
 * Describes a JDBC connection for the pump dialog. Two descriptors are equal when their URL, user
 * name, password, driver and properties all match, so descriptors built from the same settings
 * compare equal. The text shown for a descriptor is just its URL.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.dx.sql.dataset.ConnectionDescriptor;

import java.util.Properties;

class DataStoreConnectionDescriptor
    extends ConnectionDescriptor
{

  public DataStoreConnectionDescriptor(DataStorePumpDialogPage1 page,
                                String connectionURL, String userName,
                                String password, String driver,
                                Properties properties) {
    super(connectionURL, userName, password, false, driver, properties);
  }

  /**
   * Calls equals on the argument's URL, user, password and driver, so these must be non-null on
   * the argument; a null on this side just makes the result false.
   */
  public boolean equals(Object obj) {
    boolean retval = false;
    if (obj instanceof DataStoreConnectionDescriptor) {
      DataStoreConnectionDescriptor c = (DataStoreConnectionDescriptor) obj;
      retval = c.getConnectionURL().equals(this.getConnectionURL());
      retval = retval && c.getUserName().equals(this.getUserName());
      retval = retval && c.getPassword().equals(this.getPassword());
      retval = retval && c.getDriver().equals(this.getDriver());

      // Null and empty property sets count as the same, e.g. null against an empty Properties
      // gives true, while a non-empty set needs an equal non-null set.
      if (retval) {
        if (this.getProperties() == null || this.getProperties().size() == 0) {
          retval = c.getProperties() == null || c.getProperties().size() == 0;
        }
        else {
          retval = c.getProperties() != null && c.getProperties().equals(this.getProperties());
        }
      }
    }

    return retval;
  }

  public String toString() {
    return this.getConnectionURL();
  }
}
