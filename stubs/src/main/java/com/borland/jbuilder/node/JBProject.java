/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.jbuilder.node), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.jbuilder.node;

import com.borland.primetime.node.Project;

/** A Java project. */
public class JBProject extends Project {
}
