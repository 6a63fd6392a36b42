/*
 * Editable combo box listing the driver names from the first column of DatabaseRegistry's sample
 * url table, so a name not in the list can still be typed; a failure while filling is printed and
 * the box keeps whatever items were already added.
 */
package com.borland.dbtools.jdbcx.dialogs;

import com.borland.dbtools.jdbcx.dbregistry.DatabaseRegistry;

import javax.swing.JComboBox;

public class DriverComboBox extends JComboBox {
    void fillSampleUrls() {
        setEditable(true);
        String driverSampleUrls[][]=DatabaseRegistry.getDriverSampleUrls();
        for (int i=0; i<driverSampleUrls.length; i++) {
            addItem(driverSampleUrls[i][0]);
        }
    }
    public DriverComboBox() {

        try {
            fillSampleUrls();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
