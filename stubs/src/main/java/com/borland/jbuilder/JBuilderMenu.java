/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.jbuilder), which can't be
 * had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.jbuilder;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class JBuilderMenu {
    /** The actions of the Tools menu, in the order they were added. */
    public static final List<Action> GROUP_ToolsList = new ArrayList<Action>();
}
