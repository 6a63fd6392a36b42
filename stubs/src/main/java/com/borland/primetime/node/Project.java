/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.node), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.node;

/** A project open in the host. */
public class Project {
}
