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
   * Tree updates must run on the event thread. From any other thread this object is queued, and
   * run() performs the update. Exceptions are discarded.
   */
  public void dataChanged(DataChangeEvent event) {
    try {
      if (!SwingUtilities.isEventDispatchThread()) {
        SwingUtilities.invokeLater(this);
      }
      else {
        updater.updateTree(node);
      }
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
