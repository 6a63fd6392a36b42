/*
 * Checks that Res.bundle, as seen from this package, returns the expected text for entry 117.
 */
package com.borland.dbtools.datastoreexplorer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ResTest {
    @Test
    public void explorerLoadsTheTableOfItsOwnPackage() {
        assertEquals("DataStore Explorer", Res.bundle.getString(117));
    }
}
