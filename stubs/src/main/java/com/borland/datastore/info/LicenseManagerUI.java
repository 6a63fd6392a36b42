/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

import java.awt.Component;

/** The license manager dialog, loaded by class name and shown for a store. */
public interface LicenseManagerUI {
    void show(Component parent, InfoStore store);
}
