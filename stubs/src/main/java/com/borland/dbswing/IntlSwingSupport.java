/*
 * Stand-in for an outside library that can't be had (com.borland.dbswing, data-aware Swing
 * controls): written from this project's callers, not from the library's source.
 */
package com.borland.dbswing;

/**
 * Made once before the look and feel is set, to localize Swing's own texts. The JDK's Swing
 * resources are already localized for the default locale, so there is nothing left to install.
 */
public class IntlSwingSupport {
    public IntlSwingSupport() {
    }
}
