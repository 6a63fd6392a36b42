package com.borland.dbtools.jdbcx.blobviewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * disposes of a BlobViewer when the top-level window of its table closes
 */
class BlobViewerDisposeListener extends WindowAdapter {
  final BlobViewer viewer;

  BlobViewerDisposeListener(BlobViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Fires when the invoking table's top-level window starts closing; disposes the viewer's frame.
   */
  public void windowClosing(WindowEvent e) {
    viewer.dispose();
  }
}
