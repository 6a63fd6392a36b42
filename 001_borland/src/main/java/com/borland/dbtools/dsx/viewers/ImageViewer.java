/*
 * Shows a stored stream of the open data store as an image, through a label bound to a one-row
 * in-memory data set. The constructor gives that data set an input-stream column and a file-name
 * column and leaves one posted row, which open later edits in place: it opens the named stream,
 * loads it into the image column and rebinds the label. close reverses this, releasing the label,
 * the stream and the data set, and then the store's stream by the name saved in open.
 */
package com.borland.dbtools.dsx.viewers;

import com.borland.datastore.DataStore;
import com.borland.datastore.DataStoreConnection;
import com.borland.datastore.FileStream;
import com.borland.dbswing.JdbLabel;
import com.borland.dbtools.datastoreexplorer.DirectoryTreeNode;
import com.borland.dbtools.datastoreexplorer.UserDefinedTreeNode;
import com.borland.dbtools.datastoreexplorer.Viewer;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.TableDataSet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

public class ImageViewer
    extends JPanel
    implements Viewer {
  FileStream fileStream;
  String streamName;
  DataStore dataStore;
  GridBagLayout layout;
  Column fileNameColumn;
  Column imageColumn;
  TableDataSet dataSet;
  JdbLabel imageLabel;
  public ImageViewer() {
    imageLabel = new JdbLabel();
    dataSet = new TableDataSet();
    imageColumn = new Column();
    fileNameColumn = new Column();
    layout = new GridBagLayout();
    try {
      initLayout();
      dataSet.open();
      // open calls editRow rather than inserting, so this single posted row is the one every later
      // image is written into.
      dataSet.insertRow(false);
      dataSet.post();
      dataSet.close();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Only user-defined tree nodes are accepted; open relies on this when it casts the node.
   */
  public boolean isTypeSupported(DirectoryTreeNode node) {
    if (node instanceof UserDefinedTreeNode) {
      return true;
    }
    return false;
  }

  private void initLayout() throws Exception {
    this.setLayout(layout);

    imageColumn.setColumnName("imageColumn");
    imageColumn.setDataType(com.borland.dx.dataset.Variant.INPUTSTREAM);
    fileNameColumn.setColumnName("fileName");
    fileNameColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    dataSet.setColumns(new Column[] {imageColumn, fileNameColumn});
    imageLabel.setDataSet(dataSet);
    imageLabel.setColumnNameIcon("imageColumn");
    imageLabel.setIconEditable(false);
    this.add(imageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  public void open(DirectoryTreeNode node, DataStore dataStore) {
    try {
      this.dataStore = dataStore;
      dataSet.open();

      dataSet.editRow();
      dataSet.setString("fileName", ((UserDefinedTreeNode) node).getDataStoreName());
      // The name is kept in streamName so that close can pass the same name to closeStream.
      fileStream = ( (DataStoreConnection) dataStore).openFileStream(
          streamName = ( (UserDefinedTreeNode) node).getDataStoreName()
          );
      dataSet.setInputStream("imageColumn", fileStream);
      dataSet.post();
      imageLabel.setDataSet(dataSet);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void close() {
    try {
      // The label is unbound first, so it stops reading from the stream before the stream and data
      // set are closed.
      imageLabel.setDataSet(null);
      // close expects a prior open; with no stream opened, this call fails and the catch below
      // prints the exception.
      fileStream.close();
      dataSet.close();
      DataStoreConnection tempStore = dataStore;
      dataStore = null;
      tempStore.closeStream(streamName);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getTabName() {
    return Res.bundle.getString(Res.imageViewer);
  }
}
