/*
 * Stand-in for an outside library that can't be had (the license library,
 * com.borland.datastore.info): written from this project's callers, not from the library's source.
 * It refuses every license key; it has no key format and no way to accept one.
 */
package com.borland.datastore.info;

/**
 * A license key as the callers read it. This stand-in never makes one: InfoStore.getKey refuses
 * every serial number and key, so a store never holds any.
 */
public interface Key extends Info {
    String getKey();

    int getProductId();

    int getFeatures();

    boolean isTrial();

    int getDaysLeft();
}
