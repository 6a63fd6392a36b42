package com.borland.dbtools.datastoreexplorer;

import java.util.Hashtable;

/**
 * Makes the viewers named in the registry's viewer lists (see DirectoryTreeNode.getViewerList)
 * and keeps one instance per class name, so a refresh gets the same viewers back and can restore
 * the selected tab.
 */
class ViewerRegistry {
  static final String MISSING_VIEWER = "com.borland.dbtools.dsx.viewers.MissingViewer";

  private Hashtable viewers = new Hashtable();

  /**
   * A class that cannot be loaded or made into a Viewer is replaced by a MissingViewer of its own.
   */
  public Viewer getViewer(String className) {
    Viewer viewer = (Viewer) viewers.get(className);
    if (viewer == null) {
      viewer = newViewer(className);
      if (viewer == null) {
        viewer = newViewer(MISSING_VIEWER);
      }
      viewers.put(className, viewer);
    }
    return viewer;
  }

  /**
   * Forgets all viewers. The controller has closed the shown ones already (clearViewers).
   */
  public void clear() {
    viewers.clear();
  }

  private static Viewer newViewer(String className) {
    try {
      return (Viewer) Class.forName(className).newInstance();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    catch (LinkageError ex) {
      ex.printStackTrace();
    }
    return null;
  }
}
