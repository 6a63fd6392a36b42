/*
 * Stand-in for the IDE host that loads the setup plug-in (com.borland.primetime.ide), which can't
 * be had: written from the plug-in's calls, not from the host's source.
 */
package com.borland.primetime.ide;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;

/** An action of the host's menus, run for the Browser it was picked in. */
public abstract class BrowserAction extends AbstractAction {
    public BrowserAction(String shortText, char mnemonic, String longText) {
        super(shortText);
        putValue(MNEMONIC_KEY, Integer.valueOf(Character.toUpperCase(mnemonic)));
        putValue(SHORT_DESCRIPTION, longText);
    }

    public abstract void actionPerformed(Browser browser);

    /** Called before the action is shown, to set its enabled state. */
    public void update(Browser browser) {
    }

    /** Finds the Browser the event came from, through menus, and runs the action for it. */
    public void actionPerformed(ActionEvent e) {
        Component c = (Component) e.getSource();
        while ((c != null) && !(c instanceof Browser)) {
            c = (c instanceof JPopupMenu) ? ((JPopupMenu) c).getInvoker() : c.getParent();
        }
        actionPerformed((Browser) c);
    }
}
