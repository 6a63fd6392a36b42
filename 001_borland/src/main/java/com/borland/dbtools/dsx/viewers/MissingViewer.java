/*
 * A fallback panel that only shows a fixed error message. It claims no node type, and its open and
 * close do nothing, so it keeps no state between calls.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class MissingViewer
    extends JPanel
    implements Viewer {
  BorderLayout layout;
  JLabel messageLabel;

  public MissingViewer() {
    layout = new BorderLayout();
    messageLabel = new JLabel();
    try {
      buildView();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Always false, so selection by node type never picks this viewer.
   */
  public boolean isTypeSupported(DirectoryTreeNode node) {
    return false;
  }

  public void close() {

  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {

  }

  /**
   * Called once from the constructor; the label text comes from the errorMessage entry.
   */
  void buildView() throws Exception {
    messageLabel.setText(Res.bundle.getString(Res.errorMessage));
    this.setLayout(layout);
    this.add(messageLabel, BorderLayout.CENTER);
  }

  public String getTabName() {
    return Res.bundle.getString(Res.missingViewer);
  }
}
