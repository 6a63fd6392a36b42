/*
 * Stand-in for an outside library that can't be had (com.borland.jbcl.model): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jbcl.model;

import java.awt.Color;
import java.awt.Component;

/** The component an item painter draws in. */
public interface ItemPaintSite {
    Component getSiteComponent();

    Color getBackground();
}
