package com.borland.dbtools.common;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A container that provides a FlowLayout to position a JPanel that supports
 * sizing and layout of buttons in a GridLayout.
 *
 */
public class ButtonStrip extends JPanel
{
    /**
     * The outer FlowLayout keeps the inner grid at its preferred size, while the grid makes every
     * button equal in size.
     */
    FlowLayout flowLayout = new FlowLayout(FlowLayout.RIGHT);
    JPanel buttonPanel;

    public void removeAll()
    {
        buttonPanel.removeAll();
    }

    public void remove(Component component) {
        buttonPanel.remove(component);
    }

    public void remove(int index) {
        buttonPanel.remove(index);
    }

    /**
     * Sets the orientation of the buttons in the button bar to specify either a
     * single row or single column.
     */
    public void setOrientation(int orientation)
    {
        switch (orientation)
        {
            case SwingConstants.HORIZONTAL:
                // One row, any number of columns, 6 pixel gaps.
                buttonPanel.setLayout(new GridLayout(1, 0, 6, 0));
                break;
            case SwingConstants.VERTICAL:
                buttonPanel.setLayout(new GridLayout(0, 1, 0, 6));
                break;
            default:
                // Other values leave the current layout unchanged.
                System.err.println("Invalid orientation: " + orientation);
                break;
        }
    }

    /**
     * Sets the alignment of the buttons in the button bar to left, center, or
     * right.
     */
    public void setAlignment(int alignment)
    {
        flowLayout.setAlignment(alignment);
    }

    public Component add(Component component) {
        return buttonPanel.add(component);
    }

    public ButtonStrip() {
        this.setLayout(flowLayout);
        buttonPanel = new JPanel(new GridLayout(1, 0, 6, 0));
        // super.add is required because add() is overridden to forward to buttonPanel.
        super.add(buttonPanel);
    }

    public ButtonStrip(int alignment)
    {
        this();
        this.setAlignment(alignment);
    }
}
