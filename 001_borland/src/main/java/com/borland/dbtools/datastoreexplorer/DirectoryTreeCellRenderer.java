/*
 * Draws DirectoryTreeNode items in a JTree as a label with an icon loaded through a lazily created
 * ImageCache. getTreeCellRendererComponent records the selection and deleted state on the one
 * shared label, and paint then fills the background from that state before the label draws itself:
 * navy behind the text of selected rows, the parent's background otherwise.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;

public class DirectoryTreeCellRenderer
        extends JLabel
        implements TreeCellRenderer
{
    private boolean deleted;
    private boolean selected;
    private static final Color selectedColor = new Color(0,0,128);
    private ImageCache imageLoader =  null;

    /**
     * The fill happens before super.paint so the text and icon are drawn on top of it.
     */
    public void paint(Graphics graphics)
    {
        int i;
        Icon icon = getIcon();
        Color color;

        if (this.selected)
            color = selectedColor;
        else
            if (getParent() != null)
                color = getParent().getBackground();
            else
                color = getBackground();

        graphics.setColor(color);

        // only the text area is filled, the icon keeps the tree background
        if (icon != null && getText() != null)
        {
            // With a 16-pixel icon and a gap of 4, the fill starts at x = 20, leaving the icon
            // area unfilled.
            i = icon.getIconWidth() + getIconTextGap();
            graphics.fillRect(i, 0, (this.getWidth()-1)-i, (this.getHeight()-1));
        }
        else
            graphics.fillRect( 0, 0, (this.getWidth()-1), (this.getHeight()-1));

        super.paint(graphics);

        if (deleted)
        {
        }

    }

    /**
     * value is cast to DirectoryTreeNode, so every node in the tree must be one. The same label is
     * returned for every cell, so its state is reset on each call.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        DirectoryTreeNode jdirectorytreenode = (DirectoryTreeNode)value;

        if (imageLoader == null)
            imageLoader = new ImageCache();

        // Only a LeafTreeNode whose getDataStoreState() returns 4 counts as deleted; it shows the
        // deleted image instead of the node's own icon.
        deleted = (value instanceof LeafTreeNode) &&
                (((LeafTreeNode)value).getDataStoreState() == 4);

        setIcon(imageLoader.getImage(deleted ? "image/deleted.gif" : jdirectorytreenode.getIcon(), this));

        String s = value.toString();

        setText(s);
        setToolTipText(s);

        this.selected = selected;

        // Foreground is black for normal rows and white on the navy fill.
        if (!this.selected)
            setForeground((Color)Color.black);
        else
            setForeground((Color)Color.white);

        return this;
    }

    /**
     * Uses the component's toolkit when one is given, otherwise the default toolkit.
     */
    private Image loadImage(String s, Component component)
    {
        if (component != null) {
            return component.getToolkit().getImage(s);
        } else {
            return Toolkit.getDefaultToolkit().getImage(s);
        }
    }
}
