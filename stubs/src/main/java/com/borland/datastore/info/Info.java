/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

/** Named string values, as the license file and its keys carry them. */
public interface Info {
    String getValue(String name);

    void setValue(String name, String value);
}
