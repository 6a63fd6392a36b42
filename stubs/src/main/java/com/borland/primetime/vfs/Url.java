/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.vfs), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.vfs;

import java.io.File;

/** A location in the local file system. */
public class Url {
    private File file;

    public Url(File file) {
        this.file = file;
    }

    /** The local path. */
    public String getFile() {
        return file.getPath();
    }
}
