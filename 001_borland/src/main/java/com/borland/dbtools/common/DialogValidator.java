package com.borland.dbtools.common;

/**
 * Asked by DefaultDialog when OK is pressed; the dialog closes only when this returns true.
 */
public interface DialogValidator
{
  boolean validateDialog();
}
