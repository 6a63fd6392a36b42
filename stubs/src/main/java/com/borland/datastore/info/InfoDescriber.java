/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

/** Describes a product's keys; registered under the product id in InfoDescriberRegistry. */
public interface InfoDescriber {
    boolean getAllowsMultipleKeys();

    String getTerms(Key key);

    String getDescription(Key key);

    String getDescription();
}
