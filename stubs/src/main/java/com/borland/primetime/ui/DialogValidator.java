/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.ui), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.ui;

/** Asked by DefaultDialog when OK is pressed. */
public interface DialogValidator {
    /** True when the dialog may close. */
    boolean validateDialog();
}
