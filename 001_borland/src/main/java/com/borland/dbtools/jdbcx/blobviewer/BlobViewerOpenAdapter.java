package com.borland.dbtools.jdbcx.blobviewer;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.OpenAdapter;

/**
 * Clears the BlobViewer when its invoking dataSet closes
 */
class BlobViewerOpenAdapter extends OpenAdapter {
  BlobViewer v;

  /**
   * attaches this listener to a BlobViewer
   * @param viewer BlobViewer object to listen to
   */
  public void init(BlobViewer viewer) {
    // The viewer is stored before registering. A missing dataSet leaves this adapter unregistered.
    v = viewer;
    try {
      v.dataSet.addOpenListener(this);
    } catch (Exception ex) {
    }
  }

  public void closing(DataSet dataSet) {
    // Clears the UI, then detaches through v.dataSet before nulling it. Later setColumn calls
    // render nothing until a new dataSet is attached.
    v.frame.dataSetClosing();
    // disconnect listener
    v.dataSet.removeOpenListener(this);
    // null out the dataSet
    v.dataSet = null;
  }
}
