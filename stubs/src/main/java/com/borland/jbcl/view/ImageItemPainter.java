/*
 * Stand-in for an outside library that can't be had (com.borland.jbcl.view): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jbcl.view;

import com.borland.jbcl.model.ItemPaintSite;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/** Paints an item that is an Image, centred in its bounds. */
public class ImageItemPainter {
    public ImageItemPainter() {
    }

    public ImageItemPainter(Component parent) {
    }

    public ImageItemPainter(Component parent, int background) {
    }

    public ImageItemPainter(Component parent, int background, boolean backgroundAlreadyPainted) {
    }

    public void paint(Object item, Graphics g, Rectangle bounds, int index, ItemPaintSite site) {
        if (item instanceof Image) {
            Image image = (Image) item;
            Component host = site.getSiteComponent();
            int width = image.getWidth(host);
            int height = image.getHeight(host);
            g.drawImage(image, bounds.x + (bounds.width - width) / 2, bounds.y + (bounds.height - height) / 2, host);
        }
    }

    public Dimension getPreferredSize(Object item, Graphics g, int index, ItemPaintSite site) {
        if (item instanceof Image) {
            Image image = (Image) item;
            return new Dimension(image.getWidth(site.getSiteComponent()), image.getHeight(site.getSiteComponent()));
        }
        return new Dimension(0, 0);
    }
}
