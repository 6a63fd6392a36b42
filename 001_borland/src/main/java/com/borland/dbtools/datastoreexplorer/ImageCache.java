/*
 * Caches ImageIcons by resource name in a Hashtable so that each file is loaded once. On a miss,
 * getImage loads the name relative to this class through the given component's toolkit and stores
 * the result. The default capacity is 20.
 */
package com.borland.dbtools.datastoreexplorer;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.ImageIcon;

class ImageCache {
  protected Hashtable imageCache;

  public boolean containsImage(String filename) {
    return imageCache.containsKey(filename);
  }

  /**
   * The component is used only for its toolkit on a miss, and a hit returns the stored icon
   * without touching it.
   */
  public ImageIcon getImage(String filename, Component component) {
    ImageIcon image = (ImageIcon)imageCache.get(filename);
    if (image == null) {
      image = new ImageIcon(component.getToolkit().getImage(getClass().getResource(filename)));
      if (image != null)
        putImage(filename, image);
    }
    return image;
  }

  public void putImage(String filename, ImageIcon imageIcon) {
    imageCache.put(filename, imageIcon);
  }

  public ImageCache(int iconCount) {
    imageCache = new Hashtable(iconCount);
  }

  public ImageCache() {
    this(20);
  }
}
