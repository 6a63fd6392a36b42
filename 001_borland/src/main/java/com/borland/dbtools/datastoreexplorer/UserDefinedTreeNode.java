package com.borland.dbtools.datastoreexplorer;

import com.borland.datastore.DataStore;
import com.borland.dx.dataset.DataRow;

public class UserDefinedTreeNode extends LeafTreeNode {
  protected static final String USERDEFINED_TYPE = "usr";

  public String[] getViewerList() {
    String[] names = super.getViewerList(); // Get Registered Viewers
    if (names.length == 0) { // There are No Registered Viewers
      names = new String[1];
      // Replace with the UnregisteredTypeViewer to Guarantee a View
      names[0] = "com.borland.dbtools.dsx.viewers.UnregisteredTypeViewer";
    }
    return names;
  }

  // The registry key for user defined types is the type prefix followed by
  // the upper-cased file extension.
  public String getRegistryKey() {
    // Example: "report.xml" gives "usr.XML", since the dot is kept. A null name or one without a
    // dot gives "usr.".
    String fileName = getName();
    int suffixPos;
    if ( (fileName != null) &&
        ( (suffixPos = fileName.lastIndexOf('.')) != -1)) {
      return USERDEFINED_TYPE + fileName.substring(suffixPos).toUpperCase();
    } else {
      return USERDEFINED_TYPE + '.';
    }
  }

  // User defined types are always visible.
  public boolean isVisible() {
    return true;
  }

  public UserDefinedTreeNode(String inName, DataRow inRow,
                             DataStore inDataStore) {
    super(inName, inRow, inDataStore);
  }
}
