package com.borland.dbtools.jdbcx.blobviewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * unregisters a BlobViewer from the active viewers when its window closes
 */
class BlobViewerUnregisterListener extends WindowAdapter {
  final BlobViewer viewer;

  BlobViewerUnregisterListener(BlobViewer viewer) {
    this.viewer = viewer;
  }

  /**
   * Closing the viewer window frees its registry entry, so the same target can be invoked again.
   */
  public void windowClosing(WindowEvent e) {
    viewer.unregister();
  }
}
