/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.jbuilder.info), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.jbuilder.info;

public class JBuilderInfo {
    /**
     * The edition check. This host is no purchased edition of the IDE and has none to check, so
     * the answer is always false.
     */
    public static boolean isEntEnabled() {
        return false;
    }
}
