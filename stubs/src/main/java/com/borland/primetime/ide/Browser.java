/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.ide), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.ide;

import com.borland.jbuilder.JBuilderMenu;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/** The host's main window, with a Tools menu. */
public class Browser extends JFrame {
    private ProjectView projectView = new ProjectView();

    public ProjectView getProjectView() {
        return projectView;
    }

    /**
     * Starts the host: makes a Browser, calls initOpenTool(byte, byte) of each plug-in class named
     * in args, and fills the Tools menu from JBuilderMenu.GROUP_ToolsList. Before the menu opens
     * each action's update is called.
     */
    public static void main(String[] args) throws Exception {
        final Browser browser = new Browser();
        for (int i = 0; i < args.length; i++) {
            Class.forName(args[i]).getMethod("initOpenTool", byte.class, byte.class).invoke(null, (byte) 0, (byte) 0);
        }
        JMenu tools = new JMenu("Tools");
        tools.setMnemonic('T');
        for (Action action : JBuilderMenu.GROUP_ToolsList) {
            tools.add(action);
        }
        tools.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                for (Action action : JBuilderMenu.GROUP_ToolsList) {
                    if (action instanceof BrowserAction) {
                        ((BrowserAction) action).update(browser);
                    }
                }
            }
            public void menuDeselected(MenuEvent e) {}
            public void menuCanceled(MenuEvent e) {}
        });
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(tools);
        browser.setJMenuBar(menuBar);
        browser.setTitle("IDE host stand-in");
        browser.setDefaultCloseOperation(EXIT_ON_CLOSE);
        browser.setSize(640, 480);
        browser.setVisible(true);
    }
}
