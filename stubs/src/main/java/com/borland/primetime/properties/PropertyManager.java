/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.properties), which
 * can't be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.properties;

import com.borland.primetime.vfs.Url;

import java.io.File;

public class PropertyManager {
    /** The host's install folder: the system property ide.install.root, else the working folder. */
    public static Url getInstallRootUrl() {
        return new Url(new File(System.getProperty("ide.install.root", System.getProperty("user.dir"))));
    }
}
