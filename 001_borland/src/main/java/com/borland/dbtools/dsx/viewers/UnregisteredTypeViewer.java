package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.UserDefinedTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Fallback viewer that accepts any node and shows a message to the user.
 * For user-defined nodes the tab name shows the document extension, if one
 * can be determined.
 */
public class UnregisteredTypeViewer extends JPanel implements Viewer {
  String tabName;
  GridBagLayout layout = new GridBagLayout();
  JLabel label;

  public UnregisteredTypeViewer() {
    label = new JLabel();
    tabName = Res.bundle.getString(37);
    try {
      buildUi();
    } catch (Exception exc) {
      exc.printStackTrace();
    }
  }

  public void close() {
  }

  public void open(DirectoryTreeNode tdn, DataStore dataStore) {
    if(tdn instanceof UserDefinedTreeNode) {
      String name = ((UserDefinedTreeNode)tdn).getDataStoreName();
      if(name != null) {
        int dotIndex = name.lastIndexOf('.');
        int slashIndex = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if(slashIndex > dotIndex)
          dotIndex = -1;
        // If we could find a document suffix, then use it.
        tabName = "<*." + ((dotIndex != -1) ? (name.substring(dotIndex + 1)+">") : ">");
      }
    }
  }

  public boolean isTypeSupported(DirectoryTreeNode tdn) {
    // Every node is accepted.
    return true;
  }

  public String getTabName() {
    return tabName;
  }

  private void buildUi() throws Exception {
    this.setLayout(layout);
    label.setText(Res.bundle.getString(46));
    this.add(label,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }
}
