/*
 * Stand-in for an outside library that can't be had (com.borland.dx.dataset): written from this
 * project's callers, not from the library's source.
 */
package com.borland.dx.dataset;

/** Marks a component that can be set up in a visual designer. It has no members. */
public interface Designable {
}
