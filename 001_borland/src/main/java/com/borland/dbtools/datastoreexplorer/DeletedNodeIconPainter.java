/*
 * Paints and measures tree-node icons for a jbcl item painter, looking each icon name up in a
 * lazily created image cache and otherwise loading it from a class resource. Leaf nodes whose
 * state value is 4 get a 16x16 composed image: the node's own icon drawn over the site background,
 * then image/deleted.gif on top. That composed image is stored in the cache under the node's
 * registry key plus a suffix, so later paints of the same key reuse it. All other nodes are
 * painted with their plain icon.
 */
package com.borland.dbtools.datastoreexplorer;

import com.borland.jbcl.model.ItemPaintSite;
import com.borland.jbcl.util.ImageLoader;
import com.borland.jbcl.view.ImageItemPainter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

import javax.swing.ImageIcon;

class DeletedNodeIconPainter extends ImageItemPainter {

  ImageCache imageCache;
  /**
   * Appended to a leaf's registry key to name its cached composed icon.
   */
  private static final String DELETED_ICON_SUFFIX = ".deletedIcon";

  /**
   * Creates the cache on first use and returns the cached image on a hit; on a miss it loads the
   * image from a resource relative to this class and waits for it, but does not add it to the
   * cache.
   */
  private Image loadCachedImage(String imageName, Component host) {
    if (imageCache == null)
      imageCache = new ImageCache();
    if (imageCache.containsImage(imageName))
      return imageCache.getImage(imageName, host).getImage();
    Image image = ImageLoader.loadFromResource(
        imageName, getClass());
    ImageLoader.waitForImage(host, image);
    return image;
  }

  public void paint(Object item, Graphics g, Rectangle bounds, int index,
                    ItemPaintSite site) {
    if (item instanceof LeafTreeNode &&
        ((LeafTreeNode)item).getDataStoreState() == 4) {
      // A hit means the composed icon was already built for a node with the same registry key.
      if (imageCache.containsImage(
          ((LeafTreeNode)item).getRegistryKey() + DELETED_ICON_SUFFIX)) {
        super.paint(imageCache.getImage(((LeafTreeNode)item).getRegistryKey() + DELETED_ICON_SUFFIX,
                                        site.getSiteComponent()).getImage(), g, bounds, index, site);
        return;
      }
      // The base icon is scaled to fill these 16x16 pixels, while the overlay is drawn at its
      // natural size from the top-left corner.
      Image offscreenImage = site.getSiteComponent().createImage(16, 16);
      ImageLoader.waitForImage(site.getSiteComponent(),
                               offscreenImage);
      Graphics offscreenGraphics = offscreenImage.getGraphics();
      offscreenGraphics.drawImage(loadCachedImage(
          ((DirectoryTreeNode)item).getIcon(), site.getSiteComponent()), 0, 0,
                                  16, 16, site.getBackground(),
                                  site.getSiteComponent());
      offscreenGraphics.drawImage(loadCachedImage("image/deleted.gif", site.getSiteComponent()), 0, 0,
                                  site.getSiteComponent());
      // Only the drawing context is released; the image itself stays usable for caching and
      // painting.
      offscreenGraphics.dispose();
      imageCache.putImage(((LeafTreeNode)item).getRegistryKey() + DELETED_ICON_SUFFIX,
                          new ImageIcon(offscreenImage));
      super.paint(offscreenImage, g, bounds, index, site);
      return;
    }
    else {
      super.paint(loadCachedImage(((DirectoryTreeNode)item).getIcon(),
                                  site.getSiteComponent()), g, bounds, index,
                  site);
    }
  }

  public Dimension getPreferredSize(Object item, Graphics g, int index,
                                    ItemPaintSite site) {
    // Size always comes from the plain icon, even for nodes that are painted with the composed
    // overlay.
    return super.getPreferredSize(loadCachedImage(((DirectoryTreeNode)item).
                    getIcon(),
                                  site.
                                  getSiteComponent()), g, index, site);
  }

  /**
   * Default constructor.
   */
  public DeletedNodeIconPainter() {
  }

  public DeletedNodeIconPainter(Component parent) {
    super(parent);
  }

  public DeletedNodeIconPainter(Component parent, int background) {
    super(parent, background);
  }

  public DeletedNodeIconPainter(Component parent, int background,
                                boolean backgroundAlreadyPainted) {
    super(parent, background, backgroundAlreadyPainted);
  }
}
