/*
 * Stand-in for an outside library that can't be had (com.borland.jbcl.util): written from this
 * project's callers, not from the library's source.
 */
package com.borland.jbcl.util;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;

public class ImageLoader {
    /** The image named relative to the anchor class, or null when there is none. */
    public static Image loadFromResource(String name, Class<?> anchor) {
        URL url = anchor.getResource(name);
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }

    /** Blocks until the image has loaded. */
    public static void waitForImage(Component component, Image image) {
        if (image == null) {
            return;
        }
        MediaTracker tracker = new MediaTracker(component);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
