/*
 * Supplies licence text and key descriptions for the info layer, building each message from
 * numbered strings in the resource bundle and from the values JDataStoreInfo returns for a key.
 */
package com.borland.datastore;

import com.borland.datastore.info.InfoDescriber;
import com.borland.datastore.info.Key;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

class DataStoreInfoDescriber implements InfoDescriber {
  public boolean getAllowsMultipleKeys() {
    return true;
  }

  public String getTerms(Key key) {
    String sBuffer = "";
    File file = JDataStoreInfo.getLicenseFile();
    // Each line read is followed by a newline; any exception replaces the whole text with bundle
    // message 102.
    try {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      String line;
      while ( (line = reader.readLine()) != null) {
        sBuffer += line + '\n';
      }
    }
    catch (Exception e) {
      sBuffer = Res.bundle.getString(102);
    }

    return sBuffer;
  }

  public String getDescription(Key key) {
    String description = "";
    int typeKey = -1;
    // The low four bits of the feature value select the type name. Values 4 to 15 select none, and
    // the description is then left empty.
    switch (key.getFeatures() & 15) {
    case 0:
      typeKey = 98;
      break;
    case 1:
      typeKey = 100;
      break;
    case 2:
      typeKey = 101;
      break;
    case 3:
      typeKey = 99;
    }

    if (typeKey != -1) {
      String typeName = Res.bundle.getString(typeKey);
      int number = JDataStoreInfo.applyKey(key);
      // When applyKey returns -1, a format without a count is used.
      if (number == -1) {
        description = Res.bundle.format(113, typeName);
      }
      else {
        description = Res.bundle.format(112, typeName, new Integer(number));
      }

      if (key.isTrial()) {
        number = key.getDaysLeft();
        // Trial keys choose from three formats: 0 or fewer days left, exactly 1 day, or 2 or more
        // days, and only the last one receives the count.
        if (number <= 0) {
          description = Res.bundle.format(109, description);
        }
        else if (number < 2) {
          description = Res.bundle.format(108, description);
        }
        else {
          description = Res.bundle.format(107, description, Integer.toString(number));
        }
      }
    }

    return description;
  }

  public String getDescription() {
    return JDataStoreInfo.getTitle();
  }
}
