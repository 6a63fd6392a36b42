/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.ide), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.ide;

import com.borland.primetime.node.Project;

/** The project pane of a Browser. */
public class ProjectView {
    /** The project the user works on; this host opens no projects, so there is none. */
    public Project getActiveProject() {
        return null;
    }
}
