package com.borland.dbtools.datastoreexplorer;

import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataChangeListener;
import com.borland.dx.dataset.DataSetView;

import javax.swing.SwingUtilities;

class DirectoryTreeRefreshListener extends DataSetView implements Runnable, DataChangeListener {
  final DirectoryTreeModel updater;
  DirectoryTreeNode node;



  public void postRow(DataChangeEvent event) throws Exception {}
  /**
   * Tree updates must run on the event thread, after the store operation that changed the
   * directory (a viewer in the middle of writing a stream must not be closed by it). This object
   * is queued, and run() performs the update. Exceptions are discarded.
   */
  public void dataChanged(DataChangeEvent event) {
    try {
      SwingUtilities.invokeLater(this);
    }
    catch (Exception e) {}
  }

  public void run() {
    updater.updateTree(node);
  }

  public DirectoryTreeRefreshListener(DirectoryTreeModel updater, DirectoryTreeNode node) {
    this.updater = updater;
    this.node = node;
  }
}
